package app.store;

import io.realm.RealmObject;

import java.util.Date;

/**
 * Stored result of a sent notification, keyed by instanceId. Field names are the query and sort
 * keys NotificationStore and ResultsFragment use.
 */
public class SiteResult extends RealmObject {
    /**
     * One row per sent notification; NotificationStore.getResult looks rows up by this id.
     */
    private String instanceId;
    private String name;
    private String status;
    /**
     * False when the server sent no site; the row then shows no disclosure and opens no detail.
     */
    private boolean hasSite;
    private String site;
    private Date sentDate;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Reports hasSite. The getter name differs from the field, so queries must use "hasSite".
     */
    public boolean isDisclosed() {
        return hasSite;
    }

    public void setHasSite(boolean hasSite) {
        this.hasSite = hasSite;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }
}
