/*
 * Handles android.R.id.home and returns true so the item counts as consumed; every other menu item
 * goes to LocalizationActivity.
 */
package com.zensalin.callrecorder;

import android.view.MenuItem;

/**
 * Base of the app's AppCompat screens. Being a LocalizationActivity, a language chosen in the app
 * applies to it; its Up arrow closes the screen.
 */
public class BaseFragmentActivity extends LocalizationActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
