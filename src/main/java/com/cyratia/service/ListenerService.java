/*
 * Receives messages from a paired wearable and acts on those sent on Sender's path. "STATUS" gets
 * a reply through Sender that says whether DataService is running and whether the current track
 * file exists. "START" launches DataService with a timed series of commands on a background
 * thread. Every message except "STATUS" is then rebroadcast inside the app as a WEARABLE_MESSAGE
 * intent. Log lines go to logcat and to a log file that is started fresh on each onCreate.
 */
package com.cyratia.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.system.MyThread;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

//************************
//***   CMD
//************************

public class ListenerService extends WearableListenerService {
    // LOG file
    File stracks_folder = null;
    File log_folder = null;
    File log_file = null;
    /**
     * Stays null if the log file cannot be opened, and logging then goes only to logcat.
     */
    FileWriter log_writer = null;

    /**
     * Flushes after each line so the file is current even if the process ends; write errors are
     * ignored.
     */
    void writeLog(FileWriter writer, String message) {
        try {
            writer.write(message, 0, message.length());
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
        }
    }

    void log(String message) {
        Log.v("sTracksWearableListener", message);
        if (log_writer != null) writeLog(log_writer, message);
    }

    //*******************************

    public static final String WEARABLE_MESSAGE = "Wearable Message";

    /**
     * Its presence is read as "a recording is in progress", both for the STATUS reply and for
     * startServer.
     */
    File current_gps_file;

    Sender sender;

    public void showToast(String msg) {
        MyToast toast = new MyToast(this, msg);
        toast.setTextColor(0xffffffff);
        toast.setBackgroundColor(0xff777777);
        toast.setBorderColor(0xffffffff);
        toast.show();
    }

    /**
     * Compares class names among the running services that ActivityManager reports.
     */
    boolean isDataServiceRunning() {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (DataService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        return false;
    }

    //******************************

    void startDataService(String cmd, String par1) {
        Intent service = new Intent(this, DataService.class);
        if (cmd != null) service.putExtra("cmd", cmd);
        if (par1 != null) service.putExtra("param1", par1);
        // From API 26 a background start must use startForegroundService, and the started service
        // must then call startForeground.
        if (Build.VERSION.SDK_INT < 26) startService(service);
        else                             startForegroundService(service);
    }

    //******************************

    void startServer() {

        // The track name is the current time to the minute, in year-month-day-hour-minute form.
        Date date = new GregorianCalendar().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        String trk_name = format.format(date);

        // Runs on its own thread because it sleeps between service starts.
        MyThread task = new MyThread() {
            public void run() {
                if (!isDataServiceRunning()) startDataService("connect", null);
                // When the track file already exists, only the connect step runs, so a running
                // recording is not restarted.
                if (!current_gps_file.exists()) {
                    // The three commands are sent 500 ms apart and in a fixed order: connect, then
                    // begin with the track name, then start.
                    sleep(500);
                    startDataService("begin", trk_name);
                    sleep(500);
                    startDataService("start", null);
                }
            }
        };
        task.start();
    }

    //*****************************

    @Override
    public void onCreate() {
        //****
        //**** SETUP LOG FILE
        //****
        super.onCreate();

        stracks_folder = getFilesDir();
        log_folder = new File(stracks_folder, "log");
        log_file = new File(log_folder, "listener_log.txt");
        // The folder must exist before FileWriter can create the file.
        log_folder.mkdirs();

        current_gps_file = new File(stracks_folder, "gps/current_track.gps");

        try {
            // FileWriter without append mode overwrites the previous session's log.
            log_writer = new FileWriter(log_file);
        } catch (IOException e) {
        }
        // The Sender constructor starts the wearable node lookup in the background.
        sender = new Sender(this);
        log("onCreate");
    }

    @Override
    public void onDestroy() {
        log("onDestroyed");
        try {
            if (log_writer != null) log_writer.close();
        } catch (IOException e) {
        }
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
        log("onDataChanged");
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        super.onMessageReceived(event);
        String path = event.getPath();
        log("onMessageReceived: path = " + path);
        // Only Sender.DATA_PATH is handled here; other paths return early.
        if (!path.equals(Sender.DATA_PATH)) {
            super.onMessageReceived(event);
            return;
        }
        //*************************************
        String msg = new String(event.getData());
        log("msg =  " + msg);
        //*************************************
        if (msg.equals("STATUS")) {
            if (isDataServiceRunning()) {
                if (current_gps_file.exists()) sender.sendMessage("STATUS: recording");
                else                          sender.sendMessage("STATUS: running");
            } else sender.sendMessage("STATUS: stopped");
            // STATUS is answered directly and is not broadcast.
            return;
        }

        if (msg.equals("START")) {
            startServer();
        }

        //****
        //**** SEND BROADCAST
        //****
        Intent broadcast = new Intent();
        broadcast.setAction(WEARABLE_MESSAGE);
        broadcast.putExtra("message", msg);
        sendBroadcast(broadcast);
    }

}
