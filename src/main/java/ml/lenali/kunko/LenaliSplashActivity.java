/*
 * Gates app start on Play Services and a fixed set of ten permissions, then routes the user.
 * onCreate proceeds at once when both checks pass; otherwise hasPermissions asks EasyPermissions
 * for the missing permissions and onPermissionsGranted proceeds once a grant covers all of them.
 * proceedToTheNextActivity opens the main screen for a user who is signed in, and otherwise clears
 * stored sign-in state and restarts at language selection.
 */
package ml.lenali.kunko;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import ml.lenali.kunko.base.CoreSplashActivity;
import ml.lenali.kunko.core.utils.ResourceUtils;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.user.account.LanguageSelectionActivity;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class LenaliSplashActivity extends CoreSplashActivity {

    /**
     * Request code that links the permission request, its callbacks and the annotated method.
     */
    public final static int RC_AUDIO_PERMISSIONS = 105;
    private static final String TAG = LenaliSplashActivity.class.getSimpleName();
    protected static final String[] audioPerms = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO
            , Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS
            , Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS};
    // Lifecycle
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);

        // Short-circuit order means permissions are neither checked nor requested when Play
        // Services is unavailable.
        if(mGooglePlayServicesHelper.checkPlayServicesAvailable(this) && hasPermissions())
            proceedToTheNextActivity();

    }

    protected String getAppName() {
        return getString(R.string.app_name);
    }

    /**
     * Besides checking, this starts a request when any permission is missing and returns false;
     * EasyPermissions calls it again after a full grant, and that return value is then ignored.
     */
    @AfterPermissionGranted(RC_AUDIO_PERMISSIONS)
    public boolean hasPermissions() {
        if (!EasyPermissions.hasPermissions(this, audioPerms)) {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permissions_audio_rationale),
                    RC_AUDIO_PERMISSIONS, audioPerms);
            return false;
        }
        return true;
    }

    protected void proceedToTheNextActivity() {

        // Needs both the stored face sign-in flag and a current Firebase user id.
        if(mLenaliUserPreference.has("lena_face_signed_in") && FirebaseUtil.getCurrentUserId() != null) {

            CallService.start(getApplicationContext());
            startActivity(new Intent(this, LenaliActivity.class));
            finish();

        } else {

            // The four sign-in flags and the stored QuickBlox user are deleted together, so the
            // next sign-in starts from none of them.
            mLenaliUserPreference.delete("lena_face_signed_in");
            mLenaliUserPreference.delete("lena_face_logged_in");
            mLenaliUserPreference.delete("lena_call_signed_in");
            mLenaliUserPreference.delete("lena_call_logged_in");
            mLenaliUserPreference.removeQbUser();

            final Intent intent = new Intent(this, LanguageSelectionActivity.class);
            // These flags clear the task, so language selection becomes the only screen in it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            finish();

        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        super.onPermissionsGranted(requestCode, perms);

        // Proceeds only when this callback's list contains all ten permissions; a partial grant
        // does nothing beyond the parent call.
        if (perms.contains(Manifest.permission.INTERNET) && perms.contains(Manifest.permission.ACCESS_NETWORK_STATE)
                && perms.contains(Manifest.permission.RECORD_AUDIO) && perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE) && perms.contains(Manifest.permission.READ_PHONE_STATE)
                && perms.contains(Manifest.permission.READ_CONTACTS) && perms.contains(Manifest.permission.WRITE_CONTACTS)
                && perms.contains(Manifest.permission.CAMERA) && perms.contains(Manifest.permission.GET_ACCOUNTS)) {

            proceedToTheNextActivity();

        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // On denial the toast is shown and the splash stays open without proceeding.
        showToast(ResourceUtils.getString(R.string.permissions_required));
    }

}
