/*
 * Lazily creates one instance holding a context and a key listener, and returns that same instance
 * on every later call.
 */
package com.dorbezo.keyboar;

import android.content.Context;
import android.inputmethodservice.KeyboardView;

/**
 * Single shared instance keeping the context and key listener it was first given.
 */
public class KeyboardUtilities {
    private static KeyboardUtilities instance;
    private final Context context;
    private final KeyboardView.OnKeyboardActionListener listener;

    private KeyboardUtilities(Context context, KeyboardView.OnKeyboardActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static KeyboardUtilities getInstance(Context context,
                                                KeyboardView.OnKeyboardActionListener listener) {
        // Only the first call's arguments are stored; later calls get the first instance back,
        // whatever they pass.
        if (instance == null) {
            instance = new KeyboardUtilities(context, listener);
        }
        return instance;
    }
}
