/*
 * Realm model for a received notification, created once by NotificationStore.saveNotification from
 * JSON and later read back as a detached copy. instanceId is the lookup key for reads, for the
 * duplicate check and for the assisted update. sentAt orders rows when the store trims the table.
 * Most fields have a plain accessor plus one or more aliases that only delegate, so either name
 * reaches the same field.
 */
package app.store;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.Date;

public class Notification extends RealmObject {
    /**
     * Filled from the JSON "instanceID" key. saveNotification skips the insert when a row already
     * has this value.
     */
    private String instanceId;
    private String callerId;
    private String title;
    private String body;
    /**
     * Parsed as GMT from the JSON "sentAt" string. expireNotifications sorts on it to keep only
     * the newest ten rows.
     */
    private Date sentAt;
    /**
     * The moment the row was stored, set with new Date(), as distinct from the sender's sentAt.
     */
    private Date created;
    /**
     * All four flags start false on insert. NotificationStore later sets assisted to true through
     * setNotificationAssisted, and writes the other flags only on insert.
     */
    private boolean seen;
    private boolean actioned;
    private boolean assisted;
    private boolean dismissed;
    /**
     * On a managed object these lists are live. saveNotification appends items in JSON array
     * order, and getNotification's detached copy carries them along.
     */
    private RealmList<MediaItem> images;
    private RealmList<MediaItem> audio;
    /**
     * One entry per object in the JSON "inputs" array.
     */
    private RealmList<ResponseItem> inputs;

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public RealmList<MediaItem> getImages() {
        return images;
    }

    public void setImages(RealmList<MediaItem> images) {
        this.images = images;
    }

    public RealmList<MediaItem> getAudio() {
        return audio;
    }

    public void setAudio(RealmList<MediaItem> audio) {
        this.audio = audio;
    }

    public RealmList<ResponseItem> getInputs() {
        return inputs;
    }

    public void setInputs(RealmList<ResponseItem> inputs) {
        this.inputs = inputs;
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * The only method that writes the seen field directly.
     */
    public void setSeenValue(boolean seen) {
        this.seen = seen;
    }

    public boolean isActioned() {
        return actioned;
    }

    public void setActioned(boolean actioned) {
        this.actioned = actioned;
    }

    public boolean isAssisted() {
        return assisted;
    }

    public void setAssisted(boolean assisted) {
        this.assisted = assisted;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTitleText() {
        return getTitle();
    }

    public String getBodyText() {
        return getBody();
    }

    public void setBodyText(String body) {
        setBody(body);
    }

    public String getCallerIdValue() {
        return getCallerId();
    }

    public String getInstanceIdValue() {
        return getInstanceId();
    }

    public Date getSentAtValue() {
        return getSentAt();
    }

    public void setSentAtValue(Date date) {
        setSentAt(date);
    }

    public RealmList<MediaItem> getAudioList() {
        return getAudio();
    }

    public RealmList<MediaItem> getImageList() {
        return getImages();
    }

    public RealmList<ResponseItem> getInputList() {
        return getInputs();
    }

    /**
     * Aliases like this one only delegate to the plain accessor, so both names read and write the
     * same field.
     */
    public boolean isSeenFlag() {
        return isSeen();
    }

    public boolean isActionedFlag() {
        return isActioned();
    }

    public boolean isAssistedFlag() {
        return isAssisted();
    }

    public void setTitleValue(String title) {
        setTitle(title);
    }

    public void setAssistedValue(boolean isAssisted) {
        setAssisted(isAssisted);
    }

    /**
     * Delegates to setSeenValue, which writes the field.
     */
    public void setSeen(boolean isSeen) {
        setSeenValue(isSeen);
    }

    public void setActionedValue(boolean isActioned) {
        setActioned(isActioned);
    }

    public void setDismissedValue(boolean isDismissed) {
        setDismissed(isDismissed);
    }

    public void setCallerIdValue(String callerId) {
        setCallerId(callerId);
    }

    public void setInstanceIdValue(String instanceId) {
        setInstanceId(instanceId);
    }

    public void setCreatedValue(Date created) {
        setCreated(created);
    }

}
