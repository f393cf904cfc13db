package com.dorbezo.keyboar;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown when the free uses are used up or the activation is removed.
 */
public class Main2Activity extends AppCompatActivity {

    /**
     * Only shows the main2 layout; it reads no extras and has no buttons wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
    }
}
