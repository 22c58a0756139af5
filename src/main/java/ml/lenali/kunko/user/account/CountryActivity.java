/*
 * Hosts the country list and hands the chosen country back to the screen that started this
 * activity for a result. A tap in the list arrives through onListFragmentInteraction, while a back
 * press returns the values the caller passed in, so the caller gets RESULT_OK with name, zip and
 * code extras either way. When a local language preference exists, both paths also add extras that
 * ask for audio played from resources with a fixed name prefix.
 */
package ml.lenali.kunko.user.account;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import ml.lenali.kunko.BaseCompatActivity;
import ml.lenali.kunko.R;

public class CountryActivity extends BaseCompatActivity implements CountryFragment.OnListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Locked orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onListFragmentInteraction(CountryContent.Country item) {
        Intent intent = new Intent();
        intent.putExtra("name", item.name);
        intent.putExtra("zip", item.zip);
        intent.putExtra("code", item.code);

        // Current local language
        String lang = (String) mLenaliUserPreference.get("lena_local_language");

        // Checks whether the locale language is set
        if (lang != null) {
            // Only whether the preference is present matters here; its value is never read.
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }

        // Both outcomes report RESULT_OK, so the caller tells a pick from a back press only by the
        // extras.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("name", getIntent().getStringExtra("name"));
        intent.putExtra("zip", getIntent().getStringExtra("zip"));
        // 135 is returned as the code when the caller passed none.
        intent.putExtra("code", getIntent().getIntExtra("code", 135));

        // Current local language
        String lang = (String) mLenaliUserPreference.get("lena_local_language");

        // Checks whether the locale language is set
        if (lang != null) {
            intent.putExtra("audio_type", "resource");
            intent.putExtra("audio_resource_prefix", "setup_country_flag_");
        }

        setResult(RESULT_OK, intent);
        finish();
    }
}
