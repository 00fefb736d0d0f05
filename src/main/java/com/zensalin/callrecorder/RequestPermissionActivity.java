/*
 * Short-lived activity that asks the system for screen-capture permission and, if it is granted,
 * starts StableScreenRecorderService. onCreate keeps the VideoCallRecord from the "video_call"
 * extra and launches MediaProjectionManager's capture intent with request code 99.
 * onActivityResult forwards only a granted result to the service and finishes in every case, so
 * the activity lasts only as long as the prompt.
 */
package com.zensalin.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zensalin.callrecorder.model.VideoCallRecord;
import com.zensalin.callrecorder.service.StableScreenRecorderService;

public class RequestPermissionActivity extends AppCompatActivity {

  private VideoCallRecord videoCall;

  /**
   * Start a screen recorder service
   * @param resultCode System result code
   * @param data result data
   */
  private void startScreenRecording(final int resultCode, final Intent data) {
    final SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(this);

    // The service intent carries the call record, the start action, the result code and a copy of
    // all extras from the permission result.
    final Intent serviceIntent = new Intent(this, StableScreenRecorderService.class);

    serviceIntent.putExtra("video_call",videoCall);

    serviceIntent.setAction("com.zensalin.screenrecorder.service.ScreenRecorderService.ACTION_START");
    serviceIntent.putExtra("com.zensalin.screenrecorder.service.ScreenRecorderService.EXTRA_RESULT_CODE", resultCode);
    serviceIntent.putExtras(data);
    startService(serviceIntent);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only request 99 with RESULT_OK starts recording; a refusal or any other result just
    // finishes.
    if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
      startScreenRecording(resultCode, data);
    }

    finish();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      try {
          if (getIntent() != null) {
              videoCall = getIntent().getParcelableExtra("video_call");
          }

          final MediaProjectionManager projectionManager =
                  (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

          final Intent permissionIntent = projectionManager.createScreenCaptureIntent();
          startActivityForResult(permissionIntent, 99);
      }
      catch (Exception e)
      {
          // If getting the projection service or launching its intent throws, the exception
          // message is shown in a short toast.
          e.printStackTrace();
          Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
      }
  }
}
