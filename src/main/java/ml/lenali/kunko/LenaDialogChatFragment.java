package ml.lenali.kunko;

/**
 * Adds only its own TAG to LenaChatFragment.
 */
public class LenaDialogChatFragment extends LenaChatFragment {

    public static final String TAG = LenaDialogChatFragment.class.getSimpleName();

}
