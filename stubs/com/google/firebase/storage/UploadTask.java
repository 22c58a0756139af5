// Stand-in for Firebase Storage's UploadTask (the real library is not served here): copies a local
// file into the storage folder; its snapshots carry progress and, once stored, the metadata.
package com.google.firebase.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    private static final List<UploadTask> sActiveTasks = new ArrayList<>();

    private final StorageReference mReference;
    private final StorageMetadata mRequestedMetadata;
    private volatile StorageMetadata mStoredMetadata;

    UploadTask(StorageReference reference, StorageMetadata metadata) {
        mReference = reference;
        mRequestedMetadata = metadata;
        synchronized (sActiveTasks) {
            sActiveTasks.add(this);
        }
    }

    static List<UploadTask> activeTasks() {
        synchronized (sActiveTasks) {
            return new ArrayList<>(sActiveTasks);
        }
    }

    StorageReference getReference() {
        return mReference;
    }

    @Override
    void onCopied(File to) {
        mStoredMetadata = new StorageMetadata(mRequestedMetadata, mReference, to);
    }

    @Override
    void onFinished() {
        synchronized (sActiveTasks) {
            sActiveTasks.remove(this);
        }
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) {
        return new TaskSnapshot(bytesTransferred, totalByteCount, mStoredMetadata);
    }

    public class TaskSnapshot {
        private final long mBytesTransferred;
        private final long mTotalByteCount;
        private final StorageMetadata mMetadata;

        TaskSnapshot(long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            mBytesTransferred = bytesTransferred;
            mTotalByteCount = totalByteCount;
            mMetadata = metadata;
        }

        public long getBytesTransferred() {
            return mBytesTransferred;
        }

        public long getTotalByteCount() {
            return mTotalByteCount;
        }

        /**
         * Null until the file is stored.
         */
        public StorageMetadata getMetadata() {
            return mMetadata;
        }

        public StorageReference getStorage() {
            return mReference;
        }
    }
}
