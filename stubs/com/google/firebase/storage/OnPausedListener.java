// Stand-in for Firebase Storage's OnPausedListener (the real library is not served here); the
// stand-in's tasks never pause, so it is only registered.
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
