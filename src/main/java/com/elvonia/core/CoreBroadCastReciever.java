/*
 * Receiver that handles each broadcast off the main thread in an AsyncTask. It decides whether the
 * app is in the foreground, stores the action in lastAction, initializes CoreBootstrap, and runs
 * the media, connectivity and barcode handlers, each of which checks lastAction. Last, it asks for
 * the background service to start. onReceive is overridden without calling super, so the parent's
 * requestServiceStart runs here only through the connectivity handler.
 */
package com.elvonia.core;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.elvonia.download2.AppConfig;
import com.elvonia.core.bridge.CoreBootstrap;
import com.elvonia.core.webshell.BrowserShell;
import com.elvonia.core.webshell.IJavascript;
import com.elvonia.app.LogHolder;

import org.json.JSONObject;

/**
 * The intent which is broadcasted from the system or from Application
 * is received using this class
 */
public class CoreBroadCastReciever extends BroadCastReciever {
    /**
     * Static and assigned before the handlers run, which compare it instead of the intent. It
     * keeps its value between broadcasts.
     */
    static String lastAction = "";
    /**
     * Reset to false at the start of every broadcast and set to true only by the foreground check.
     */
    static boolean appForeground = false;


    public static void handleMediaMounted(Context context, Intent intent) {
        if (lastAction.equals("android.intent.action.MEDIA_MOUNTED")) {
            Intent launchIntent = new Intent(context.getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setComponent(ComponentName.unflattenFromString(context.getPackageName()
                    + "/" + context.getPackageName() + ".MainActivity"));
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            Bundle bn = new Bundle();
            bn.putString("SDCARDPATH", intent.getData().toString().replace("file://", ""));
            launchIntent.putExtras(bn);

            context.startActivity(launchIntent);
        }
    }

    private static void handleConnectivityChange(Context context, Intent intent) {
        // Acts only when the active network is connected or connecting and the app is in the
        // foreground. It stores the IP under "privateip", requests a service start, and calls the
        // page's onInternetAvailable on the UI thread, because the WebView must be used there.
        if (lastAction.equals("android.net.conn.CONNECTIVITY_CHANGE") || lastAction.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting() && appForeground) {
                final String ip = LogHolder.getInstance().getDeviceInfo().getPrivateIp();
                AppConfig.getInstance().set("privateip", ip);
                CoreBootstrap.getInstance().requestServiceStart();
                BrowserShell.getBorwserShellActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BrowserShell) BrowserShell.getBorwserShellActivity()).getWebview().loadUrl("javascript:onInternetAvailable()");
                    }
                });


            }
        }
    }

    private static void startBackgroundService(Context context, Intent intent) {
        try {
            // The intent is limited to this app's package and carries the START_BACKGROUND_SERVICE
            // action. On newer Android versions startService can throw IllegalStateException while
            // the app is in the background; that is logged and ignored.
            Intent myIntent = new Intent(context.getPackageName()+".ServiceClass");
            myIntent.setPackage(context.getPackageName());
            myIntent.setAction("com.elvonia.core.START_BACKGROUND_SERVICE");
            context.getApplicationContext().startService(myIntent);
        } catch (Exception ex) {
            LogHolder.getInstance().getLogger().error("stopService" + ex.getLocalizedMessage());
        }
    }
    
    private void handleBarcodeData(Context context, Intent intent){
        
        try {
            // Matches any action containing "BARCODE_AP_DATA". The "data" extra must be JSON with
            // "ssid" and optionally "pass", for example {"ssid":"lab"}, which gives an empty
            // password.
            if (lastAction.contains("BARCODE_AP_DATA")) {
                Bundle bundle = intent.getExtras();
                JSONObject datavalue = new JSONObject(bundle.getString("data"));
                String ssid = datavalue.getString("ssid");
                String password = datavalue.has("pass") ? datavalue.getString("pass") : "";
                IJavascript parent = new IJavascript(BrowserShell.getBorwserShellActivity());
                parent.connectToPeerServer(ssid, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The work runs in an AsyncTask so that process queries and handlers stay off the main
        // thread, and onReceive returns immediately.
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                try {
                    appForeground = false;
                    // If LogHolder is not yet created, the whole broadcast is ignored, including
                    // the service start.
                    if (LogHolder.getInstance() == null) {                        
                        return "";
                    }
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    String foreground = "";
                // On Lollipop and later, the first running process counts as the foreground. On
                // older versions, the top activity's package in the first running task does.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                  if (activityManager != null) {
                    ActivityManager.RunningAppProcessInfo currentInfo = activityManager.getRunningAppProcesses().get(0);
                        foreground = currentInfo.processName;
                  }
                } else {
                     if (activityManager != null) {
                    ActivityManager.RunningTaskInfo currentInfo = activityManager.getRunningTasks(1).get(0);
                       foreground = currentInfo.topActivity.getPackageName();

                     }
                }
                // Foreground needs both a case-insensitive package match and the app state
                // "isAppMinimized" equal to "false".
                if(foreground!=null && foreground.length()>0 && context.getPackageName().equalsIgnoreCase(foreground)){
                    String isAppMinimized = LogHolder.getInstance().getAppState().get("isAppMinimized");
                    if(isAppMinimized.equalsIgnoreCase("false")){
                        appForeground = true;
                    }
                }
                lastAction = intent.getAction();
                CoreBootstrap.getInstance().initialize(context);

                    if (appForeground) {
                        handleMediaMounted(context, intent);
                    }

                    handleConnectivityChange(context,intent);

                    handleBarcodeData(context,intent);

                    // Runs for every broadcast that gets this far, whatever its action.
                    // BackgroundService then either wakes or starts its worker.
                    startBackgroundService(context, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }
        }.execute();
    }
}
