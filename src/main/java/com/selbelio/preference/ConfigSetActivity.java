package com.selbelio.preference;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.selbelio.Config;
import com.selbelio.R;

/**
 * Tabs are added in a fixed order, so ALARMS_TAB_INDEX and SETUP_TAB_INDEX must match that order.
 * The display tab is index 2 and has no constant.
 */
public class ConfigSetActivity extends TabActivity {
	TabHost mTabHost;

	public final static int ALARMS_TAB_INDEX = 0;
	public final static int SETUP_TAB_INDEX = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		Config.init(this);

		setContentView(R.layout.configset);
        
        // The layout must contain a TabHost with the id android.R.id.tabhost, as TabActivity
        // requires.
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        Resources res = getResources(); // Resource object to get Drawables
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent(this, AlarmSetActivity.class);
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        TabHost.TabSpec spec = mTabHost.newTabSpec("alarms")
        		.setIndicator(res.getText(R.string.tab_alarms),res.getDrawable(R.drawable.ic_tab_alarms))
        		.setContent(intent);
        mTabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, Preferences.class);
        spec = mTabHost.newTabSpec("setup").setIndicator(res.getText(R.string.tab_setup),res.getDrawable(R.drawable.ic_tab_setup))
            .setContent(intent);
        mTabHost.addTab(spec);

        intent = new Intent().setClass(this, StartDisplayActivity.class);
        spec = mTabHost.newTabSpec("display").setIndicator(res.getText(R.string.tab_display), res.getDrawable(R.drawable.ic_tab_display))
            .setContent(intent);
        mTabHost.addTab(spec);
        
        // restore currently selected tab position
        int tab = getIntent().getIntExtra("tab", SETUP_TAB_INDEX);
		mTabHost.setCurrentTab(tab);
    }
}
