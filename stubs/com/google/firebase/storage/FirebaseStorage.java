// Stand-in for Firebase Storage's FirebaseStorage (the real library is not served here): objects
// are files under <app files dir>/storage/<bucket>/<path>; the app's Context comes from the
// initialised FirebaseApp, else from the running Application.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;
    private static Context sContext;

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    /**
     * Root of the default bucket, the one the app's google_storage_bucket string names.
     */
    public StorageReference getReference() {
        Context context = getContext();
        int id = context.getResources().getIdentifier("google_storage_bucket", "string", context.getPackageName());
        return new StorageReference(context.getString(id), "");
    }

    /**
     * Takes gs://bucket/path, or a download URL this stand-in gave out (an absolute file path under
     * the storage folder). Anything else throws IllegalArgumentException.
     */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if ("gs".equals(uri.getScheme()) && uri.getAuthority() != null && !uri.getAuthority().isEmpty()) {
            return new StorageReference(uri.getAuthority(), uri.getPath() == null ? "" : uri.getPath());
        }
        String root = getRootDir().getPath() + "/";
        if (url.startsWith(root)) {
            String rest = url.substring(root.length());
            int slash = rest.indexOf('/');
            if (slash > 0) {
                return new StorageReference(rest.substring(0, slash), rest.substring(slash));
            }
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
    }

    static File getRootDir() {
        return new File(getContext().getFilesDir(), "storage");
    }

    static synchronized Context getContext() {
        if (sContext == null) {
            try {
                sContext = FirebaseApp.getInstance().getApplicationContext();
            } catch (IllegalStateException e) {
                try {
                    sContext = (Context) Class.forName("android.app.ActivityThread")
                            .getMethod("currentApplication").invoke(null);
                } catch (ReflectiveOperationException re) {
                    throw new IllegalStateException("No application Context for storage", re);
                }
            }
        }
        return sContext;
    }
}
