package com.elvonia.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.elvonia.core.bridge.CoreBootstrap;

/**
 * The intent which is broadcasted from the system or from Application 
 * is received using this class
 *
 */
public class BroadCastReciever extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            CoreBootstrap.getInstance().initialize(context);

            CoreBootstrap.getInstance().requestServiceStart();

        } catch (Exception ex) {
            Log.v("BroadCastReciever", String.valueOf(ex.getMessage()));
           
        }
    }
}
