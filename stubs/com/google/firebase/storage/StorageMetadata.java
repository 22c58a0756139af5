// Stand-in for Firebase Storage's StorageMetadata (the real library is not served here): content
// headers and custom entries given at upload, plus the stored object's reference, size and times.
package com.google.firebase.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StorageMetadata {

    private String mContentType;
    private String mContentLanguage;
    private String mContentDisposition;
    private String mContentEncoding;
    private final Map<String, String> mCustomMetadata = new HashMap<>();
    private StorageReference mReference;
    private long mSizeBytes;
    private long mCreationTimeMillis;
    private long mUpdatedTimeMillis;

    StorageMetadata() {
    }

    /**
     * Copies from's fields; with a reference and its stored file, adds size and times.
     */
    StorageMetadata(StorageMetadata from, StorageReference reference, File storedFile) {
        if (from != null) {
            mContentType = from.mContentType;
            mContentLanguage = from.mContentLanguage;
            mContentDisposition = from.mContentDisposition;
            mContentEncoding = from.mContentEncoding;
            mCustomMetadata.putAll(from.mCustomMetadata);
        }
        mReference = reference;
        if (storedFile != null) {
            mSizeBytes = storedFile.length();
            mCreationTimeMillis = storedFile.lastModified();
            mUpdatedTimeMillis = mCreationTimeMillis;
        }
    }

    public String getContentType() {
        return mContentType;
    }

    public String getContentLanguage() {
        return mContentLanguage;
    }

    public String getContentDisposition() {
        return mContentDisposition;
    }

    public String getContentEncoding() {
        return mContentEncoding;
    }

    public String getCustomMetadata(String key) {
        return mCustomMetadata.get(key);
    }

    public StorageReference getReference() {
        return mReference;
    }

    /**
     * The object's path without the leading slash, or null before upload.
     */
    public String getPath() {
        return mReference == null ? null : mReference.getPath().substring(1);
    }

    public String getName() {
        return mReference == null ? null : mReference.getName();
    }

    public long getSizeBytes() {
        return mSizeBytes;
    }

    public long getCreationTimeMillis() {
        return mCreationTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return mUpdatedTimeMillis;
    }

    public static class Builder {
        private final StorageMetadata mMetadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            mMetadata.mContentType = contentType;
            return this;
        }

        public Builder setContentLanguage(String contentLanguage) {
            mMetadata.mContentLanguage = contentLanguage;
            return this;
        }

        public Builder setContentDisposition(String contentDisposition) {
            mMetadata.mContentDisposition = contentDisposition;
            return this;
        }

        public Builder setContentEncoding(String contentEncoding) {
            mMetadata.mContentEncoding = contentEncoding;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            mMetadata.mCustomMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(mMetadata, null, null);
        }
    }
}
