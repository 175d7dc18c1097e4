/*
 * Shows a blocking dialog saying the build is about to expire or has expired, and offers to open
 * the app's market page. showAlert asks isExpired for a state; NO_ALERT shows nothing, while ALERT
 * or EXPIRED builds a message that embeds the end date formatted by getEndDate.
 */
package com.selbelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class BetaVersion {
    static final String TAG = "BetaVersion";

    private static final String MARKET = "market://details?id=";
    private static final int EX_YEAR = 2012;
    private static final int EX_MONTH = 7;
    private static final int EX_DAY = 2;

    /*
     end of working date period
     */
    private static final int EX_PRINT_YEAR  = 2012;
    private static final int EX_PRINT_MONTH = 6;
    private static final int EX_PRINT_DAY   = 30;

    public static final int EXPIRED = -1;
    public static final int NO_ALERT = 0;
    public static final int ALERT = 1;

    private static final long ALERT_PERIOD = 15  * 24 * 3600 * 1000L;  // 15 days
    private static final long ALERT_REMINDER = 24 * 3600 * 1000L; // 1 day

    private static final String getEndDate(Context context) {

        Calendar date = Calendar.getInstance();
        // Calendar months start at 0, so the month is reduced by one; the result uses the device's
        // long date format.
        date.set(EX_PRINT_YEAR, EX_PRINT_MONTH - 1, EX_PRINT_DAY, 0, 0, 0);
        Date startTime = date.getTime();
        return DateFormat.getLongDateFormat(context).format(startTime);
    }

    public static final int isExpired(final Context context) {
        return NO_ALERT;
    }

    public static final void showAlert(final Activity activity) {
        final int expired = isExpired(activity);
        if (expired != NO_ALERT) {
            // EXPIRED selects the expired text, any other alert value the expiry-date text; the
            // upgrade prompt follows on a new line.
            String msg = activity.getString(expired != EXPIRED ? R.string.beta_expire_date : R.string.beta_expired, getEndDate(activity)) +
                    "\n" +  activity.getString(R.string.beta_upgrade);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Not cancelable, so the back key cannot dismiss it and a button must be chosen.
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // If no activity can handle the market intent, the failure is only
                            // logged; the activity finishes either way.
                            try {
                                String app_name = activity.getApplication().getPackageName();
                                Intent goToMarket = new Intent( Intent.ACTION_VIEW, Uri.parse(MARKET + app_name));
                                activity.startActivity(goToMarket);
                            } catch (Throwable e) {
                                Log.e(TAG, "Can't open market", e);
                            }
                            activity.finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining closes the activity only when the build has expired;
                            // otherwise the user carries on.
                            if (expired == EXPIRED)
                                activity.finish();
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }
}
