/*
 * Stores one trigger row in Realm, with each option held as one boolean field. Most readers under
 * other names return one of those fields directly or through another reader, so several names
 * stand for the same flag. Setters are the only writers, and each stores its argument unchanged.
 */
package app.store;

import io.realm.RealmObject;

/**
 * Stored trigger keyed by triggerId, a sender trigger or (assistance) a receiver's assistance
 * trigger. Field names are the query keys NotificationStore uses. The readers under other names
 * each read one field.
 */
public class MediaItem2 extends RealmObject {
    private String triggerId;
    private String name;
    private String icon;
    private String site;
    /**
     * ActivateFragment lists only rows where this is false.
     */
    private boolean assistance;
    /**
     * Marked by setTriggersRemove and cleared by saveTrigger; deleteTriggers removes marked rows.
     */
    private boolean remove;
    /**
     * Backs hasPrompt and, through it, hasTitleOption, hasMessageOption and requiresTitleAndBody.
     */
    private boolean allowText;
    private boolean allowImages;
    private boolean allowAudio;
    private boolean allowLocation;
    /**
     * Read by hasSecurityCode, isSecurityCodeRequired and requiresSecurityCode alike.
     */
    private boolean requireSecurityCode;

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setAssistance(boolean assistance) {
        this.assistance = assistance;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    public void setAllowText(boolean allowText) {
        this.allowText = allowText;
    }

    public void setAllowImages(boolean allowImages) {
        this.allowImages = allowImages;
    }

    public void setAllowAudio(boolean allowAudio) {
        this.allowAudio = allowAudio;
    }

    public void setAllowLocation(boolean allowLocation) {
        this.allowLocation = allowLocation;
    }

    public void setRequireSecurityCode(boolean requireSecurityCode) {
        this.requireSecurityCode = requireSecurityCode;
    }

    public String getTriggerId() {
        return triggerId;
    }

    /**
     * Same value as getTriggerId.
     */
    public String getId() {
        return getTriggerId();
    }

    public String getName() {
        return name;
    }

    public String getTitleText() {
        return getName();
    }

    public String getIconPath() {
        return icon;
    }

    public String getMediaPath() {
        return getIconPath();
    }

    public String getImagePath() {
        return getIconPath();
    }

    /**
     * Returns the assistance flag, not a separate field.
     */
    public boolean isUserTrigger() {
        return assistance;
    }

    public boolean hasPrompt() {
        return allowText;
    }

    public boolean hasTitleOption() {
        return hasPrompt();
    }

    public boolean hasMessageOption() {
        return hasPrompt();
    }

    public boolean requiresTitleAndBody() {
        return hasPrompt();
    }

    public boolean hasSecurityCode() {
        return requireSecurityCode;
    }

    public boolean isSecurityCodeRequired() {
        return hasSecurityCode();
    }

    public boolean requiresSecurityCode() {
        return hasSecurityCode();
    }

    public boolean supportsImages() {
        return allowImages;
    }

    public boolean supportsAudio() {
        return allowAudio;
    }

    /**
     * Images or audio can be attached, which only the compose screen offers.
     */
    public boolean hasMediaOption() {
        return supportsImages() || supportsAudio();
    }

    /**
     * Same result as hasMediaOption: true when images or audio are allowed.
     */
    public boolean hasEditableMessage() {
        return hasMediaOption();
    }

    public boolean hasLocationOption() {
        return allowLocation;
    }

    public boolean requiresLocation() {
        return hasLocationOption();
    }

    /**
     * hasBadge, hasEditableRecipients and requiresLocation all return allowLocation.
     */
    public boolean hasBadge() {
        return hasLocationOption();
    }

    public boolean hasEditableRecipients() {
        return hasLocationOption();
    }
}
