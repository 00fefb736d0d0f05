/*
 * Bundles an Intent with the request code it is started with.
 */
package com.zensalin.callrecorder.model;

import android.content.Intent;

public class IntentRequest {
	public Intent intent;
	public int requestCode;
}
