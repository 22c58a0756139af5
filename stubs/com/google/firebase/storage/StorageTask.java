// Stand-in for Firebase Storage's StorageTask (the real library is not served here): a real
// com.google.android.gms.tasks.Task that copies one file to another on a background thread,
// reporting progress, then success or failure, on the main thread; cancel() stops the copy.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StorageTask<TResult> extends Task<TResult> {

    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    private final TaskCompletionSource<TResult> mSource = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TResult>> mProgressListeners = new CopyOnWriteArrayList<>();
    private final List<OnPausedListener<? super TResult>> mPausedListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mCanceled;
    private volatile boolean mInProgress = true;

    /**
     * The snapshot for the bytes copied so far.
     */
    abstract TResult snapshot(long bytesTransferred, long totalByteCount);

    /**
     * Called on the worker thread once the target holds the whole copy.
     */
    void onCopied(File to) {
    }

    void onFinished() {
    }

    void start(final File from, final File to) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                final long total = from.length();
                long done = 0;
                File partial = new File(to.getPath() + ".part");
                try {
                    File parent = to.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent);
                    }
                    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            if (mCanceled) {
                                throw new FirebaseException("The operation was cancelled.");
                            }
                            out.write(buffer, 0, n);
                            done += n;
                            final TResult progress = snapshot(done, total);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (OnProgressListener<? super TResult> listener : mProgressListeners) {
                                        listener.onProgress(progress);
                                    }
                                }
                            });
                        }
                    }
                    if (mCanceled) {
                        throw new FirebaseException("The operation was cancelled.");
                    }
                    if (!partial.renameTo(to)) {
                        throw new IOException("Cannot write " + to);
                    }
                    onCopied(to);
                    final TResult result = snapshot(done, total);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mInProgress = false;
                            onFinished();
                            mSource.setResult(result);
                        }
                    });
                } catch (final Exception e) {
                    partial.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mInProgress = false;
                            onFinished();
                            mSource.setException(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stops a running copy; its failure listeners then get the cancellation.
     */
    public boolean cancel() {
        if (!mInProgress || mCanceled) {
            return false;
        }
        mCanceled = true;
        return true;
    }

    public StorageTask<TResult> addOnProgressListener(OnProgressListener<? super TResult> listener) {
        mProgressListeners.add(listener);
        return this;
    }

    public StorageTask<TResult> addOnPausedListener(OnPausedListener<? super TResult> listener) {
        mPausedListeners.add(listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return mSource.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mSource.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mCanceled && isComplete() && !isSuccessful();
    }

    @Override
    public TResult getResult() {
        return mSource.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        return mSource.getTask().getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return mSource.getTask().getException();
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        mSource.getTask().addOnCompleteListener(listener);
        return this;
    }
}
