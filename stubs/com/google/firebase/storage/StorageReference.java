// Stand-in for Firebase Storage's StorageReference (the real library is not served here): a
// bucket and an object path, backed by a file under the storage folder of the app's files dir;
// the object's download URL is that file's absolute path.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {

    private final String mBucket;
    // "/a/b/c", or "" for the root
    private final String mPath;

    StorageReference(String bucket, String path) {
        mBucket = bucket;
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                normalized.append('/').append(segment);
            }
        }
        mPath = normalized.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mBucket, mPath + "/" + pathString);
    }

    public String getPath() {
        return mPath.isEmpty() ? "/" : mPath;
    }

    public String getName() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    File getFile() {
        return new File(FirebaseStorage.getRootDir(), mBucket + mPath);
    }

    /**
     * Copies the file at fileUri (a file:// Uri) to this object on a background thread.
     */
    public UploadTask putFile(Uri fileUri, StorageMetadata metadata) {
        UploadTask task = new UploadTask(this, metadata);
        task.start(new File(fileUri.getPath()), getFile());
        return task;
    }

    /**
     * Already complete: the object's absolute file path as a Uri, or a failure when there is none.
     */
    public Task<Uri> getDownloadUrl() {
        File file = getFile();
        if (!file.isFile()) {
            return Tasks.forException(new FirebaseException("Object does not exist at location."));
        }
        return Tasks.forResult(Uri.parse(file.getAbsolutePath()));
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        task.start(getFile(), destinationFile);
        return task;
    }

    /**
     * Uploads still running to this object or below it.
     */
    public List<UploadTask> getActiveUploadTasks() {
        List<UploadTask> tasks = new ArrayList<>();
        for (UploadTask task : UploadTask.activeTasks()) {
            StorageReference ref = task.getReference();
            if (ref.mBucket.equals(mBucket) && (ref.mPath + "/").startsWith(mPath + "/")) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    @Override
    public String toString() {
        return "gs://" + mBucket + mPath;
    }
}
