/*
 * Realm model holding one media URL, used in a notification's image and audio lists. setUrlText
 * only delegates to setUrl.
 */
package app.store;

import io.realm.RealmObject;

public class MediaItem extends RealmObject {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlText() {
        return getUrl();
    }

    public void setUrlText(String url) {
        setUrl(url);
    }

}
