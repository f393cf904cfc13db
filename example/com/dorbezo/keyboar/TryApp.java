/*
 * Starts the local AI endpoint on a free port, points ai.primary.url at it and fixes the device
 * id, and only then builds MainActivity. Control then runs in one line: the terms dialog and setup
 * labels are printed, the dialog is answered, an activation code is optionally submitted, and a
 * KeyboardHost is built and fed the key list. Between steps KeyboardHost.idle runs the main
 * looper, so clicks and posted work take effect before anything is printed. The toastsShown
 * counter is the only state the methods share, and it lets each of the two printToasts calls print
 * just the toasts that are new.
 */
package com.dorbezo.keyboar;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import aiendpoint.AIEndpointStub;

/**
 * Runs the app under its Android host, Robolectric: the setup screen, then the keyboard. Not a
 * test: it asserts nothing and only prints what shows. Run by `mvn -B -q test -Ptry` with
 *   -Danswer=accept|cancel|dismiss   how the terms dialog is answered (accept)
 *   -Dcode=12345                     typed into the activation field, then activate is pressed
 *   -Dkeys="ك ت ا ب 32 -24 -300"     keys pressed in order: a number is a key code, any other
 *                                    word presses each of its characters
 */
@RunWith(RobolectricTestRunner.class)
public class TryApp {
    /**
     * Index of the first toast in the application's shown-toast list not yet printed; printToasts
     * moves it forward, so a toast is printed once even though the list keeps every toast.
     */
    private int toastsShown = 0;

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address on
        // the next line.
        HttpServer ai = AIEndpointStub.start(0);
        System.setProperty("ai.primary.url", "http://127.0.0.1:" + ai.getAddress().getPort() + "/");
        // Set before MainActivity is built, so the setup screen reads this id when it starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "try-device");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyboardHost.idle();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // Only the first line of the dialog's message is printed, the part before the first
        // newline.
        System.out.println("Terms: " + shadowOf(terms).getMessage().toString().split("\n")[0]);
        System.out.println("Screen:");
        printLabels(main.findViewById(R.id.linear1));

        String answer = System.getProperty("answer", "accept");
        System.out.println("Terms answered: " + answer);
        // "dismiss" closes the dialog without pressing a button, "cancel" presses the negative
        // button, and any other value, the default "accept" included, presses the positive one.
        if (answer.equals("dismiss")) {
            terms.dismiss();
        } else {
            terms.getButton(answer.equals("cancel") ? DialogInterface.BUTTON_NEGATIVE
                    : DialogInterface.BUTTON_POSITIVE).performClick();
        }
        KeyboardHost.idle();
        // An empty value, the default, skips activation.
        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            System.out.println("Activation code typed, activate pressed: " + code);
            ((EditText) main.findViewById(R.id.edittext_activation_code)).setText(code);
            main.findViewById(R.id.button_activate).performClick();
            KeyboardHost.idle();
        }
        printToasts();

        System.out.println("Keyboard started:");
        KeyboardHost keyboard = new KeyboardHost();
        // With no keys property, splitting the trimmed empty string gives one empty word; it is
        // not a number and has no code points, so nothing is pressed. A word such as "-24" matches
        // the pattern and is sent as a negative key code.
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (key.matches("-?\\d+")) {
                keyboard.press(Integer.parseInt(key));
            } else {
                // Pressing by code point sends a character outside the basic plane, such as an
                // emoji, as one code rather than two halves.
                key.codePoints().forEach(keyboard::press);
            }
        }
        // Forty rounds of 50 ms, about two seconds, give work running on other threads, such as an
        // AI reply, time to post back to the main looper, which each idle then runs.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            KeyboardHost.idle();
        }
        printToasts();
        System.out.println("Field: " + keyboard.text());
        System.out.println("Selection: " + keyboard.field.getSelectionStart() + "-"
                + keyboard.field.getSelectionEnd());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // When popup is null, predictions is null too, so the isShowing check below is reached
        // only with a popup present.
        View predictions = popup == null ? null : popup.getContentView().findViewById(R.id.predictionsLayout);
        if (predictions != null && popup.isShowing()) {
            System.out.println("Predictions:");
            printLabels(predictions);
        }
        ai.stop(0);
    }

    /**
     * Walks the tree depth first and prints each shown TextView leaf, which includes EditText and
     * Button subclasses: its text, or its hint when the text is empty. Groups are entered without
     * a visibility check, but isShown is false for any leaf under a hidden ancestor.
     */
    private static void printLabels(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printLabels(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            TextView label = (TextView) view;
            System.out.println("  " + (label.length() > 0 ? label.getText() : label.getHint()));
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The shadow of the toast holds the text it was made with; it is read by reflection
            // from the shadow's "text" field.
            Object toast = Shadow.extract(toasts.get(toastsShown));
            System.out.println("Toast: " + ReflectionHelpers.getField(toast, "text"));
        }
    }
}
