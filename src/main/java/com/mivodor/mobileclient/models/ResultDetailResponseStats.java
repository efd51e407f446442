/*
 * Holds a name with four integer counts, each defaulting to zero.
 */
package com.mivodor.mobileclient.models;

public class ResultDetailResponseStats {
    public String Name;
    public int Success;
    public int Busy;
    public int Error;
    public int Warning;
}
