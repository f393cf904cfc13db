/*
 * Binds a single switch to the predictive-text preference through KeyboardSettings: it opens
 * showing the stored value and saves each change as soon as it is made.
 */
package com.dorbezo.keyboar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * The keyboard's settings screen: predictive text on or off, read by SimpleIME when it starts.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        Switch predictiveSwitch = findViewById(R.id.switch_predictive);
        // The stored value is set before the listener is attached, so this setChecked does not
        // trigger a write.
        predictiveSwitch.setChecked(KeyboardSettings.isPredictiveTextEnabled(this));
        predictiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // SettingsActivity.this is needed because this, inside the anonymous listener, is
                // the listener and not a Context.
                KeyboardSettings.setPredictiveTextEnabled(SettingsActivity.this, isChecked);
            }
        });
    }
}
