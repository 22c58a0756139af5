// Stand-in for QuickBlox's Performer (the real library is not served here): a prepared request
// that performAsync runs on the main thread, answering its callback there.
package com.quickblox.core.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class Performer<T> {

    /** The work of a request; it may add answer parameters to the bundle. */
    public interface Request<T> {
        T run(Bundle params) throws QBResponseException;
    }

    private final Request<T> mRequest;

    public Performer(Request<T> request) {
        mRequest = request;
    }

    public void performAsync(final QBEntityCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                T result;
                try {
                    result = mRequest.run(params);
                } catch (QBResponseException e) {
                    if (callback != null)
                        callback.onError(e);
                    return;
                }
                if (callback != null)
                    callback.onSuccess(result, params);
            }
        });
    }
}
