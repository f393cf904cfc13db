package com.dorbezo.keyboar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for SimpleIME: starts the service, shows its input view in a window under
 * a text field and starts input on that field, as the input-method framework does.
 */
class KeyboardHost {
    final SimpleIME ime;
    final EditText field;
    final View inputView;

    KeyboardHost() {
        // The activity gets window focus so the field below can take focus as on a device.
        Activity window = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(window);
        ime = Robolectric.buildService(SimpleIME.class).create().get();
        LinearLayout layout = new LinearLayout(window);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(field);
        // The input view is created by the service and placed under the field, as the framework
        // shows it.
        inputView = ime.onCreateInputView();
        layout.addView(inputView);
        window.setContentView(layout);
        field.requestFocus();
        // onCreateInputConnection fills info; starting input with that connection is the
        // framework's step when the field takes focus.
        EditorInfo info = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface())
                .startInput(field.onCreateInputConnection(info), info);
        idle();
    }

    /**
     * Counts devices across tests in the same JVM, so each activate() uses a new ANDROID_ID:
     * "device-1", "device-2" and so on.
     */
    private static int devices = 0;

    /** Activates the keyboard as a new user does: on a new device, the code typed on the setup screen. */
    static void activate() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-" + ++devices);
        // "12345" is the code the setup screen accepts (see MainActivityTest).
        MainActivity setup = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.edittext_activation_code)).setText("12345");
        setup.findViewById(R.id.button_activate).performClick();
        idle();
    }

    void press(int... codes) {
        for (int code : codes) {
            // The key code is also the only entry of the codes array.
            ime.onKey(code, new int[]{code});
            // Idles after every key so posted work, such as toasts and layout switches, runs
            // before the next key.
            idle();
        }
    }

    String text() {
        return field.getText().toString();
    }

    KeyboardView keyboard() {
        return inputView.findViewById(R.id.keyboard);
    }

    static void idle() {
        // Advances the looper's clock by 10 s, so delayed posts up to then also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Lets the main looper run until done holds, for work that other threads hand back. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 400 tries, about 10 s, without failing; the caller's asserts report the
        // outcome.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }
}
