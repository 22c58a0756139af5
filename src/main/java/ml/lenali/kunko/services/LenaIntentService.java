/*
 * Computes primes for each start intent on IntentService's single worker thread, one request at a
 * time, and reports them through the caller's PendingIntent and a notification. For a PARAM of n
 * it sends the (n+1)th prime, then computes and sends the prime after it, so the sender's
 * PendingIntent fires twice with the same RESULT_CODE. A notification for the second value is
 * posted last.
 */
package ml.lenali.kunko.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.math.BigInteger;

import ml.lenali.kunko.R;

// Uses a worker thread instead of the main thread
public class LenaIntentService extends IntentService {

	public static final String TAG = "LenaIntentService";

	public static final String RESULT = "result";
	public static final String PARAM = "prime_to_find";

	public static final String PENDING_RESULT = "pending_result";
	public static final int RESULT_CODE = -311152798;

	public LenaIntentService() {
		super("LenaIntentService");
	}

	private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing PARAM reads as -1: the first search then returns 2, and the second, with max
		// 0, also returns 2.
		int maxPrime = intent.getIntExtra(PARAM, -1);
		BigInteger result = calculateNthPrime(maxPrime); // takes a long time to run

		replyActivity(intent, result);

		// Searched again from 2 rather than continuing from result, so each request costs two full
		// searches.
		BigInteger nextPrime = calculateNthPrime(maxPrime + 1);
		replyActivity(intent, nextPrime);
		// The notification labels nextPrime with its own ordinal, so max 3 reads "The 5th prime
		// is 11".
		notifyUser(maxPrime, nextPrime.toString());
	}

	/**
	 * The loop runs max times from 2, so max 2 returns 5, the third prime.
	 */
	private BigInteger calculateNthPrime(int max) {
		BigInteger prime = BigInteger.valueOf(2);

		for (int i = 0; i < max; i++) {
			prime = prime.nextProbablePrime();
		}

		return prime;
	}

	/**
	 * Each call sends the PendingIntent once with its own reply; a cancelled PendingIntent drops
	 * that result without any error.
	 */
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
		String message = String.format("The %sth prime is %s", maxPrime + 2,
				result);

		NotificationManager notMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "primes";
		// From Android O on, a notification needs an existing channel; recreating the "primes"
		// channel on every call is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notMgr.createNotificationChannel(new NotificationChannel(channelId,
					"Primes", NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this, channelId).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("test_primes_app").setContentText(message);
		// maxPrime is the notification id, so repeating a request for the same max replaces its
		// earlier notification.
		notMgr.notify(maxPrime, mBuilder.build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
