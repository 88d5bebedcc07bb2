/*
 * First-run screen. The start button and the back key both go through leave, which stores
 * "has_shown_welcome" as true in the default shared preferences and then finishes.
 */
package sa.zallarex;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import sa.zallarex.materialdesign.ButtonFlat;

/**
 * Shown on first run; leaving it marks the welcome as shown.
 */
public class WelcomeActivity extends ActionBarActivity {

    private ButtonFlat btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        btnStart = (ButtonFlat) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        });
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /**
     * commit writes the flag synchronously before finish, so the welcome counts as shown by the
     * time this screen closes.
     */
    private void leave() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("has_shown_welcome", true).commit();
        finish();
    }
}
