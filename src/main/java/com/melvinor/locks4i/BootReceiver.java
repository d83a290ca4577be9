/*
 * When its broadcast arrives, restarts KeepAliveService. If the LockScreen flag is set and the
 * phone is idle, it also opens MainActivity in a fresh task, using the same check as App's
 * screen-off receiver.
 */
package com.melvinor.locks4i;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.melvinor.locks4i.ui.MainActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, KeepAliveService.class);
        service.putExtra(KeepAliveService.ACTION, KeepAliveService.ACTION_KEEP);
        context.startService(service);
        boolean LockScreen = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE).getBoolean(
                "LockScreen", false);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An active or ringing call skips the lock screen, so the lock screen does not cover the
        // call.
        if (LockScreen && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            Logger.l("screen is off - start MainActivity");
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TASK together with NEW_TASK clears any existing task for MainActivity before
            // starting it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
