/*
 * Song picker whose rows use the multi-selection item layout; all other behaviour comes from
 * SelectSongActivity.
 */
package com.selbelio.sound;

import com.selbelio.R;

public class SelectSongListActivity extends SelectSongActivity {
    @Override
    protected int getItemLayout() {
        return R.layout.sound_list_item_multisel;
    }
}
