/*
 * Bound service that finds the nth prime off the main thread for a client that holds it through
 * the local Binder. calculateNthPrime broadcasts the value asynchronously through
 * BroadcastNotifier, while calculateNthPrimeSync broadcasts it synchronously from the main thread
 * and checks whether any receiver set the HANDLED extra. Each call starts its own AsyncTask and
 * nothing is kept between calls.
 */
package ml.lenali.kunko.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.math.BigInteger;

import ml.lenali.kunko.R;

public class LenaBoundService extends Service  {

	public static final String TAG = "LenaBoundService";
	private final Access binder = new Access();
	public static final int MAX_CONCURRENCY = 5;
	
	public static final String PRIMES_BROADCAST = "com.packt.PRIMES_BROADCAST";
	public static final String RESULT = "result";
	public static final String PENDING_RESULT = "pending_result";
	public static final int RESULT_CODE = -311152798;

	public static final String HANDLED = "intent_handled";
	public static final String PARAM = "prime_to_find";

	private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

	/**
	 * Returned from onBind; a client in the same process casts the IBinder to Access and calls
	 * getService to reach this instance directly.
	 */
	public class Access extends Binder {

		public LenaBoundService getService(){
			return LenaBoundService.this;
		}
		
	}

	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * max counts steps up from 2, so the broadcast value is the (max+1)th prime: max 0 gives 2,
	 * max 3 goes 3, 5, 7 and gives 7; a negative max skips the loop and gives 2.
	 */
	public void calculateNthPrime(final int max) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BigInteger prime = new BigInteger("2");

				for (int i = 0; i < max; i++) {
					// nextProbablePrime returns the next prime above the current value, with a
					// negligible chance of a composite, so each step advances one prime.
					prime = prime.nextProbablePrime();
				}

				// Sent from the background thread; LocalBroadcastManager hands it to receivers on
				// the main thread afterwards.
				mBroadcaster.broadcastResult(prime.toString());

				return null;
			}
		}.execute();
	}

	// Broadcasts the result synchronously and falls back to a notification
	// when no receiver handled it
	public void calculateNthPrimeSync(final int max) {
		new AsyncTask<Void, Void, BigInteger>() {
			@Override
			protected BigInteger doInBackground(Void... params) {
				BigInteger prime = new BigInteger("2");

				for (int i = 0; i < max; i++) {
					prime = prime.nextProbablePrime();
				}

				return prime;
			}

			@Override
			protected void onPostExecute(BigInteger prime) {
				// onPostExecute runs on the main thread, so the synchronous receivers run there
				// and this call waits for all of them.
				boolean handled = mBroadcaster.broadcastSyncResult(prime
						.toString());

				if (!handled) {
					// use a Notification instead
					notifyUser(max, prime.toString());
				}
			}
		}.execute();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private void replyActivity(Intent intent, BigInteger result) {
		try {
			Intent reply = new Intent();
			reply.putExtra(RESULT, result);
			((PendingIntent) intent.getParcelableExtra(PENDING_RESULT)).send(
					this, RESULT_CODE, reply);
		} catch (PendingIntent.CanceledException e) {
			// swallow
		}
	}

	private void notifyUser(int maxPrime, String result) {
		// The ordinal is maxPrime + 1 to match the count above, so max 3 reads "The 4th prime is
		// 7".
		String message = String.format("The %sth prime is %s", maxPrime + 1,
				result);

		NotificationManager notMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "primes";
		// From Android O on, a notification posted to a channel that does not exist is dropped;
		// creating an existing channel again is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notMgr.createNotificationChannel(new NotificationChannel(channelId,
					"Primes", NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this, channelId).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("test_primes_app").setContentText(message);
		// maxPrime doubles as the notification id, so a later result for the same max replaces the
		// earlier notification.
		notMgr.notify(maxPrime, mBuilder.build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
