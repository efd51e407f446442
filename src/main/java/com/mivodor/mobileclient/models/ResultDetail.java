/*
 * Holds an instance id, sent date, name, site and three lists; strings and lists default to empty,
 * while SentDate stays null until assigned.
 */
package com.mivodor.mobileclient.models;

import java.util.ArrayList;
import java.util.Date;

public class ResultDetail {
    public String InstanceId = "";
    public Date SentDate;
    public String Name = "";
    public String Site = "";
    public ArrayList<ResultDetailResponse> Responses = new ArrayList<>();
    public ArrayList<ResultDetailResponseSummary> Summaries = new ArrayList<>();
    public ArrayList<ResultDetailResponseStats> Stats = new ArrayList<>();
}
