// Stand-in for Firebase Storage's FileDownloadTask (the real library is not served here): copies
// a stored object back to a local file.
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) {
        return new TaskSnapshot();
    }

    public class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
