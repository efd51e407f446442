/*
 * Callback that receives one fetched result's detail response.
 */
package app.results;

import com.mivodor.mobileclient.models.ResultDetailResponse;

public interface ResultCallback {
    void onResult(ResultDetailResponse result);
}
