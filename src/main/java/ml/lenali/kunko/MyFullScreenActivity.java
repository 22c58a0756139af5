/*
 * Shows the image named by the "image_url" extra full screen through GlideUtil, calling finish
 * when the "context_key" or URL extra or the image view is missing.
 */
package ml.lenali.kunko;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

public class MyFullScreenActivity extends AppCompatActivity {

    public static final String TAG = "MyFullScreenActivity";

    /**
     * Callers must put both extras under these keys for the screen to show.
     */
    public static final String CONTEXT_KEY_EXTRA = "context_key";
    public static final String IMAGE_URL = "image_url";

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_full_screen);

        final String contextKey = getIntent().getStringExtra(CONTEXT_KEY_EXTRA);
        final String imageUrl = getIntent().getStringExtra(IMAGE_URL);

        if (contextKey == null || imageUrl == null) {

            finish();

        }

        AppCompatImageView imageView = findViewById(R.id.full_screen_photo);

        if (imageView == null) {

            finish();

        }

        GlideUtil.loadImage(imageUrl, imageView, null);

    }

}
