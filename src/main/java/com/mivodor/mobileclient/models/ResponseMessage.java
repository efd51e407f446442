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
     * sid fills notificationId and rid fills responseId.
     */
    public ResponseMessage(String sid, int rid) {
        notificationId = sid;
        responseId = rid;
    }

}
