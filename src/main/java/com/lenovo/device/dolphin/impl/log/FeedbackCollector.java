/*
 * Packs a user's contact and message with the current time into one JSON object and queues it as a
 * feedback entry; unlike LogCollecter it checks no enable flag.
 */
package com.lenovo.device.dolphin.impl.log;

import com.google.gson.JsonObject;

public class FeedbackCollector {


    public static void collect(String contact, String content){
        JsonObject feedbackJsonObj = new JsonObject();
        feedbackJsonObj.addProperty("contact",contact);
        feedbackJsonObj.addProperty("time",System.currentTimeMillis());
        feedbackJsonObj.addProperty("content",content);

        // Routed as type 1, so LogWriter stores it in the feedback folder and requests an upload
        // right after writing it.
        LogController.getInstance().addFeedbackLog(feedbackJsonObj.toString());
    }
}
