/*
 * Wraps a non-cancelable, indeterminate progress spinner in a DialogFragment. newInstance stores
 * the title in the fragment's arguments, so onCreateDialog reads it back even when the fragment is
 * recreated. Cancel is blocked on both the fragment and the dialog, including touches outside it.
 */
package ml.lenali.kunko;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "title";

    public static ProgressDialogFragment newInstance(String title) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        progressDialogFragment.setArguments(args);
        return progressDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());

        // getArguments is non-null only when the fragment was built through newInstance.
        dialog.setMessage(getArguments().getString(KEY_TITLE));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
