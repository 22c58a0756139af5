/*
 * Broadcast receiver that reacts to any intent it receives by calling
 * LenaFileUploadService.startService with the receiving context.
 */
package ml.lenali.kunko.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartService extends BroadcastReceiver {
  private static final String TAG = "RestartService";

  public RestartService() {
  }

  @Override public void onReceive(Context context, Intent intent) {
    LenaFileUploadService.startService(context);
  }
}
