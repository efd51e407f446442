/*
 * Callback for delivering ResultDetail objects and signalling completion.
 */
package app.cloudapi;

import com.mivodor.mobileclient.models.ResultDetail;

public interface ResultDetailListener {
    void onResultDetail(ResultDetail result);
    void onFinished();
}
