/*
 * Serializable holder of a name, a latitude and longitude, and a response.
 */
package com.mivodor.mobileclient.models;

import java.io.Serializable;

public class ResultDetailResponse implements Serializable {
    public String Name;
    public double Latitude;
    public double Longitude;
    public String Response;
}
