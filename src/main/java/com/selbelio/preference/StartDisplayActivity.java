package com.selbelio.preference;

import android.app.Activity;

/**
 * Tab activity that finishes itself as soon as it is resumed.
 */
public class StartDisplayActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();               

        // Finishes on every resume, so this activity never stays on screen.
        finishFromChild(this);
    }
}
