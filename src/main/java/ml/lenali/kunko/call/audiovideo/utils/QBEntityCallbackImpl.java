/*
 * Empty QuickBlox entity callback whose success and error handlers do nothing, letting subclasses
 * override only one.
 */
package ml.lenali.kunko.call.audiovideo.utils;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public class QBEntityCallbackImpl<T> implements QBEntityCallback<T> {

    @Override
    public void onSuccess(T t, Bundle params) {
    }

    @Override
    public void onError(QBResponseException responseException) {
    }
}
