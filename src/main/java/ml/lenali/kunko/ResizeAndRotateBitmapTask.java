/*
 * Decodes an image from a Uri off the main thread, scales it down, optionally corrects its
 * rotation and saves it as a file. It then saves a square thumbnail cut from that bitmap and asks
 * the media scanner to index the saved photo. Results are held in fields written during the
 * background step and read in onPostExecute on the main thread. onPostExecute then reports either
 * success with both bitmaps and Uris, or failure with the input Uri and an error string resource.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ResizeAndRotateBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

    protected static final String TAG = ResizeAndRotateBitmapTask.class.getSimpleName();

    public interface ResizeBitmapListener {

        void onBitmapResized(Bitmap resizeBitmapImage, Bitmap thumbnail, Uri imageUri, Uri thumbImageUri);

        void onBitmapResizeFailed(Uri fileUri, int errorMessageInt);
    }

    private Context mContext;
    private Uri mInputUri;
    private int mPhotoDimension;
    private int mThumbnailDimension;
    private String mPhotoFileName;
    private String mThumbnailFileName;
    private ResizeBitmapListener mResizeBitmapListener;
    private boolean mNeedToRotate;
    private Uri mPhotoUri;
    private Uri mThumbnailUri;
    private Bitmap mPhotoBitmap;
    private Bitmap mThumbnailBitmap;

    public ResizeAndRotateBitmapTask(Context context, Uri inputUri, int photoDimension, String photoFileName,
                                     int thumbnailDimension, String thumbnailPhotoFileName,
                                     ResizeBitmapListener resizeBitmapListener, boolean needToRotate) {
        mContext = context;
        mInputUri = inputUri;
        mPhotoDimension = photoDimension;
        mThumbnailDimension = thumbnailDimension;
        mPhotoFileName = photoFileName;
        mThumbnailFileName = thumbnailPhotoFileName;
        mResizeBitmapListener = resizeBitmapListener;
        mPhotoUri = null;
        mThumbnailUri = null;
        mPhotoBitmap = null;
        mThumbnailBitmap = null;
        mNeedToRotate = needToRotate;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {

        if (mInputUri != null) {
            try {
                // decode, resize and correct its orientation
                mPhotoBitmap = LenaliUtils.decodeAndRotateSampledBitmap(mContext, mInputUri, mPhotoDimension, mPhotoDimension, mNeedToRotate);

                // Without a photo file name, the input Uri's path is used as the target name.
                mPhotoUri = LenaliUtils.saveBitmapImageAsFile(mContext,
                        (mPhotoFileName == null) ? mInputUri.getPath() : mPhotoFileName,
                        mPhotoBitmap);
                // The thumbnail is only produced after the photo file is confirmed to exist on
                // disk.
                if (mPhotoUri != null && new File(mPhotoUri.getPath()).exists()) {
                    // ThumbnailUtils.extractThumbnail scales and centre-crops to a square of the
                    // given side, e.g. a 1024x768 photo with dimension 200 gives a 200x200 crop
                    // from the middle.
                    mThumbnailBitmap = ThumbnailUtils.extractThumbnail(mPhotoBitmap, mThumbnailDimension, mThumbnailDimension);

                    mThumbnailUri = LenaliUtils.saveBitmapImageAsFile(mContext, mThumbnailFileName, mThumbnailBitmap);
                    if (mThumbnailUri != null && new File(mThumbnailUri.getPath()).exists()) {
                        //scan the saved photo
                        LenaliUtils.scanMedia(mPhotoUri);

                        return mPhotoBitmap;
                    }
                }
            } catch (FileNotFoundException e) {
                FirebaseCrash.report(e);
            } catch (IOException e) {
                FirebaseCrash.report(e);
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
        }

        // Reached on a null input Uri, a failed save or a missing file as well as on exceptions.
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap resizeBitmap) {
        // Results are passed only when a listener was given; with none the results are dropped.
        if (mResizeBitmapListener != null) {
            if (resizeBitmap != null) {
                // The returned bitmap only signals success; the callback receives the field values
                // set during the background step.
                mResizeBitmapListener.onBitmapResized(mPhotoBitmap, mThumbnailBitmap, mPhotoUri, mThumbnailUri);
            } else {
                mResizeBitmapListener.onBitmapResizeFailed(mInputUri, R.string.error_upload_file);
            }
        }
    }

    /**
     * Passes null MIME types so the scanner infers the type from the file name; the completion
     * callback does nothing.
     */
    protected void scanMedia(File file) {

        MediaScannerConnection.scanFile(mContext, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }
}
