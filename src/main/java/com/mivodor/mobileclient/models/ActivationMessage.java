/*
 * Holds the fields of one activation message; every string defaults to empty and both lists start
 * empty, so unset fields are never null.
 */
package com.mivodor.mobileclient.models;

import java.util.ArrayList;
import java.util.List;

public class ActivationMessage {
    public String TriggerId = "";
    public String Title = "";
    public String Body = "";
    public String Prompt = "";
    public String Coordinates = "";
    public String Accuracy = "";
    public String Location = "";
    public String Elevation = "";
    public String SecurityCode = "";
    public List<String> Images = new ArrayList<>();
    public List<String> Audio = new ArrayList<>();
}
