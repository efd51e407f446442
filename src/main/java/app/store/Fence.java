/*
 * Realm model for a geographic fence stored by NotificationStore. Position and radius come from
 * one save path, while message and active state come from another, and both paths refresh the
 * date. Each field has a plain getter and setter plus an alias that only delegates to it, and the
 * store writes fences through the aliases.
 */
package app.store;

import io.realm.RealmObject;

import java.util.Date;

public class Fence extends RealmObject{
    /**
     * Key NotificationStore uses to find, update and delete a fence. It is not declared as a
     * primary key, so staying unique depends on the store looking a fence up before creating one.
     */
    private String identifier;
    private double latitude;
    private double longitude;
    private double radius;
    private boolean active;
    private String message;
    /**
     * Set to the current time by both save methods in NotificationStore.
     */
    private Date date;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getMessageText() {
        return getMessage();
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    public boolean isActiveValue() {
        return isActive();
    }

    public void setActiveValue(boolean isActive) {
        setActive(isActive);
    }

    public double getRadiusValue() {
        return getRadius();
    }

    public void setRadiusValue(double radius) {
        setRadius(radius);
    }

    public double getLongitudeValue() {
        return getLongitude();
    }

    public void setLongitudeValue(double longitude) {
        setLongitude(longitude);
    }

    public double getLatitudeValue() {
        return getLatitude();
    }

    public void setLatitudeValue(double latitude) {
        setLatitude(latitude);
    }

    public String getIdentifierText() {
        return getIdentifier();
    }

    public void setIdentifierValue(String identifier) {
        setIdentifier(identifier);
    }

    public void setDateValue(Date date) {
        setDate(date);
    }
}
