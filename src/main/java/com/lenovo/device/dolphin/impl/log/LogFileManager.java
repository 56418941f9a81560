/*
 * Manages the log folders under the app's files directory: a rolling set of function-log files, a
 * set of feedback files and one file holding the hash of the last uploaded static metrics. Log
 * files are named with their creation time in milliseconds, and loadExistingFiles sorts them by
 * that number, so a deque's first element is the oldest file and its last is the newest.
 * getCurrentLogFile uses this order to pick the file to append to. It rotates when the newest file
 * exceeds LogController.maxFileSize and drops the oldest file once LogController.maxFileCount
 * files exist. Its callers LogWriter, LogUploader and StaticMetricUploader all run on
 * LogController's worker thread.
 */
package com.lenovo.device.dolphin.impl.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lenovo.device.dolphin.impl.card.AppContext;

class LogFileManager {
    /**
     * Evaluated once at class load, so AppContext must already hold a Context by then.
     */
    public static String logDir = AppContext.getInstance().getContext().getFilesDir().getAbsolutePath()+ File.separator + "log" ;
    public static String functionLogDir = logDir + File.separator  +  "functionLog";
    private static String staticMetricDir = logDir + File.separator  +  "staticMetric";
    private static String feedbackDir = logDir + File.separator + "feedback";
    private static String md5FileName = "md5value.txt";

    /**
     * Type 1 selects feedback files; any other value selects function-log files.
     */
    public static String getCurrentLogFile(int type){
        String currentFilePath = null;

        Deque<String> filePaths = new LinkedList<>();
        loadExistingFiles(filePaths,type);

        if(filePaths.size()==0){
            currentFilePath = createLogFile(type);
            filePaths.add(currentFilePath);
        }else{
            currentFilePath = filePaths.getLast();
            // Rotation happens only when the newest file is strictly larger than maxFileSize.
            // Example: if the newest file holds 17000 bytes and 3 files exist, a fourth is
            // created; if 5 exist, the oldest is deleted first, so the count stays 5.
            if(new File(currentFilePath).length()> LogController.maxFileSize){
                if(filePaths.size()<LogController.maxFileCount){
                    currentFilePath = createLogFile(type);
                    filePaths.add(currentFilePath);
                }else{

                    // poll removes the head, which after sorting is the oldest file.
                    String firstFilePath = filePaths.poll();
                    deleteFile(firstFilePath);
                    currentFilePath = createLogFile(type);
                    filePaths.add(currentFilePath);
                }
            }
        }
        return currentFilePath;
    }


    public static String createLogFile(int type){
        String dirPath = null;
        switch (type){
            case 1:dirPath = feedbackDir;break;
            default:dirPath=functionLogDir;break;
        }


        File dir = new File(dirPath);
        if(!dir.exists()){
            dir.mkdirs();
        }

        File file = new File(dir,buildLogFileName(type));
        // If a file with the same timestamp name already exists, it is reused rather than
        // recreated.
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Example: type 0 at time 1234 gives "Log_1234_.txt"; the underscores keep the timestamp as
     * the second "_" section used for sorting.
     */
    public static String buildLogFileName(int type){
        String logFileName = null;
        long timestamp = System.currentTimeMillis();

        switch (type){
            case 1:logFileName = "Feed" + "_"+ timestamp + "_.txt";break;
            default: logFileName = "Log" + "_"+ timestamp + "_.txt";break;
        }

        return logFileName;
    }

    public static void loadExistingFiles(Deque<String> filePaths, int type){
        String dirPath = null;
        String regex = null;
        switch (type){
            case 1:
                {
                    dirPath = feedbackDir;
                    // Only names of the form prefix_digits_ plus extension are loaded; other files
                    // in the folder are ignored.
                    regex = "^Feed" + "_\\d+" + "_.txt$";
                }
                break;
            default:{
                dirPath=functionLogDir;
                regex = "^Log" + "_\\d+" + "_.txt$";
            }
            break;
        }

        File dir = new File(dirPath);
        // A missing folder leaves filePaths empty, which getCurrentLogFile treats as having no
        // files.
        if(!dir.exists()) return;

        File[] files = dir.listFiles();
        if(files.length ==0) return;

        List<File> finalFiles = new ArrayList<>();

        Pattern pattern = Pattern.compile(regex);
        for(File file:files){
            String fileName = file.getName();
            Matcher matcher = pattern.matcher(fileName);
            if(matcher.find()){
                finalFiles.add(file);
            }
        }

        if(finalFiles.size()==0) return;
        // Sorts ascending by numeric timestamp, not by name, so "Log_999_.txt" comes before
        // "Log_1000_.txt".
        Collections.sort(finalFiles, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {

                return compareFileTimestamps((File)o1,(File)o2);


            }

            public int compareFileTimestamps(File file1,File file2){
                String fileName1 = file1.getName();
                String fileName2 = file2.getName();
                String [] fileNameSections1 = fileName1.split("_");
                String [] fileNameSections2 = fileName2.split("_");
                // Example: "Log_1234_.txt".split("_") gives ["Log", "1234", ".txt"], so index 1 is
                // the timestamp.
                return Long.compare(Long.valueOf(fileNameSections1[1]), Long.valueOf(fileNameSections2[1]));
            }
        });

        for(int i=0; i< finalFiles.size(); i++){
            File file = finalFiles.get(i);
            String path = file.getAbsolutePath();
            // Appended to the tail in sorted order, so the caller's deque runs from oldest to
            // newest.
            filePaths.add(path);
        }

    }


    public static void deleteFile(String path){
        File file = new File(path);
        file.delete();
    }

    /**
     * Returns the stored hash, with lines joined and no line breaks. Returns null when the folder
     * or file is absent or reading fails.
     */
    public static String readStaticMetric(){
        String md5Value = null;
        File dir = new File(staticMetricDir);
        if(!dir.exists()) return md5Value;

        File staticMetricFile = new File(staticMetricDir,md5FileName);
        if(!staticMetricFile.exists()) return md5Value;

        try (BufferedReader br = new BufferedReader(new FileReader(staticMetricFile))) {
            String content = "";
            String line;
            while((line=br.readLine())!=null){
                content = content + line;
            }
            return content;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return md5Value;
    }

    public static void writeStaticMetric(String md5Value){

        File dir = new File(staticMetricDir);
        if(!dir.exists()){
            dir.mkdirs();
        }

        File metricFile = new File(staticMetricDir,md5FileName);
        if(!metricFile.exists()){
            try {
                metricFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // FileWriter without append truncates the file, so it holds only the latest hash.
        try (FileWriter fw = new FileWriter(metricFile)) {
            fw.write(md5Value);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
