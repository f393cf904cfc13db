/*
 * Tests the setup screen: the terms dialog and its answers, activation with a per-device free-use
 * count, and the buttons that open other screens. start sets the device id before building
 * MainActivity, so each test gets its own records in the database. read fetches one database path
 * by registering a single-value listener and idling the main looper, so the callback has run
 * before the value is returned. The "delet" preferences file is where the activation code is
 * stored, and the tests read it to see whether activation happened or was cleared.
 */
package com.dorbezo.keyboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Records each activity the app starts; getNextStartedActivity hands them back one at a time
     * in start order.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Mode 0 is MODE_PRIVATE. The code is stored under KeyboardActivation, and an empty default
     * means no code is stored.
     */
    private final SharedPreferences delet =
            RuntimeEnvironment.getApplication().getSharedPreferences("delet", 0);

    /** Starts the setup screen on a device with its own id, so database counts start at zero. */
    private MainActivity start(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
        // setup runs create, start and resume; idle then lets posted work and database callbacks
        // finish before the caller asserts anything.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyboardHost.idle();
        return activity;
    }

    /**
     * The listener writes into a one-element array because an anonymous class cannot assign a
     * local variable. The result is null when the path holds nothing, when the read is cancelled,
     * or when the callback has not run by the end of idle.
     */
    private static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue(Object.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        KeyboardHost.idle();
        return value[0];
    }

    @Test
    public void startShowsTermsAndPushesRecord() {
        // Existing records are counted first, so the check is relative: starting the screen must
        // add exactly one, whatever earlier tests left.
        Object before = read("masngr");
        int records = before == null ? 0 : ((HashMap<?, ?>) before).size();
        start("terms");

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("**شروط استخدام"));
        HashMap<?, ?> masngr = (HashMap<?, ?>) read("masngr");
        assertEquals(records + 1, masngr.size());
        // The new record is taken at position records in the map's values, one past those counted
        // before; its text must equal Build.DISPLAY, and its time must be two-digit fields shaped
        // as dd/dd/dd hh:mm.
        HashMap<?, ?> last = (HashMap<?, ?>) masngr.values().toArray()[records];
        assertEquals(Build.DISPLAY, last.get("text"));
        assertTrue(((String) last.get("time")).matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void acceptingTermsHidesActivationAndSetsFonts() {
        MainActivity activity = start("accept");
        TextView textview1 = activity.findViewById(R.id.textview1);
        answerTerms(DialogInterface.BUTTON_POSITIVE);

        // Accepting loads a non-default typeface, hides the four activation views and leaves
        // button2 on screen.
        assertNotEquals(Typeface.DEFAULT, textview1.getTypeface());
        for (int id : new int[]{R.id.edittext_activation_code, R.id.button_activate,
                R.id.textview10, R.id.button3}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.button2).isShown());
    }

    @Test
    public void cancellingTermsClosesApp() {
        MainActivity activity = start("cancel");
        answerTerms(DialogInterface.BUTTON_NEGATIVE);
        // The negative button finishes the setup activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * The button is taken from the latest dialog, and idle lets the click's effects run before the
     * caller asserts.
     */
    private static void answerTerms(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        KeyboardHost.idle();
    }

    private void activate(MainActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.edittext_activation_code)).setText(code);
        activity.findViewById(R.id.button_activate).performClick();
        KeyboardHost.idle();
    }

    @Test
    public void activationCountsFreeUsesThenOpensMain2() {
        // The device id "activation" makes this device's count live at
        // usage_tracking/activation/count.
        MainActivity activity = start("activation");

        // The first activation shows one free use left and stores the code; the second shows none
        // left and brings the device's count to 2.
        activate(activity, "12345");
        assertEquals("متبقي 1 مرات مجانية", ShadowToast.getTextOfLatestToast());
        assertEquals("12345", delet.getString("KeyboardActivation", ""));
        activate(activity, "12345");
        assertEquals("متبقي 0 مرات مجانية", ShadowToast.getTextOfLatestToast());
        assertEquals(2, read("usage_tracking/activation/count"));

        // A third activation with no uses left clears the stored code, starts Main2Activity and
        // finishes the screen. The count stays at 2, so the refused attempt is not counted.
        activate(activity, "12345");
        assertEquals("", delet.getString("KeyboardActivation", ""));
        assertEquals(Main2Activity.class.getName(),
                app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(2, read("usage_tracking/activation/count"));
    }

    @Test
    public void wrongCodeActivatesNothing() {
        MainActivity activity = start("wrong-code");
        // A wrong code stores nothing and writes no usage node for the device, so the read returns
        // null.
        activate(activity, "54321");
        assertEquals("", delet.getString("KeyboardActivation", ""));
        assertNull(read("usage_tracking/wrong-code"));
    }

    @Test
    public void settingsPickerEndAndContactButtons() {
        MainActivity activity = start("buttons");

        activity.findViewById(R.id.textview2).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, app.getNextStartedActivity().getAction());

        // No assertion follows this click, but if button2 started an activity, the next
        // getNextStartedActivity call would return that one instead of Main2Activity.
        activity.findViewById(R.id.button2).performClick();

        // commit writes synchronously, so the stored code is in place before button3 is clicked.
        delet.edit().putString("KeyboardActivation", "12345").commit();
        activity.findViewById(R.id.button3).performClick();
        assertEquals("", delet.getString("KeyboardActivation", ""));
        Intent main2 = app.getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), main2.getComponent().getClassName());
        // Main2Activity is built from the intent that started it, and its first content view must
        // show the not-activated text.
        Main2Activity ended = Robolectric.buildActivity(Main2Activity.class, main2).setup().get();
        ViewGroup content = ended.findViewById(android.R.id.content);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("غير مفعلة"));

        activity.findViewById(R.id.imageview3).performClick();
        Intent contact = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        // The expected data is the fixed contact address followed by textview8's text,
        // URI-encoded.
        assertEquals("https://wa.me/+15550100123/?text=" + Uri.encode(
                        ((TextView) activity.findViewById(R.id.textview8)).getText().toString()),
                contact.getData().toString());
    }
}
