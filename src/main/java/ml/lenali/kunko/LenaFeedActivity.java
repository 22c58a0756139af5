package ml.lenali.kunko;

/**
 * setupFragment() is overridden with an empty body, so no fragment is added here.
 */
public class LenaFeedActivity extends LenaMessagesListActivity {

    public static final String TAG = LenaFeedActivity.class.getSimpleName();

    @Override
    protected void setupFragment() {
    }
}
