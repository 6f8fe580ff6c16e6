package com.elvonia.core.utils;

import android.telephony.SmsManager;

/**
 * Utility class to send SMS messages.
 */
public class SmsSender {

    public static void sendSms(String phoneNumber, String msg){

        SmsManager.getDefault().sendTextMessage(phoneNumber,null, msg, null, null);
    }
}
