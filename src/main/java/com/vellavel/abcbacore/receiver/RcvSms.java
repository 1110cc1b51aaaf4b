/*
 * Receives incoming SMS broadcasts, joins the parts of one message into a single text and passes
 * it, with the sender, to SrvReceivers for queued handling.
 */
package com.vellavel.abcbacore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class RcvSms extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String phoneNumber = null;
        String message = "";
        // A long SMS arrives as several parts; their bodies are appended in order, and the sender
        // is taken from the last part.
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            phoneNumber = sms.getOriginatingAddress();
            message += sms.getMessageBody();
        }

        SrvReceivers.enqueueSms(context, phoneNumber, message);
    }
}
