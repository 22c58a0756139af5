/*
 * Wraps the app-local LocalBroadcastManager to send two kinds of intents: status updates and
 * progress log messages under one shared action, and prime results under PRIMES_BROADCAST, either
 * queued or delivered synchronously. LenaBoundService creates one notifier and uses it to publish
 * each computed prime.
 */
package ml.lenali.kunko.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastNotifier {

	public final static String PRIMES_BROADCAST = "com.packt.PRIMES_BROADCAST";
	public final static String RESULT = "nth_prime";
	
	private LocalBroadcastManager mBroadcaster;

	public BroadcastNotifier(Context context) {
		// LocalBroadcastManager is a per-process singleton, so every notifier shares one receiver
		// registry and its intents stay inside the app.
		mBroadcaster = LocalBroadcastManager.getInstance(context);
	}

	/*
	 * BroadcastIntentWithState creates an Intent that contains the current status
	 * and broadcasts it locally to other application components.
	 */
	public void broadcastIntentWithState(int status) {
		Intent localIntent = new Intent();
		localIntent.setAction("ml.lenali.lenafrica.BROADCAST");
		localIntent.putExtra("ml.lenali.lenafrica.STATUS", status);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mBroadcaster.sendBroadcast(localIntent);
	}

	// Sends a notification that progress is being made
	public void notifyProgress(String message) {
		Intent localIntent = new Intent();
		localIntent.setAction("ml.lenali.lenafrica.BROADCAST");
		// Status -1 lets a receiver of the shared action tell a progress log message apart from a
		// status update, which carries no LOG extra.
		localIntent.putExtra("ml.lenali.lenafrica.STATUS", -1);
		localIntent.putExtra("ml.lenali.lenafrica.LOG", message);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mBroadcaster.sendBroadcast(localIntent);
	}

	public void broadcastResult(String result) {
		Intent localIntent = new Intent(PRIMES_BROADCAST);
		localIntent.putExtra("result", result);
		// sendBroadcast only queues the intent; receivers run later on the main thread, so the
		// caller gets no feedback.
		mBroadcaster.sendBroadcast(localIntent);
	}

	public boolean broadcastSyncResult(String result) {
		Intent localIntent = new Intent(PRIMES_BROADCAST);
		localIntent.putExtra("result", result);
		// Runs every matching receiver before returning, on the calling thread, so a receiver has
		// the chance to mark the intent as handled.
		mBroadcaster.sendBroadcastSync(localIntent);
		// A missing extra means no receiver claimed the result and is reported as false.
		return localIntent.getBooleanExtra(LenaBoundService.HANDLED, false);
		
	}
	
}
