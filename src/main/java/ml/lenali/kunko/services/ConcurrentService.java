package ml.lenali.kunko.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executor;

public abstract class ConcurrentService extends Service {

	private final Executor mExecutor;
	public static final String TAG = "ConcurrentService";

	public ConcurrentService(Executor executor){
		mExecutor = executor;
	}

	// The specific method that grabs the Executor and calls the abstract method
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request is handed to the executor, so onStartCommand returns without waiting;
		// how many run at once depends on the executor given.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				onHandleIntent(intent);
			}
		});
		// After the process is killed the system may restart the service with a null intent, which
		// then reaches onHandleIntent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means this service cannot be bound.
		return null;
	}

	// The actual work of the task is implemented by subclasses
	protected abstract void onHandleIntent(Intent intent);

}
