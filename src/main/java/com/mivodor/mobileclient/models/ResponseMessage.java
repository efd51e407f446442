package com.mivodor.mobileclient.models;

/**
 * Holds a response to a notification; the text fields default to empty strings.
 */
public class ResponseMessage {
    public String notificationId = "";
    public int responseId = 0;
    public String message = "";
    public String coordinates = "";
    public String elevation = "";
    public String location = "";

    /**
     * Sets the notification and response ids; the other fields keep their defaults.
     */
    public ResponseMessage(String notificationId, int responseId) {
        this.notificationId = notificationId;
        this.responseId = responseId;
    }

}
