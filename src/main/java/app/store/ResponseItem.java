package app.store;

import io.realm.RealmObject;

/**
 * One response option inside a notification's inputs list: its text, the numeric Id the server
 * expects back, and whether it asks for typed text or a location.
 */
public class ResponseItem extends RealmObject {
    private String text;
    /**
     * The numeric Id sent back to the server; 0 when never set.
     */
    private int id;
    private boolean allowLocation;
    private boolean allowText;

    public void setText(String text) {
        this.text = text;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAllowLocation(boolean allowLocation) {
        this.allowLocation = allowLocation;
    }

    public void setAllowText(boolean allowText) {
        this.allowText = allowText;
    }

    /**
     * getLabel and getNameText return this same text.
     */
    public String getResponseText() {
        return text;
    }

    public String getLabel() {
        return getResponseText();
    }

    public String getNameText() {
        return getResponseText();
    }

    public int getResponseId() {
        return id;
    }

    /**
     * Returns allowText, and isMessageRequested mirrors it. isWithLocation and isLocationRequested
     * likewise both return allowLocation.
     */
    public boolean isCustomText() {
        return allowText;
    }

    public boolean isMessageRequested() {
        return isCustomText();
    }

    public boolean isWithLocation() {
        return allowLocation;
    }

    public boolean isLocationRequested() {
        return isWithLocation();
    }
}
