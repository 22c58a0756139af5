/*
 * Combines an AsyncTask skeleton with Firebase Storage helpers. The constructor captures the
 * current user id and a reference to the bucket root named by a string resource. Executing the
 * task runs doTask on a background thread and passes its result to handleResult on the main
 * thread; both are no-op defaults. The upload helpers build a path of user id, content key, file
 * type, item type, an optional timestamp and the file's last path segment. They upload the file,
 * fetch its download URL and route the outcome to a typed success or failure hook, all empty for
 * subclasses. downloadFile writes a storage object to a local path and reports through its own
 * pair of hooks.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

public class BaseStorageTask extends AsyncTask<Void, Void, Boolean> {
    protected static final String TAG = BaseStorageTask.class.getSimpleName();
    /**
     * Holds the FirebaseStorage instance itself, not a reference; downloadFile resolves URLs
     * through it.
     */
    protected FirebaseStorage mStorageRef;
    /**
     * Bucket root; every upload path is built under it.
     */
    protected StorageReference mMediaRef;

    protected Context mContext;

    /**
     * Read once at construction, so paths keep this id even if the signed-in user changes later.
     */
    protected String mUserId;

    protected String lastErrorCode;
    protected String lastErrorDescription;

    public BaseStorageTask(Context context) {
        mUserId = FirebaseUtil.getCurrentUserId();

        // Initialize Firebase Storage
        mStorageRef = FirebaseStorage.getInstance();

        mContext = context;

        // Root reference of the app's storage bucket
        mMediaRef = mStorageRef.getReferenceFromUrl("gs://" + mContext.getString(R.string.google_storage_bucket));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return doTask();
    }

    @Override
    protected void onPostExecute(Boolean b) {
        handleResult(b);
    }

    /**
     * Default succeeds without work; subclasses put background work here.
     */
    protected boolean doTask() {
        return true;
    }

    protected void handleResult(boolean b) {

    }

    /**
     * Callback shape for a download outcome, carrying the source URL and the local filename.
     */
    public interface DownloadFileListener {
        void onDownloadSuccess(final String url, final String filename);
        void onDownloadFailure(final String url, final String filename, final Exception e);
    }

    public void downloadFile(final String url, final String filename) {
        StorageReference mediaRef = mStorageRef.getReferenceFromUrl(url);
        File localFile = new File(filename);
        mediaRef.getFile(localFile).
                addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        downloadFileSuccess(url, filename);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                downloadFileFailure(url, filename, exception);
            }
        });
    }

    protected void downloadFileSuccess(final String url, final String filename) {

    }

    protected void downloadFileFailure(final String url, final String filename, Exception e) {

    }

    /**
     * Each wrapper fixes the file type, and sometimes the item type, before calling uploadFile.
     * Music maps to ("audio", "music"), photo to ("image", "photo") and thumbnail to ("image",
     * "thumbnail").
     */
    protected void uploadAudioFile(final Uri fileUri, final StorageMetadata metadata, final String contentKey, final String audioType, boolean timestamped) {
        uploadFile(fileUri, metadata, contentKey, "audio", audioType, timestamped);
    }

    protected void uploadVideoFile(final Uri fileUri, final StorageMetadata metadata, final String contentKey, final String videoType, boolean timestamped) {
        uploadFile(fileUri, metadata, contentKey, "video", videoType, timestamped);
    }

    protected void uploadDocumentFile(final Uri fileUri, final StorageMetadata metadata, final String contentKey, final String documentType, boolean timestamped) {
        uploadFile(fileUri, metadata, contentKey, "document", documentType, timestamped);
    }

    protected void uploadMusicFile(final Uri fileUri, final StorageMetadata metadata, final String contentKey, boolean timestamped) {
        uploadFile(fileUri, metadata, contentKey, "audio", "music", timestamped);
    }

    protected void uploadPhotoFile(final Uri fileUri, final StorageMetadata metadata, final String contentKey, boolean timestamped) {
        uploadFile(fileUri, metadata, contentKey, "image", "photo", timestamped);
    }

    protected void uploadThumbnailFile(final Uri fileUri, final StorageMetadata metadata, final String contentKey, boolean timestamped) {
        uploadFile(fileUri, metadata, contentKey, "image", "thumbnail", timestamped);
    }

    // User can upload any file type (using generic uploadFile method)
    protected void uploadFile(final Uri fileUri, final StorageMetadata metadata, final String contentKey, final String fileType, final String itemType, boolean timestamped) {
        // Example: user "u1", key "c9", type "audio", item "voice", a timestamp of 12345 and a URI
        // ending in "rec.m4a" give u1/c9/audio/voice/12345/rec.m4a. Without the timestamp the path
        // is u1/c9/audio/voice/rec.m4a, so re-uploading the same name writes to the same path.
        StorageReference ref;
        if (timestamped) {
            // The millisecond timestamp puts each upload of the same file name in its own folder.
            Long timestampLong = System.currentTimeMillis();
            ref = mMediaRef.child(mUserId).child(contentKey).child(fileType).child(itemType).child(timestampLong.toString()).child(fileUri.getLastPathSegment());
        } else {
            ref = mMediaRef.child(mUserId).child(contentKey).child(fileType).child(itemType).child(fileUri.getLastPathSegment());
        }
        final StorageReference fileRef = ref;

        fileRef.putFile(fileUri, metadata)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // The success hook fires only after the download URL is fetched, not when
                        // the upload finishes.
                        taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri downloadUrl) {
                                // Music/Song Audio Files
                                if (fileType.equalsIgnoreCase("audio") && itemType.equalsIgnoreCase("music")) {
                                    uploadMusicSuccess(fileUri, fileRef, contentKey, downloadUrl);
                                } else if (fileType.equalsIgnoreCase("audio")) {
                                    uploadAudioSuccess(fileUri, fileRef, contentKey, itemType, downloadUrl);
                                } else if (fileType.equalsIgnoreCase("video")) {
                                    uploadVideoSuccess(fileUri, fileRef, contentKey, itemType, downloadUrl);
                                } else if (fileType.equalsIgnoreCase("document")) {
                                    uploadDocumentSuccess(fileUri, fileRef, contentKey, itemType, downloadUrl);
                                }
                                // Photo or Thumbnail Image Files
                                else if (fileType.equalsIgnoreCase("image") && itemType.equalsIgnoreCase("photo")) {
                                    uploadPhotoSuccess(fileUri, fileRef, contentKey, downloadUrl);
                                } else if (fileType.equalsIgnoreCase("image") && itemType.equalsIgnoreCase("thumbnail")) {
                                    uploadThumbnailSuccess(fileUri, fileRef, contentKey, downloadUrl);
                                } else {
                                    uploadFileSuccess(fileUri, fileRef, contentKey, fileType, itemType, downloadUrl);
                                }
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Music/Song Audio Files
                        if (fileType.equalsIgnoreCase("audio") && itemType.equalsIgnoreCase("music")) {
                            uploadMusicFailure(fileUri, fileRef, contentKey, exception);
                        } else if (fileType.equalsIgnoreCase("audio")) {
                            uploadAudioFailure(fileUri, fileRef, contentKey, itemType, exception);
                        } else if (fileType.equalsIgnoreCase("document")) {
                            uploadDocumentFailure(fileUri, fileRef, contentKey, itemType, exception);
                        } else if (fileType.equalsIgnoreCase("video")) {
                            uploadVideoFailure(fileUri, fileRef, contentKey, itemType, exception);
                        } else if (fileType.equalsIgnoreCase("image") && itemType.equalsIgnoreCase("photo")) {
                            uploadPhotoFailure(fileUri, fileRef, contentKey, exception);
                        } else if (fileType.equalsIgnoreCase("image") && itemType.equalsIgnoreCase("thumbnail")) {
                            uploadThumbnailFailure(fileUri, fileRef, contentKey, exception);
                        } else {
                            uploadFileFailure(fileUri, fileRef, contentKey, fileType, itemType, exception);
                        }
                    }
                });
    }

    /**
     * Generic hooks for file and item type combinations that no typed hook matches.
     */
    protected void uploadFileSuccess(final Uri fileUri,
                                     final StorageReference fileRef,
                                     final String contentKey,
                                     final String fileType,
                                     final String itemType,
                                     final Uri downloadUrl) {
    }

    protected void uploadFileFailure(final Uri fileUri,
                                     final StorageReference fileRef,
                                     final String contentKey,
                                     final String fileType,
                                     final String itemType,
                                     Exception e) {
    }

    // Uploads the photo first, then its thumbnail
    protected void uploadImageFiles(final Uri photoFileUri, final StorageMetadata photoFileMetadata, final Uri thumbnailFileUri, final StorageMetadata thumbnailFileMetadata, final String contentKey, boolean timestamped) {
        // Uploads run in sequence: the thumbnail upload starts only after the photo is uploaded
        // and its URL fetched. If the photo fails, the thumbnail is never sent. Success is
        // reported once through uploadImagesSuccess with both URLs; the single-image success hooks
        // are not called.
        StorageReference photoRef, thumbnailRef;
        if (timestamped) {
            // One timestamp serves both paths, so the photo and the thumbnail land in parallel
            // folders with the same timestamp segment.
            Long timestampLong = System.currentTimeMillis();
            photoRef = mMediaRef.child(mUserId).child(contentKey).child("image").child("photo").child(timestampLong.toString()).child(photoFileUri.getLastPathSegment());
            thumbnailRef = mMediaRef.child(mUserId).child(contentKey).child("image").child("thumbnail").child(timestampLong.toString()).child(thumbnailFileUri.getLastPathSegment());
        } else {
            photoRef = mMediaRef.child(mUserId).child(contentKey).child("image").child("photo").child(photoFileUri.getLastPathSegment());
            thumbnailRef = mMediaRef.child(mUserId).child(contentKey).child("image").child("thumbnail").child(thumbnailFileUri.getLastPathSegment());
        }

        final StorageReference finalImg = photoRef;
        final StorageReference finalThumbnail = thumbnailRef;

        photoRef.putFile(photoFileUri, photoFileMetadata)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(final Uri imgDownloadUrl) {
                                finalThumbnail.putFile(thumbnailFileUri, thumbnailFileMetadata)
                                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                            @Override
                                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                                taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                                    @Override
                                                    public void onSuccess(Uri thumbnailDownloadUrl) {
                                                        // Reached only when both uploads and both URL
                                                        // lookups have succeeded.
                                                        uploadImagesSuccess(photoFileUri, finalImg, imgDownloadUrl, thumbnailFileUri, finalThumbnail, thumbnailDownloadUrl);
                                                    }
                                                });
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {
                                                // A thumbnail failure is reported after the photo is
                                                // already stored, so the photo stays uploaded.
                                                uploadThumbnailFailure(thumbnailFileUri, finalThumbnail, contentKey, exception);
                                            }
                                        });
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        uploadPhotoFailure(photoFileUri, finalImg, contentKey, exception);
                    }
                });
    }

    /**
     * Empty per-type hooks that subclasses override to act on upload results, such as storing the
     * download URL.
     */
    protected void uploadAudioSuccess(final Uri fileUri,
                                      final StorageReference fileRef,
                                      final String contentKey,
                                      final String audioType,
                                      final Uri downloadUrl) {
    }

    protected void uploadAudioFailure(final Uri fileUri,
                                      final StorageReference fileRef,
                                      final String contentKey,
                                      final String audioType,
                                      Exception e) {
    }

    protected void uploadMusicSuccess(final Uri fileUri,
                                      final StorageReference fileRef,
                                      final String contentKey,
                                      final Uri downloadUrl) {
    }

    protected void uploadMusicFailure(final Uri fileUri,
                                      final StorageReference fileRef,
                                      final String contentKey,
                                      Exception e) {
    }

    protected void uploadVideoSuccess(final Uri fileUri,
                                      final StorageReference fileRef,
                                      final String contentKey,
                                      final String videoType,
                                      final Uri downloadUrl) {
    }

    protected void uploadVideoFailure(final Uri fileUri,
                                      final StorageReference fileRef,
                                      final String contentKey,
                                      final String videoType,
                                      Exception e) {
    }

    protected void uploadDocumentSuccess(final Uri fileUri,
                                         final StorageReference fileRef,
                                         final String contentKey,
                                         final String documentType,
                                         final Uri downloadUrl) {
    }

    protected void uploadDocumentFailure(final Uri fileUri,
                                         final StorageReference fileRef,
                                         final String contentKey,
                                         final String documentType,
                                         Exception e) {
    }

    protected void uploadPhotoSuccess(final Uri fileUri,
                                      final StorageReference fileRef,
                                      final String contentKey,
                                      final Uri downloadUrl) {
    }

    protected void uploadPhotoFailure(final Uri fileUri,
                                      final StorageReference fileRef,
                                      final String contentKey,
                                      Exception e) {
    }

    protected void uploadThumbnailSuccess(final Uri fileUri,
                                          final StorageReference fileRef,
                                          final String contentKey,
                                          final Uri downloadUrl) {
    }

    protected void uploadThumbnailFailure(final Uri fileUri,
                                          final StorageReference fileRef,
                                          final String contentKey,
                                          Exception e) {
    }

    /**
     * Called by uploadImageFiles with both storage references and both download URLs.
     */
    protected void uploadImagesSuccess(final Uri photoFileUri,
                                      final StorageReference finalImg,
                                      final Uri imgDownloadUrl,
                                      final Uri thumbnailFileUri,
                                      final StorageReference finalThumbnail,
                                      final Uri thumbnailDownloadUrl) {
    }
}
