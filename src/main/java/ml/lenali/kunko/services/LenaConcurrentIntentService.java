/*
 * Computes the nth prime for each start intent, several at once, and hands the value back through
 * the PendingIntent the sender supplied. ConcurrentService.onStartCommand passes every intent to
 * the executor given to its constructor and returns START_STICKY; here that executor is a fixed
 * pool of MAX_CONCURRENCY low-priority threads, so up to five requests run in parallel and the
 * rest wait in the pool's queue. The same pool is kept in mPool so onDestroy can shut it down.
 */
package ml.lenali.kunko.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ml.lenali.kunko.R;

public class LenaConcurrentIntentService extends ConcurrentService {

	public static final String TAG = "LenaConcurIntentService";
	public static final int MAX_CONCURRENCY = 5;

	public static final String RESULT = "result";
	public static final String PARAM = "prime_to_find";

	public static final String PENDING_RESULT = "pending_result";
	public static final int RESULT_CODE = -311152798;

	private final ExecutorService mPool;

	/**
	 * Android creates the service through this no-argument constructor; it builds the pool and
	 * passes it on, since a local variable cannot be declared before the super call.
	 */
	public LenaConcurrentIntentService() {
		//instantiates a fixed thread pool consisting of five threads
		this(Executors.newFixedThreadPool(MAX_CONCURRENCY,
				new ThreadFactory() {//supply our ThreadFactory
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						// Minimum priority keeps prime searches from competing with the main
						// thread; every pool thread gets the same name.
						t.setPriority(Thread.MIN_PRIORITY);
						t.setName("LenaConcurrentIntentService-thread");
						return t;
					}
				}));
	}

	/**
	 * ConcurrentService keeps the pool only as a plain Executor for submitting work, so mPool
	 * holds the ExecutorService view that shutdown needs.
	 */
	private LenaConcurrentIntentService(ExecutorService pool) {
		super(pool);
		mPool = pool;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Under START_STICKY the system may restart the service with a null intent, which has no
		// extras and no reply target.
		if (intent == null) {
			return;
		}
		// A missing PARAM becomes -1, which the loop in calculateNthPrime treats like 0 and
		// answers 2.
		int maxPrime = intent.getIntExtra(PARAM, -1);
		BigInteger result = calculateNthPrime(maxPrime);
		replyActivity(intent, result);
	}

	/**
	 * Walks max primes up from 2, giving the (max+1)th prime: max 4 goes 3, 5, 7, 11 and yields
	 * 11.
	 */
	private BigInteger calculateNthPrime(int max) {
		BigInteger prime = BigInteger.valueOf(2);

		for (int i = 0; i < max; i++) {
			prime = prime.nextProbablePrime();
		}

		return prime;
	}

	/**
	 * Runs on a pool thread; the reply carries the BigInteger as a Serializable under RESULT, and
	 * if the PendingIntent was cancelled the result is dropped.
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
		String message = String.format("The %sth prime is %s", maxPrime,
				result);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("test_primes_app").setContentText(message);
		NotificationManager notMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notMgr.notify(maxPrime, mBuilder.build());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown lets queued and running searches finish but accepts no new ones, and returns
		// without waiting for them.
		mPool.shutdown();
	}
}
