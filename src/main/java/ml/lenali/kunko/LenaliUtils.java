package ml.lenali.kunko;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ml.lenali.kunko.core.compatibility.Compatibility;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.user.LenaliUserPreference;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * General helper class
 */
public final class LenaliUtils {
    /**
     * Static helpers only; no instances.
     */
    private LenaliUtils() {
    }

    /**
     * Go home function when user click on BACK key
     *
     * @param activity: activity instance
     * @param keyCode:  key code
     * @param event:    key event
     * @return true if event consumed, otherwise false
     */

    public static boolean onKeyBackGoHome(Activity activity, int keyCode, KeyEvent event) {
        // Only the first key-down is acted on, so holding BACK does not launch home repeatedly.
        // The activity is not finished; the app is only sent to the background.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent setIntent = new Intent();
            setIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(setIntent);
            return true;
        }
        return false;
    }

    /**
     * Called to specify the visibility of a view.
     *
     * @param parent    Parent view
     * @param id        view identifier
     * @param isVisible flag to make visible the given view
     */
    public static void setVisibility(View parent, int id, boolean isVisible) {
        // GONE, not INVISIBLE, so a hidden view takes no layout space. The id must exist under
        // parent, or findViewById returns null.
        parent.findViewById(id).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called to specify the visibility of a view.
     *
     * @param view      view identifier
     * @param isVisible flag to make visible the given view
     */
    public static void setVisibility(View view, boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called to specify the visibility of a view and its click listener.
     *
     * @param parent    Parent view
     * @param id        view identifier
     * @param listener  listener instance to be invoked
     * @param isVisible flag to make visible the given view
     */
    public static void enableView(View parent, int id, View.OnClickListener listener, boolean isVisible) {
        View view = parent.findViewById(id);
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // The listener is set even when the view is hidden.
        view.setOnClickListener(listener);
    }

    /***
     *
     * Returns an integer value in pixels for a given value in dp unit
     * @param resources context resource instance
     * @param value     value in dp to convert from
     * @return integer value of converted input
     */

    public static int dpToPixels(Resources resources, int value) {
        // Converts a dp value to pixels, truncated toward zero. For example, 16 dp at density 2.0
        // gives 32.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.getDisplayMetrics());
    }

    /**
     * Return true if current default network is high bandwidth
     *
     * @param context application context
     */

    public static boolean isHighBandwidthConnection(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && isConnectionFast(activeNetwork.getType(), activeNetwork.getSubtype());
    }

    /**
     * Parse phone number according to the country code sent to the method.
     *
     * @param phoneNumber: phone number to parse
     * @param countryCode: country code
     * @return correct parsed phone number in E164 format, null otherwise
     */

    public static String getValidCountryNumber(String phoneNumber, String countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedPhone;
        try {
            parsedPhone = phoneUtil.parse(phoneNumber, countryCode == null ? null : countryCode.toUpperCase(Locale.ROOT));
        } catch (NumberParseException exception) {
            return null;
        }
        if (phoneUtil.isValidNumber(parsedPhone)) {
            return phoneUtil.format(parsedPhone, PhoneNumberUtil.PhoneNumberFormat.E164);
        } else return null;
    }

    /**
     * Get the current device model name
     *
     * @return current device model name
     */

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Example: manufacturer "acme" with model "x1" gives "Acme x1", while model "acme x1"
        // gives "Acme X1". The special-cased manufacturer below is prefixed as written, with no
        // capitalize.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC " + model;
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Capitalise the first letter of each word of a given string
     *
     * @param str: string to capitalise
     * @return capitalise string
     */

    public static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder result = new StringBuilder();
        for (char c : arr) {
            // Letters are only upper-cased, never lowered. A non-letter after whitespace keeps the
            // flag, so "9lives" becomes "9Lives". Empty and null input are returned unchanged.
            if (capitalizeNext && Character.isLetter(c)) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Get user country from SIM data and after Network data
     *
     * @param context application context
     * @return current user country code
     */

    public static String getUserCountrySimFirst(Context context) {
        // The fallback is uppercase, while found codes are lowercased, so callers get either case.
        // Any failure, including a missing telephony service, ends on the fallback.
        String dC = "ML";
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String cdC = tm.getSimCountryIso();
            if (cdC != null) {
                if (cdC.length() == 2) {
                    dC = cdC.toLowerCase(Locale.US);
                    return dC;
                }
            }
            final int phoneType = tm.getPhoneType();
            // The network country is not used on CDMA phones, where it can be unreliable. The SIM
            // value above is still used there.
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                cdC = tm.getNetworkCountryIso();
                if (cdC != null) {
                    if (cdC.length() == 2) {
                        dC = cdC.toLowerCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {
        }
        return dC;
    }

    /**
     * Get user country from Network data and after SIM data
     *
     * @param context application context
     * @return current user country code
     */

    public static String getUserCountryNetworkFirst(Context context) {
        // Same lookup as getUserCountrySimFirst in the opposite order, but without the CDMA check.
        // The fallback is uppercase here too.
        String dC = "ML";
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String cdC = tm.getNetworkCountryIso();
            if (cdC != null) {
                if (cdC.length() == 2) {
                    dC = cdC.toLowerCase(Locale.US);
                    return dC;
                }
            }
            cdC = tm.getSimCountryIso();
            if (cdC != null) {
                if (cdC.length() == 2) {
                    dC = cdC.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return dC;
    }

    /**
     * Get SIM country. SIM must be ready
     *
     * @param context application context
     * @return current sim country or null if fails.
     */

    public static String getUserSimCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String cdC = tm.getSimCountryIso();
            if (cdC != null && cdC.length() == 2) {
                return cdC.toLowerCase(Locale.US);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Get network country. Network must be available
     *
     * @param context application context
     * @return current network country or null if fails.
     */

    public static String getUserNetworkCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                final String cdC = tm.getNetworkCountryIso();
                if (cdC != null && cdC.length() == 2) {
                    return cdC.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Clean up given phone number. In this method, whitespace, hyphen, comma, star, hash, dot and
     * parenthesis characters are removed.
     *
     * @param phoneNumber: phone number to normalize
     * @return normalized phone number
     */

    public static String normalizeNumber(String phoneNumber) {
        if (phoneNumber != null) {
            // Each pass removes one kind of separator. Digits, '+' and letters are kept.
            String value = phoneNumber.replaceAll("\\\\s+", "");
            value = value.replaceAll("\\s+", "");
            value = value.replaceAll("-", "");
            value = value.replaceAll(",", "");
            value = value.replaceAll("\\*", "");
            value = value.replaceAll("#", "");
            value = value.replaceAll("\\.", "");
            value = value.replaceAll("\\(", "");
            value = value.replaceAll("\\)", "");
            return value;
        }
        return null;
    }

    /**
     * Get international number format according to the current user country
     *
     * @param number: number to format
     * @return international formatted number, null otherwise.
     */

    public static String getCountryInternationalNumber(String number) {
        return getValidCountryNumber(number, (String) LenaliUserPreference.getInstance().get("lena_country_zip"));
    }

    /**
     * Get international number format according to the current SIM country
     *
     * @param context     application context
     * @param phoneNumber: number to format
     * @return international formatted number, null otherwise.
     */

    public static String getSimInternationalNumber(Context context, String phoneNumber) {
        String simCountry = getUserSimCountry(context);
        if (simCountry == null) return null;
        // The helpers return lowercase ISO codes. The phone number library expects region codes in
        // uppercase.
        return getValidCountryNumber(phoneNumber, simCountry.toUpperCase(Locale.ROOT));
    }

    /**
     * Get international number format according to the current Network country
     *
     * @param context     application context
     * @param phoneNumber: number to format
     * @return international formatted number, null otherwise.
     */

    public static String getNetworkInternationalNumber(Context context, String phoneNumber) {
        String networkCountry = getUserNetworkCountry(context);
        if (networkCountry == null) return null;
        return getValidCountryNumber(phoneNumber, networkCountry.toUpperCase(Locale.ROOT));
    }

    /**
     * Get formatted international number without the leading '+'.
     * The number is validated against the user country, then the SIM country, then the network country.
     *
     * @param context     application context
     * @param phoneNumber: number to format
     * @return formatted number or null if no country validates it
     */

    public static String getFormattedNumber(Context context, String phoneNumber) {
        if (phoneNumber == null)
            return null;
        String normalizedPhone = normalizeNumber(phoneNumber);
        // A number already in international form ("+" or "00") is returned with the prefix removed
        // and is never validated against any country.
        if (normalizedPhone.startsWith("+")) {
            return normalizedPhone.substring(1);
        } else if (normalizedPhone.startsWith("00")) {
            return normalizedPhone.substring(2);
        } else if (normalizedPhone.startsWith("0")) {
            normalizedPhone = normalizedPhone.substring(1);
        }
        // The user preference country is tried first, then the SIM country, then the network
        // country; the first country that validates the number wins. Example: with only the SIM
        // country "fr" available, "06 12 34 56 78" becomes "612345678", is formatted as
        // "+33612345678", and is returned as "33612345678".
        String number = getValidCountryNumber(normalizedPhone, (String) LenaliUserPreference.getInstance().get("lena_country_zip"));
        if (number != null) {
            // E164 output always starts with '+', so substring(1) gives the '+'-less form this
            // method returns.
            return number.substring(1);
        }
        String simCountry = getUserSimCountry(context);
        if (simCountry != null) {
            number = getValidCountryNumber(normalizedPhone, simCountry.toUpperCase(Locale.ROOT));
            if (number != null) {
                return number.substring(1);
            }
        }
        String networkCountry = getUserNetworkCountry(context);
        if (networkCountry != null) {
            number = getValidCountryNumber(normalizedPhone, networkCountry.toUpperCase(Locale.ROOT));
            if (number != null) {
                return number.substring(1);
            }
        }
        return null;
    }

    /**
     * Scales a given image, passed using a bitmap object.
     *
     * @param bitmap                bitmap instance to be scaled
     * @param maxPhotoImageDimension maximum image dimension
     * @return scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxPhotoImageDimension) {
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            if (bitmap.getWidth() > maxPhotoImageDimension) {
                // Integer math multiplies before dividing, so precision is kept. Example:
                // 2000x1000 with max 512 gives 512x256. An image already within the limit is
                // returned as the same instance.
                return Bitmap.createScaledBitmap(bitmap, maxPhotoImageDimension, maxPhotoImageDimension * bitmap.getHeight() / bitmap.getWidth(), false);
            }
        } else {
            if (bitmap.getHeight() > maxPhotoImageDimension) {
                return Bitmap.createScaledBitmap(bitmap, maxPhotoImageDimension * bitmap.getWidth() / bitmap.getHeight(), maxPhotoImageDimension, false);
            }
        }
        return bitmap;
    }

    public static byte[] bitmapToPNGByteArray(Bitmap bitmap, int imageQuality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so compress ignores imageQuality here.
        bitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] bitmapToJPGByteArray(Bitmap bitmap, int imageQuality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Attempt to read a bitmap from the given URI, sampling down if necessary.
     *
     * @param context Application context
     * @param imageUri Uri to the desired bitmap
     * @return Bitmap result, or null if the file couldn't be read
     * @throws IOException Exception
     */
    public static Bitmap decodeAndRotateSampledBitmap(Context context, Uri imageUri) throws IOException {
        return decodeAndRotateSampledBitmap(context, imageUri, PHOTO_MAX_DIMENSION, PHOTO_MAX_DIMENSION, true);
    }

    /**
     * Attempt to read a bitmap from the given URI, sampling down if
     * necessary.
     *
     * @param context       Application context
     * @param imageUri       Uri to the desired bitmap
     * @param targetWidth   The desired target width
     * @param targetHeight  The desired target height
     * @param autoRotate    The bitmap autorotate on return
     * @return Bitmap result, or null if the file couldn't be read
     * @throws IOException IOException
     */
    public static Bitmap decodeAndRotateSampledBitmap(Context context, Uri imageUri, int targetWidth,
                                                      int targetHeight, boolean autoRotate) throws IOException {
        // Bad arguments return null. Read failures still surface as IOException.
        if (context == null || imageUri == null || targetWidth <= 0 || targetHeight <= 0) {
            return null;
        }
        // First, decode just the dimensions of the bitmap
        final BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
        decodeBoundsOptions.inJustDecodeBounds = true;

        // The stream is read to the end by the bounds pass, so the second decode must open a new
        // stream from the same Uri.
        InputStream input = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(input, null, decodeBoundsOptions);
        if (input != null)
            input.close();

        // Now, sample it down to the desired size
        decodeBoundsOptions.inSampleSize = calculateInSampleSize(decodeBoundsOptions, targetWidth, targetHeight);
        // The same Options object is reused, so this flag must be reset, or the second decode
        // would again return only bounds and a null bitmap.
        decodeBoundsOptions.inJustDecodeBounds = false;
        input = context.getContentResolver().openInputStream(imageUri);
        final Bitmap decodedBitmap = BitmapFactory.decodeStream(input, null, decodeBoundsOptions);
        if (input != null)
            input.close();

        // Finally, correct for orientation
        return decodedBitmap != null && autoRotate ? rotateImageIfRequired(context, imageUri, decodedBitmap) : decodedBitmap;
    }

    /**
     * Compute the sample size from the ratio between the raw size and the target size.
     * The sample size is then increased until the decoded image holds at most twice
     * the target number of pixels.
     *
     * @param options         Raw bitmap options
     * @param targetWidth     The desired target width
     * @param targetMaxHeight The desired target height
     * @return Sample size for the bitmap image
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetMaxHeight) {
        if (options == null)
            return 1;

        // Raw width and height of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int referenceWidth = targetWidth;
        final int referenceHeight = targetMaxHeight;
        int inSampleSize = 1;

        if (height > referenceHeight || width > referenceWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) referenceHeight);
            final int widthRatio = Math.round((float) width / (float) referenceWidth);
            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            final float totalPixels = width * height;
            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReferencePixelsCap = referenceWidth * referenceHeight * 2;
            // The loop also fixes a ratio that rounds to 0, which happens when one side is under
            // its target. Dividing by 0 in float gives infinity, so the size is raised to at least
            // 1. Example: a 4000x3000 raw image with a 512x512 target gives ratios 8 and 6, so the
            // size starts at 6. That yields 12,000,000 / 36 = 333,333 pixels, under the cap of
            // 524,288, so 6 is kept and the decode is about 667x500.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReferencePixelsCap)
                inSampleSize++;
        }

        return inSampleSize;
    }


    /**
     * Rotate an image if required.
     *
     * @param context Application context
     * @param imageUri     Uri of the image to read
     * @param img     The image bitmap
     * @return The resulted Bitmap after manipulation
     */
    public static Bitmap rotateImageIfRequired(Context context, Uri imageUri, Bitmap img) {
        // Rotation is read from the image's EXIF data. A value of 0 returns the decoded bitmap
        // unchanged.
        int rotation = ImageOrientationUtil.getExifRotation(ImageOrientationUtil.getFromMediaUri(context,
                context.getContentResolver(), imageUri));
        if (rotation == 0) {
            return img;
        }
        return rotateImage(img, rotation);
    }

    /**
     * Rotate an image and recycle the source bitmap.
     *
     * @param img     Bitmap to rotate
     * @param degree The image rotation angle in degree.
     * @return The resulted Bitmap after manipulation
     */
    public static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The source bitmap is recycled here, so callers must not use img after this call.
        img.recycle();
        return rotatedImg;
    }

    /**
     * Get the bitmap from a given URI and a context
     *
     * @param context current context
     * @param imageUri     image URI string meant to be processed
     * @return bitmap corresponding to the given URI, otherwise null
     */
    public static Bitmap getBitmapFromUri(Context context, Uri imageUri) {
        context.getContentResolver().notifyChange(imageUri, null);
        ContentResolver cr = context.getContentResolver();
        Bitmap bmp = null;
        try {
            // Any failure while reading or rotating is swallowed and ends as null.
            bmp = android.provider.MediaStore.Images.Media.getBitmap(cr, imageUri);
            return rotateImageIfRequired(context, imageUri, bmp);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Get the scaled bitmap from a given URI and a context
     *
     * @param context current context
     * @param imageUri     image URI string meant to be processed
     * @return scaled bitmap corresponding to the given URI, otherwise null
     */
    public static Bitmap getScaledBitmapFromUri(Context context, Uri imageUri) {
        Bitmap bitmap = getBitmapFromUri(context, imageUri);
        if (bitmap == null) {
            return null;
        }
        return scaleBitmap(bitmap, LenaliUtils.PHOTO_MAX_DIMENSION);
    }

    /**
     * get real path from a given URI
     *
     * @param context current context
     * @param uri     image URI meant to be processed
     * @return real path of the given URI
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, uri, proj, null, null, null);
        Cursor cursor = null;
        try {
            // The query runs synchronously on the calling thread. null is returned when there is
            // no row or no DATA column.
            cursor = loader.loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String result = cursor.getString(column_index);
                cursor.close();
                return result;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Check if external storage is ready for read/write operations
     *
     * @return true whether external storage mounted with read/write access
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Check if external storage has at least read-only access
     *
     * @return true whether external storage is mounted with at least read-only access
     */
    public static boolean isExternalStorageReadable() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()));
    }

    /**
     * @param context: current context
     * @param media:   media type: image, voice...
     *                 Get the absolute file storage path for a given media type
     * @return absolute directory path. Null otherwise
     */
    public static String getExternalStoragePath(Context context, String media) {
        // This reads the flag cached in LenaliApplication, not the live storage state.
        if (LenaliApplication.sIsExternalStorageWritable) {
            try {
                String dirName = Environment.getExternalStorageDirectory().toString();
                if (!dirName.endsWith("/"))
                    dirName += "/";
                // No separator is added after media. Callers such as pickImage append a file name
                // directly, so one of the two strings must carry the separator.
                dirName += media;
                File dir = new File(dirName);
                // The path is returned whether or not mkdirs created the directory.
                dir.mkdirs();
                return dirName;
            } catch (Exception e) {
            }
        }
        return null;
    }


    /**
     * Get external storage path for subscriber profile pictures
     *
     * @param ctx context
     * @return subscriber profile storage path.
     */

    public static String getSubscriberProfilePath(Context ctx) {
        return getExternalStoragePath(ctx, ctx.getString(R.string.profile_subscriber_path));
    }

    /**
     * Get external storage path for user profile pictures
     *
     * @param ctx context
     * @return user profile storage path.
     */

    public static String getUserProfilePath(Context ctx) {
        return getExternalStoragePath(ctx, ctx.getString(R.string.profile_user_path));
    }

    /**
     * Get external storage path for group pictures
     *
     * @param ctx context
     * @return group pictures storage path.
     */

    public static String getGroupPath(Context ctx) {
        return getExternalStoragePath(ctx, ctx.getString(R.string.groups_path));
    }

    /**
     * Get external storage path for audio files
     *
     * @param ctx context
     * @return audio storage path.
     */

    public static String getAudioPath(Context ctx) {
        return getExternalStoragePath(ctx, ctx.getString(R.string.audio_path));
    }

    /**
     * Get external storage path for image files
     *
     * @param ctx context
     * @return image storage path.
     */

    public static String getImagePath(Context ctx) {
        return getExternalStoragePath(ctx, ctx.getString(R.string.images_path));
    }

    /**
     * Get external storage path for video files
     *
     * @param ctx context
     * @return video storage path.
     */

    public static String getVideoPath(Context ctx) {
        return getExternalStoragePath(ctx, ctx.getString(R.string.video_path));
    }

    /**
     * Get external storage path for documents files
     *
     * @param ctx context instance
     * @return documents storage path.
     */

    public static String getDocumentsPath(Context ctx) {
        return getExternalStoragePath(ctx, ctx.getString(R.string.documents_path));
    }

    /**
     * Get external storage path for contacts backup file
     *
     * @param ctx context instance
     * @return contacts backup storage path.
     */

    public static String getContactsPath(Context ctx) {
        return getExternalStoragePath(ctx, ctx.getString(R.string.contacts_path));
    }

    /**
     * Save the image to the given path. The image input is a byte array
     *
     * @param ctx       context
     * @param path:  the absolute filing directory path
     * @param fileName: file name
     * @param data:     image byte array data
     */
    public static void saveByteArrayImageAsFile(Context ctx, String path, String fileName, byte[] data) {
        try {
            File mediaFile = new File(path, fileName);
            OutputStream fOut = new FileOutputStream(mediaFile);
            // Write failures are swallowed, and the caller gets no signal.
            try {
                fOut.write(data);
            } finally {
                fOut.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Save the image to the given path. The image input is a bitmap
     *
     * @param ctx    context
     * @param path:  the absolute full filing path
     * @param bitmap: input bitmap to write into the file
     */
    public static Uri saveBitmapImageAsFile(Context ctx, String path, Bitmap bitmap) {
        try {
            File mediaFile = new File(path);
            OutputStream fOut = new FileOutputStream(mediaFile);
            // IMAGE_QUALITY is the JPEG quality on the 0..100 scale. Write failures are swallowed
            // and return null.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
            return Uri.fromFile(mediaFile);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Save the image to the given path. The image input is a bitmap
     *
     * @param ctx       context
     * @param path:  the absolute filing directory path
     * @param fileName: file name
     * @param bitmap:   input bitmap to write into the file
     */
    public static void saveBitmapImageAsFile(Context ctx, String path, String fileName, Bitmap bitmap) {
        try {
            File mediaFile = new File(path, fileName);
            OutputStream fOut = new FileOutputStream(mediaFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (Exception e) {
        }
    }


    /**
     * JPEG quality used when saving bitmaps.
     */
    public static final int IMAGE_QUALITY = 90;
    public static final int PHOTO_MAX_DIMENSION = 512;
    public static final int THUMBNAIL_MAX_DIMENSION = 96;

    public static final int RC_CAMERA_PERMISSIONS = 115;
    /**
     * Image picker types.
     */
    public static final int CAMERA_IMAGE_ONLY = 10;
    public static final int GALLERY_IMAGE_ONLY = 20;
    public static final int CAMERA_VIDEO_ONLY = 30;
    public static final int GALLERY_VIDEO_ONLY = 40;
    public static final int GALLERY_IMAGE_VIDEO = 50;
    protected static final String[] cameraPerms = {Manifest.permission.CAMERA};


    /**
     * Get an image URL Uri from the gallery or from the camera.
     * Once the image is taken successfully, the onActivityResult callback must be called
     *
     * @param fragment: fragment instance
     * @param intentId: intent identifier
     * @param imagePickerType: image picker type
     * @return image absolute path if captured from device camera, null otherwise.
     */

    @AfterPermissionGranted(RC_CAMERA_PERMISSIONS)
    public static Uri pickImage(Fragment fragment, int intentId, int imagePickerType) {
        // Without camera permission, a request is started and null is returned at once. The caller
        // must call again after the grant.
        if (!EasyPermissions.hasPermissions(fragment.getActivity(), cameraPerms)) {
            EasyPermissions.requestPermissions(
                    fragment.getActivity(), ResourceUtils.getString(R.string.permissions_camera_rationale),
                    RC_CAMERA_PERMISSIONS, cameraPerms);
            return null;
        }
        if (!LenaliApplication.sIsExternalStorageWritable) {
            Toast.makeText(fragment.getActivity(), ResourceUtils.getString(R.string.external_storage_nok), Toast.LENGTH_LONG).show();
            return null;
        }
        Uri cameraUri = null;
        String mUser = (String)LenaliUserPreference.getInstance().get("lena_username");
		List<Intent> intentList = new ArrayList<>();
        // Any picker type not matched below falls through to the combined chooser in default.
        switch (imagePickerType) {
            case CAMERA_IMAGE_ONLY: {
                if (mUser != null && getImagePath(fragment.getContext()) != null) {
                    // The tokens "hash" and "date" in the resource name are replaced by the user
                    // name's hashCode and the current epoch milliseconds. Two captures in the same
                    // millisecond by the same user would get the same file name.
                    String imageName = ResourceUtils.getString(R.string.photo).replace("hash", "" + mUser.hashCode()).
                            replace("date", "" + new Date().getTime());
                    String imgPath = getImagePath(fragment.getContext()) + imageName;
                    cameraUri = Uri.fromFile(new File(imgPath));
                    final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    PackageManager packageManager = fragment.getActivity().getPackageManager();
                    List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                    for (ResolveInfo res : listCam) {
                        // Each capture app gets its own explicit intent, so the output Uri extra
                        // is delivered to that app directly.
                        final String packageName = res.activityInfo.packageName;
                        final Intent intent = new Intent(captureIntent);
                        intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        intentList.add(intent);
                    }
                }
            }
            break;
            case GALLERY_IMAGE_ONLY: {
                final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/*");
                intentList.add(galleryIntent);
            }
            break;
            case CAMERA_VIDEO_ONLY: {
                if (mUser != null && getVideoPath(fragment.getActivity()) != null) {
                    String videoName = ResourceUtils.getString(R.string.video).replace("hash", "" + mUser.hashCode()).
                            replace("date", "" + new Date().getTime());
                    String videoPath = getVideoPath(fragment.getActivity()) + videoName;
                    cameraUri = Uri.fromFile(new File(videoPath));
                    final Intent camVidIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    PackageManager packageManager = fragment.getActivity().getPackageManager();
                    List<ResolveInfo> listCam = packageManager.queryIntentActivities(camVidIntent, 0);
                    for (ResolveInfo res : listCam) {
                        final String packageName = res.activityInfo.packageName;
                        final Intent intent = new Intent(camVidIntent);
                        intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        // The duration limit is in seconds. Video quality 0 asks for low quality.
                        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                        intentList.add(intent);
                    }
                }
            }
            break;
            case GALLERY_VIDEO_ONLY: {
                final Intent galleryVidIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                galleryVidIntent.setType("video/*");
                // 30 * 1024 * 1024L is 31,457,280 bytes. The L keeps the product a long, which is
                // the type this size-limit extra is read as.
                galleryVidIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 30 * 1024 * 1024L);
                intentList.add(galleryVidIntent);
            }
            break;
            case GALLERY_IMAGE_VIDEO: {
                final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/* video/*");
                galleryIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 30 * 1024 * 1024L);
                intentList.add(galleryIntent);
            }
            break;
            default: {
				File fileDirectory = fragment.getActivity().getExternalCacheDir();
				if (fileDirectory == null || !fileDirectory.exists()) {
					return null;
				}
                String fileName = ResourceUtils.getString(R.string.photo_tmp).replace("%s", UUID.randomUUID().toString());
				final File file = new File(fileDirectory, fileName);
                cameraUri = Uri.fromFile(file);
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                PackageManager packageManager = fragment.getActivity().getPackageManager();
                List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                for (ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    intentList.add(intent);
                }

                final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent.setType("image/* video/*");
                galleryIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 30 * 1024 * 1024L);
                intentList.add(galleryIntent);

                final Intent camVidIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                listCam = packageManager.queryIntentActivities(camVidIntent, 0);
                for (ResolveInfo res : listCam) {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(camVidIntent);
                    intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                    intentList.add(intent);
                }

                // Combined picker: the gallery is the chooser's main entry, and every image and
                // video capture app is added as an extra choice. All capture intents share one
                // cameraUri, so whichever capture runs writes to that file.
                final Intent chooserIntent = Intent.createChooser(galleryIntent, ResourceUtils.getString(R.string.image_picker_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
                fragment.startActivityForResult(chooserIntent, intentId);
                // For capture, the caller must keep the returned Uri. Capture apps given
                // EXTRA_OUTPUT write the result there, and the result intent may carry no data.
                return cameraUri;
            }
        }
        // Nothing to start when no user, no storage path or no capture app is available
        if (intentList.isEmpty()) {
            return null;
        }
        // For single-type pickers, only the first matching app is started directly and no chooser
        // is shown.
        fragment.startActivityForResult(intentList.get(0), intentId);
        return cameraUri;
    }

    @AfterPermissionGranted(RC_CAMERA_PERMISSIONS)
    public static Uri pickImage(Activity activity, int intentId, boolean allowMultiple) {
        if (!EasyPermissions.hasPermissions(activity, cameraPerms)) {
            EasyPermissions.requestPermissions(activity, activity.getString(R.string.permissions_camera_rationale),
                    RC_CAMERA_PERMISSIONS, cameraPerms);
            return null;
        }
        if (!LenaliApplication.sIsExternalStorageWritable) {
            Toast.makeText(activity, activity.getString(R.string.external_storage_nok), Toast.LENGTH_LONG).show();
            return null;
        }

		File fileDirectory = activity.getExternalCacheDir();
		if (fileDirectory == null || !fileDirectory.exists()) {
			return null;
		}

		String fileName = activity.getString(R.string.photo_tmp).replace("%s", UUID.randomUUID().toString());
		final File file = new File(fileDirectory, fileName);

		Uri cameraUri = Uri.fromFile(file);
		List<Intent> intentList = new ArrayList<>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			intentList.add(intent);
		}

		final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		final Intent chooserIntent = Intent.createChooser(galleryIntent, activity.getString(R.string.image_picker_title));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
		// With allowMultiple set and at least one capture app present, the first capture app is
		// started directly. Otherwise the gallery chooser, with the capture apps as extra entries,
		// is used.
		if (allowMultiple && !intentList.isEmpty()) {
			((AppCompatActivity)activity).startActivityForResult(intentList.get(0), intentId);
		} else {
			((AppCompatActivity)activity).startActivityForResult(chooserIntent, intentId);
		}
		return cameraUri;
    }

    /**
     * Open gallery picker to get an image URL Uri
     *
     * @param ctx: current context
     */

    public static Intent pickImageIntent(Context ctx) {
        if (!LenaliApplication.sIsExternalStorageWritable) {
            Toast.makeText(ctx, ctx.getString(R.string.external_storage_nok), Toast.LENGTH_LONG).show();
            return null;
        }
        // The output file name is fixed, so each capture overwrites the previous temporary photo.
        Uri outputFileUri = Uri.fromFile(new File(ctx.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ctx.getString(R.string.temp_photo_name)));

        List<Intent> intentList = new ArrayList<Intent>();

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        intentList.add(cameraIntent);

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);

        Intent chooserIntent = Intent.createChooser(galleryIntent, ctx.getString(R.string.image_picker_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

        return chooserIntent;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasICS() {
        // 14 is the API level of Ice Cream Sandwich.
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Get the number of checked items, counted by hand below API level 11.
     *
     * @param listView:  ListView instance
     * @return numbers of checked items
     */
    public static int getCheckedItemCount(ListView listView) {
        // Below API 11 the count is taken by hand, checking each position.
        if (Build.VERSION.SDK_INT >= 11) {
            return listView.getCheckedItemCount();
        } else {
            int cnt = 0;
            for (int pos = listView.getCount() - 1; pos >= 0; pos--) {
                if (listView.isItemChecked(pos)) {
                    cnt++;
                }
            }
            return cnt;
        }
    }

    public static void setAlpha(View v, float alpha) {
        // Below API 11 a zero-change animation with fillAfter holds the alpha in place. The
        // duration has no visible effect, since the start and end values are the same.
        if (Build.VERSION.SDK_INT < 11) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);
            v.startAnimation(alphaAnimation);
            return;
        }
        v.setAlpha(alpha);
    }

    /**
     * Extract username from the given SIP URI remoteParty.
     * remoteParty format use to be: sip:username@domain:port
     *
     * @param remoteParty: the SIP URI remote party
     * @return extracted username from remoteParty
     */
    public static String getNumberFromSipUri(String remoteParty) {
        // replace drops every "sip:" occurrence, not only the prefix. Example:
        // "sip:1234@host:5060" gives "1234". Without '@', any port stays attached. A null argument
        // throws.
        if (remoteParty.startsWith("sip:"))
            remoteParty = remoteParty.replace("sip:", "");
        if (remoteParty.contains("@")) {
            String[] infos = remoteParty.split("@");
            return infos[0];
        }
        return remoteParty;
    }

    public static TextDrawable setImageFromName(String partyName, ImageView thumbnail) {
        ColorGenerator generator = ColorGenerator.MATERIAL;
        int color = generator.getRandomColor();
        TextDrawable.IBuilder builder = TextDrawable.builder().
                beginConfig().
                withBorder(4).
                endConfig().
                round();
        // The color comes from the name, so the same name always gets the same color. partyName
        // must be non-empty, or substring throws.
        color = generator.getColor(partyName);
        TextDrawable drawable = builder.build(partyName.substring(0, 1), color);
        thumbnail.setImageDrawable(drawable);
        return drawable;
    }

    public static TextDrawable getImageFromName(String partyName) {
        ColorGenerator generator = ColorGenerator.MATERIAL;
        int color = generator.getRandomColor();
        TextDrawable.IBuilder builder = TextDrawable.builder().
                beginConfig().
                withBorder(4).
                endConfig().
                round();
        color = generator.getColor(partyName);
        return builder.build(partyName.substring(0, 1), color);
    }

    public static boolean canPerformCall(Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Calls need the telephony feature, a ready SIM, and a phone type other than NONE.
        return TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState() && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static int getResourceIdByName(Context ctx, String resourceName) {
        String language = (String)LenaliUserPreference.getInstance().get("lena_local_language");
        if (language != null) {
            // The suffix is appended with no separator. For example, "welcome" with language
            // "Francais" (any case) looks up "welcomefr", and any other language is appended as
            // stored.
            resourceName+=(language.equalsIgnoreCase("francais") ? "fr"  : language);
            return ctx.getResources().getIdentifier(resourceName, "raw", ctx.getPackageName());
        }
        // -1 means no language is set. getIdentifier returns 0 when the resource is missing, so
        // callers see two different not-found values.
        return -1;
    }

    public static boolean fileExists(String fileName) {
        return fileName != null && new File(fileName).exists();
    }

    public static boolean deleteFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        File f = new File(fileName);
        // Returns false for null, empty or missing paths, and when the delete itself fails.
        return f.exists() && f.delete();
    }

    public static boolean deleteFile(Uri imagePath) {
        return imagePath != null && deleteFile(imagePath.getPath());
    }

    public static void scanMedia(final String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        // The application context is used, so the scan does not hold on to an activity.
        MediaScannerConnection.scanFile(LenaliApplication.getInstance().getApplicationContext(), new String[] { path },
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    public static void scanMedia(Uri uri) {
        if (uri == null) {
            return;
        }
        scanMedia(uri.getPath());
    }

    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo nf = cm.getActiveNetworkInfo();
        return nf != null && nf.isConnected();
    }

    public static String filterInput(String entry) {
        // Whitespace runs collapse to one space, and one trailing space is dropped. A leading
        // space is kept, so "  a \n b  " becomes " a b". A null entry throws.
        String txt = entry.replaceAll("\\s+", " ");
        if (txt.endsWith(" ")) {
            int lastIdx = txt.lastIndexOf(" ");
            txt = txt.substring(0, lastIdx);
        }
        return txt;
    }

    public static String timestampToHumanDate(Context context, long timestamp) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            // Today's timestamps use the shorter today format. All others use the message date
            // format.
            if (isToday(cal)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(context.getResources().
                        getString(R.string.today_date_format, Locale.getDefault()));
                return dateFormat.format(cal.getTime());
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getResources().
                    getString(R.string.messages_date_format, Locale.getDefault()));
            return dateFormat.format(cal.getTime());

        } catch (NumberFormatException exception) {
            return String.valueOf(timestamp);
        }
    }

    public static boolean isToday(Calendar calendar) {
        Calendar today = Calendar.getInstance();
        return ((calendar != null) && isSameDay(calendar, today));
    }

    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        // ERA, YEAR and DAY_OF_YEAR are compared in each calendar's own time zone.
        return ((calendar1 != null) && (calendar2 != null) &&
                (calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA) &&
                        calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                        calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)));
    }

    public static String getUserAgent() {
        // Fields are joined by "*,**". For example: "Lenandroid*,**14*,**Acme X1".
        return "Lenandroid*,**" + Build.VERSION.RELEASE
                + "*,**" + getDeviceName() ;
    }

    /*
     * Push Notifications methods
     */

    public static void displayMissedCallNotification(Context context, String userKey,
                                                     String userId, String phoneNumber,
                                                     String title, Bitmap image) {
        if (context == null) return;

        Intent intent;

        if (userKey != null && userId != null) {
            //We display the appropriate chat view
            intent = new Intent(context.getApplicationContext(), LenaChatActivity.class);
            intent.putExtra("user_key", userKey);
            intent.putExtra("user_id", userId);
        } else {
            //We display the main activity
            intent = new Intent(context.getApplicationContext(), LenaliActivity.class);
        }

        if (title == null || title.isEmpty()) {
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                // phoneNumber is expected without a leading '+', which is added here for display.
                title = "+" + phoneNumber;
            } else {
                title = ResourceUtils.getString(R.string.missed_calls_notif_title);
            }
        }
        String content = ResourceUtils.getString(R.string.missed_calls_notif_title);

        // PendingIntents are matched by component and request code, not by extras. The request
        // code follows the user key, so each user's notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                userKey != null ? userKey.hashCode() : 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = Compatibility.createMissedCallNotification(context.getApplicationContext(),
                                                                    image, content, title, pendingIntent);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the user key's hashCode, so a new missed call from the same user
        // replaces that user's notification. cancelNotification uses the same hash. Calls with no
        // key all share id 0.
        notificationManager.notify(userKey != null ? userKey.hashCode() : 0, n);
    }

    public static void cancelNotification(String key) {
        if (key != null) {

            NotificationManager notificationManager = (NotificationManager)LenaliApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager != null) {

                notificationManager.cancel(key.hashCode());

            }
        }
    }

    public static void cancelAllNotification() {
        NotificationManager notificationManager = (NotificationManager)LenaliApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public static String[] extractLinks(String text) {

        List<String> links = new ArrayList<String>();

        Matcher m = Patterns.WEB_URL.matcher(text);

        while (m.find()) {

            links.add(m.group());
        }

        return links.toArray(new String[links.size()]);
    }

    public static String[] extractYouTubeLinks(String text) {

        List<String> links = new ArrayList<String>();

        // Every link anywhere in text is found, and each match runs to the next whitespace.
        Pattern p = Pattern.compile("(https?://)?(www\\.)?(m\\.)?((youtube\\.com)|(youtu\\.be))/[^\\s]*");

        Matcher m = p.matcher(text);

        while (m.find()) {

            links.add(m.group());
        }

        return links.toArray(new String[links.size()]);

    }


    // Get the video id from the url
    public static String extractVideoIdFromUrl(String url) {

        // possible patterns
        String[] patterns = {

                "\\?vi?=([^&]*)",
                "watch\\?.*v=([^&]*)",
                "(?:embed|vi?)/([^/?]*)",
                "^([A-Za-z0-9_\\-]*)"
        };

        // The leading scheme and domain are stripped first, so the id patterns below see only the
        // path and query.
        String withoutProtocolAndDomain = youTubeLinkWithoutProtocolAndDomain(url, "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/");

        for (String pattern : patterns) {

            Pattern compiledPattern = Pattern.compile(pattern);

            Matcher matcher = compiledPattern.matcher(withoutProtocolAndDomain);

            if (matcher.find()) {
                return matcher.group(1);
            }

        }

        return null;
    }

    private static String youTubeLinkWithoutProtocolAndDomain (String url, String pattern) {

        Pattern compiledPattern = Pattern.compile(pattern);

        Matcher matcher = compiledPattern.matcher(url);

        if (matcher.find()) {
            String match = matcher.group();
            // replace removes every occurrence of the matched text, not only the leading one.
            return url.replace(match, "");

        } else {
            return url;
        }
    }

    public static void startService(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and up the service is started as a foreground service. It must call
            // startForeground promptly, or the system stops the app.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static int getRandomNotificationId() {
        // Result is in 0..9999 and repeats every 10 seconds. Ids taken within that cycle can
        // collide and replace each other's notification.
        return (int)(System.currentTimeMillis() % 10000);
    }

    /**
     * Check if String is Double
     * @param s, String meant to be checked of stringfied double type.
     */
    public static boolean isDouble(String s) {
        boolean isNaN;

        try {
            // NaN is rejected, but infinities and suffixed forms such as "1d" are accepted.
            // Surrounding whitespace is trimmed by parseDouble. null and unparsable text return
            // false.
            isNaN = Double.isNaN(Double.parseDouble(s));
        } catch(Exception e) {
            return false;
        }

        return !isNaN;
    }

    /*
     * Check if network type and subtype are fast enough for streaming
     * @param int network type
     * @param int network type subType
     * @return boolean true if fast else false
     */
    private static boolean isConnectionFast(int networkType, int networkSubType){
        // Only GPRS, EDGE and iDEN mobile links count as slow. Every other network type, and every
        // other mobile subtype including unknown, counts as fast.
        return !(networkType == ConnectivityManager.TYPE_MOBILE &&
                (networkSubType == TelephonyManager.NETWORK_TYPE_GPRS ||
                networkSubType == TelephonyManager.NETWORK_TYPE_EDGE ||
                networkSubType == TelephonyManager.NETWORK_TYPE_IDEN));
    }
}
