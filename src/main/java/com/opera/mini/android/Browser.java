package com.opera.mini.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.oupeng.mini.classic.R;

/**
 * Forwards the launch intent to MainActivity and finishes itself.
 */
public class Browser extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Intercept the launch intent
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        openMainActivity(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intercept new intents while the activity stays alive
        openMainActivity(intent);
    }

    private void openMainActivity(Intent intent) {
        // Launch the main activity with this intent
        try {
            // Reuses the incoming intent so its action, data and extras carry over; only the
            // target class changes.
            if (intent != null) {
                intent.setClass(getBaseContext(), MainActivity.class);
            } else {
                intent = new Intent(getBaseContext(), MainActivity.class);
            }
            // If MainActivity can't be started, the error is dropped and this activity still
            // finishes.
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
        }

        // Close this activity
        finish();
    }
}
