package ml.lenali.kunko;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Only inflates the search layout and keeps no state.
 */
public class LenaContactsSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lenacontacts_search);
    }

}
