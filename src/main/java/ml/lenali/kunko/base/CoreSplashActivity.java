package ml.lenali.kunko.base;

import android.os.Bundle;
import android.widget.TextView;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.R;

/**
 * Splash screen showing the app name. The subclass decides when to go on: it calls
 * proceedToTheNextActivity() once its own checks (Play Services, permissions) pass.
 */
public abstract class CoreSplashActivity extends BaseCompatActivity {

    protected abstract String getAppName();

    protected abstract void proceedToTheNextActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView appNameText = findViewById(R.id.splash_app_name);
        if (appNameText != null) {
            appNameText.setText(getAppName());
        }
    }
}
