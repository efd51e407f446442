/*
 * Holds a name with its count, percentage and emergency flag.
 */
package com.mivodor.mobileclient.models;

public class ResultDetailResponseSummary {
    public String Name;
    public int Count;
    public double Percentage;
    public boolean Emergency;
}
