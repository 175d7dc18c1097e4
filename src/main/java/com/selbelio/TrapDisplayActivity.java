/*
 * Forwarding screen: as soon as it is created, it starts DisplayTimeActivity and finishes itself,
 * so it never shows content of its own.
 */
package com.selbelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TrapDisplayActivity extends Activity {

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent aintent = new Intent(this, DisplayTimeActivity.class);
    startActivity(aintent);
    finish();
  }
}
