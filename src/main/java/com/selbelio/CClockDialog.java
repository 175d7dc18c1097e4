/*
 * A full-screen dialog around a CClockView for picking hours and minutes, returning the choice
 * through ResultInterface. It must be created by show(), which sets the owner activity and content
 * that onCreate needs; onCreate then locks the activity orientation to match the layout and wires
 * the buttons. The result is delivered once: OK or Cancel report and clear mResult, and onStop
 * reports CANCEL if nothing was reported, then restores the saved orientation.
 */
package com.selbelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class CClockDialog extends Dialog {

    static final String TAG = "CClockDialog";


    private final static boolean LOGD_en = true; //Debug log
    private final static boolean LOG_en = false; // Log


    public interface ResultInterface {
        public static int CANCEL = 0;
        public static int OK = 1;

        void onResult(int res, int hours, int minutes);

    }

    /**
     * Marker meaning no orientation has been saved yet.
     */
    private final static int NO_SAVE_ORIENTATION = -33333;

    CClockView mClock;
    int mSaveOrientation  = NO_SAVE_ORIENTATION; // screen orientation
    ResultInterface mResult = null;

    public CClockDialog(Context context) {
        super(context);
    }

    public CClockDialog(Context context, int theme) {
        super(context, theme);

    }

    static public CClockDialog show(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CClockDialog dialog = new CClockDialog(context, android.R.style.Theme_Black_NoTitleBar);
        dialog.setOwnerActivity(context);
        View layout = inflater.inflate(R.layout.cclock_dialog, null);
        dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CClockView ccv = (CClockView) layout.findViewById(R.id.clock_circle);
        // The view gets the dialog before it is shown; dialog.show() runs onCreate, so setTime and
        // the buttons work only after this returns.
        ccv.init(dialog);
        dialog.show();
        return dialog;
    }


    /**
     * Called when the dialog is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClock = (CClockView) findViewById(R.id.clock_circle);

        Activity act = getOwnerActivity();

        // Saved only once, so the orientation forced below never replaces the activity's own.
        if (mSaveOrientation == NO_SAVE_ORIENTATION)
            mSaveOrientation = act.getRequestedOrientation();
        // The layout's tag chooses the forced orientation; getTag() must be non-null or this
        // throws.
        if (mClock.getTag().equals("landscape"))
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ((Button) findViewById(R.id.ok)).setOnClickListener(mButtonListener);
        ((Button) findViewById(R.id.cancel)).setOnClickListener(mButtonListener);
        ((Button) findViewById(R.id.help)).setOnClickListener(mButtonListener);
    }


    View.OnClickListener mButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok:
                    if (mResult != null) {
                        mResult.onResult( ResultInterface.OK, mClock.getTimeHour(), mClock.getTimeMinute());
                        // Clearing mResult stops onStop from sending a second, CANCEL result after
                        // dismiss().
                        mResult = null;
                    }
                    dismiss();
                    break;
                case R.id.cancel:
                    if (mResult != null) {
                        mResult.onResult( ResultInterface.CANCEL, -1, -1);
                        mResult = null;
                    }
                    dismiss();
                    break;
                case R.id.help:
                    // Help opens a text screen and leaves the dialog open.
                    TextInfoActivity.start(getContext(), R.string.cclock_help);
                    break;

            }

        }
    };

    /**
     * mClock is assigned in onCreate, so call this only after show().
     */
    public void setTime(int hours, int minutes) {
        mClock.setTime(hours, minutes);
    }

    @Override
    protected void onStop() {
        // Restores the orientation the activity had before the dialog forced one.
        if (mSaveOrientation != NO_SAVE_ORIENTATION)
            getOwnerActivity().setRequestedOrientation(mSaveOrientation);
        if (mResult != null) {
            mResult.onResult( ResultInterface.CANCEL, -1,  -1);
            mResult = null;
        }
        super.onStop();
    }

    public void setResultInterface(ResultInterface result) {
        mResult = result;
    }
}
