/*
 * Records entry and exit events of the SDK's operations as JSON strings and queues them on
 * LogController's worker thread, which writes them to the function-log files. Every method does
 * nothing until setIsEnabled(true). When enabled, each method builds an object with "function",
 * "time" (epoch millis), "isEntry" and usually a "param" object, then calls addFunctionLog. The
 * first recording call creates the LogController singleton, which starts its thread and the
 * periodic uploads. Complex arguments are serialized with Gson and stored as string properties, so
 * they appear as escaped JSON text inside the entry.
 */
package com.lenovo.device.dolphin.impl.log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.OCRParams;

public class LogCollecter {

    /**
     * Static and unsynchronized, and false by default, so no function entries are written until a
     * caller enables it.
     */
    private static boolean isEnabled = false;

    public static boolean isIsEnabled() {
        return isEnabled;
    }

    public static void setIsEnabled(boolean isEnabled) {
        LogCollecter.isEnabled = isEnabled;
    }

    /**
     * 记录borderDetect的入口日志
     */
    public static void borderDetectEntry(boolean isOnline, Border border, DocType docType){

        // Example output:
        // {"function":"borderDetect","time":...,"isEntry":true,"param":{"suggestBorder":"{...}","docType":"NAME","isOnline":true}}.
        if(isEnabled){
            JsonObject functionLogJsonObj = new JsonObject();
            functionLogJsonObj.addProperty("function","borderDetect");
            functionLogJsonObj.addProperty("time",System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry",true);

            JsonObject paramJsonObj = new JsonObject();

            Gson gson = new Gson();
            String jsonBorder = gson.toJson(border);
            paramJsonObj.addProperty("suggestBorder",jsonBorder);

            // name() yields the enum constant's identifier, so the log holds that identifier
            // rather than any display text.
            String docTypeStr = docType.name();
            paramJsonObj.addProperty("docType",docTypeStr);
            paramJsonObj.addProperty("isOnline",isOnline);
            functionLogJsonObj.add("param",paramJsonObj);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }

    /**
     * 记录enhance的入口日志
     */
    public static void enhanceEntry(boolean isOnline, Border border, DocType docType){

        if(isEnabled){
            JsonObject functionLogJsonObj = new JsonObject();
            functionLogJsonObj.addProperty("function","enhance");
            functionLogJsonObj.addProperty("time",System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry",true);

            JsonObject paramJsonObj = new JsonObject();
            Gson gson = new Gson();
            String jsonBorder = gson.toJson(border);
            paramJsonObj.addProperty("border",jsonBorder);
            String docTypeStr = docType.name();
            paramJsonObj.addProperty("docType",docTypeStr);
            functionLogJsonObj.add("param",paramJsonObj);

            // Added after param was attached to the outer object, yet it still appears in the
            // output because the outer object holds the same paramJsonObj instance and toString
            // runs afterwards.
            paramJsonObj.addProperty("isOnline",isOnline);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }


    /**
     * 记录borderDetect的出口日志，包含返回结果
     */
    public static void borderDetectExit(boolean isOnline, BorderResult borderResult){

        if(isEnabled){
            JsonObject functionLogJsonObj = new JsonObject();
            functionLogJsonObj.addProperty("function","borderDetect");
            functionLogJsonObj.addProperty("time", System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry",false);

            Gson gson = new Gson();

            // The whole result becomes one string property, not a nested JSON object.
            String jsonBorderResult = gson.toJson(borderResult);
            functionLogJsonObj.addProperty("returnValue",jsonBorderResult);

            JsonObject paramJsonObj = new JsonObject();
            paramJsonObj.addProperty("isOnline",isOnline);
            functionLogJsonObj.add("param",paramJsonObj);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }


    /**
     * 记录enhance的出口日志，包含图像宽高
     */
    public static void enhanceExit(boolean isOnline, int imageWidth, int imageHeight){

        if(isEnabled){
            JsonObject functionLogJsonObj = new JsonObject();
            functionLogJsonObj.addProperty("function","enhance");
            functionLogJsonObj.addProperty("time",System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry",false);
            JsonObject paramJsonObj = new JsonObject();
            // Only the dimensions of the enhanced image are recorded, not its pixels.
            paramJsonObj.addProperty("imageW",imageWidth);
            paramJsonObj.addProperty("imageH",imageHeight);
            paramJsonObj.addProperty("isOnline",isOnline);

            functionLogJsonObj.add("param",paramJsonObj);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }

    /**
     * 记录imageUpload的入口日志，包含文件长度
     */
    public static void imageUploadEntry(long fileLength){

        if(isEnabled){
            JsonObject functionLogJsonObj = new JsonObject();
            functionLogJsonObj.addProperty("function","imageUpload");
            functionLogJsonObj.addProperty("time",System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry",true);
            JsonObject paramJsonObj = new JsonObject();
            paramJsonObj.addProperty("fileLength",fileLength);
            functionLogJsonObj.add("param",paramJsonObj);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }

    /**
     * 记录imageUpload的出口日志，包含返回值
     */
    public static void imageUploadExit(String returnValue){

        if(isEnabled){
            JsonObject functionLogJsonObj = new JsonObject();
            functionLogJsonObj.addProperty("function","imageUpload");
            functionLogJsonObj.addProperty("time",System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry",false);


            // This exit entry has no param object; the return value string sits directly on the
            // outer object.
            functionLogJsonObj.addProperty("returnValue",returnValue);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }

    /**
     * 记录ocr的入口日志
     */
    public static void ocrEntry(boolean isOnline, OCRParams ocrParams){

        if(isEnabled){
            JsonObject functionLogJsonObj = new JsonObject();
            functionLogJsonObj.addProperty("function","ocr");
            functionLogJsonObj.addProperty("time",System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry",true);

            JsonObject paramJsonObj = new JsonObject();

            Gson gson = new Gson();
            // Stored as a string property like the border objects above, so the parameters are
            // escaped text inside "param".
            String jsonOcrParam = gson.toJson(ocrParams);
            paramJsonObj.addProperty("ocrParam",jsonOcrParam);
            paramJsonObj.addProperty("isOnline",isOnline);

            functionLogJsonObj.add("param",paramJsonObj);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }

    /**
     * 记录ocr的出口日志，包含识别行数
     */
    public static void ocrExit(boolean isOnline, int lineNums){

        if(isEnabled){
            JsonObject functionLogJsonObj = new JsonObject();
            functionLogJsonObj.addProperty("function","ocr");
            functionLogJsonObj.addProperty("time",System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry",false);
            JsonObject paramJsonObj = new JsonObject();
            // Unlike the other records, this exit entry carries no isOnline flag.
            paramJsonObj.addProperty("lineNums",lineNums);
            functionLogJsonObj.add("param",paramJsonObj);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }

    /**
     * 记录dolphinInit的入口日志
     */
    public static void dolphinInitEntry(){

        if(isEnabled) {
            JsonObject functionLogJsonObj = new JsonObject();
            // The init entry has only the three common fields and no param object.
            functionLogJsonObj.addProperty("function", "dolphinInit");
            functionLogJsonObj.addProperty("time", System.currentTimeMillis());
            functionLogJsonObj.addProperty("isEntry", true);

            LogController.getInstance().addFunctionLog(functionLogJsonObj.toString());
        }
    }
}
