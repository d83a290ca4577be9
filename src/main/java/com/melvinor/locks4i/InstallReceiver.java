/*
 * Handles a broadcast carrying extras: a non-empty referrer extra is saved, then the current date
 * is stored as InstallDate and a FirstRun analytics event is sent with the app's version name and
 * that date. Both values go to SharedPreferences named after the package, and any exception from
 * the package lookup, storage or analytics is logged and swallowed so none leaves onReceive.
 */
package com.melvinor.locks4i;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.melvinor.locks4i.api.GoogleAnatytics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InstallReceiver extends BroadcastReceiver {

    public static final String EXTRA_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Without extras nothing is recorded, not even the install date.
            if (intent != null && intent.getExtras() != null) {
                String ref = intent.getExtras().getString(EXTRA_REFERRER);
                if (!TextUtils.isEmpty(ref)) {
                    Logger.l("catch referrer: " + ref);
                    notifyOnInstallReferrer(ref, context);
                }

                // Date only, formatted in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = sdf.format(new Date());

                // A failed lookup throws NameNotFoundException, caught below, so no date or event
                // is recorded then.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;

                Logger.l("Install event! date = " + currentDate + " version Name = " + version);
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                prefs.edit().putString("InstallDate", currentDate).commit();

                // The tracker is set up with the application context before trackEvent is called.
                GoogleAnatytics.getInstance().onCreate(context.getApplicationContext());
                GoogleAnatytics.getInstance().trackEvent("FirstRun",version,currentDate,1L);
            }
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    private void notifyOnInstallReferrer(String referrer, Context context) {
        Logger.l(referrer);

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // commit writes synchronously, so the referrer is stored before the method returns.
        prefs.edit().putString(EXTRA_REFERRER, referrer).commit();
    }
}
