/*
 * Drives SimpleIME through KeyboardHost as a user would, sending key codes to onKey and idling the
 * main looper after each, then checks the field's text and selection, the clipboard, toasts,
 * started activities and the popups the keyboard shows. started() activates a fresh device id
 * before building the host, so keys are typed on an activated keyboard. The board on screen is
 * identified by the first code of its first key. Prediction words and clipboard rows are read from
 * the latest popup window, and clipboard contents go through the real system service.
 */
package com.dorbezo.keyboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SimpleIMETest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ClipboardManager clipboard =
            (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

    /**
     * Activation must come before the host is built, because the keyboard checks it when it
     * starts; a host built without it gets no keys.
     */
    private static KeyboardHost started() {
        KeyboardHost.activate();
        return new KeyboardHost();
    }

    /**
     * Boards are identified by their first key: 'ض' for Arabic, 'q' or 'Q' for English, '1' for
     * the number boards, and a negative code for the emoji and selection boards.
     */
    private static int firstKey(KeyboardHost host) {
        return host.keyboard().getKeyboard().getKeys().get(0).codes[0];
    }

    @Test
    public void inactiveKeyboardShowsNoKeysAndRefusesEachKey() {
        // No activation here: the keyboard has no layout, and both start-up toasts are shown,
        // since the test's installer is not the Play store.
        KeyboardHost host = new KeyboardHost();
        assertNull(host.keyboard().getKeyboard());
        assertTrue(ShadowToast.showedToast(" لقد انتهت فترتك التجريبية لوحة المفاتيح غير مفعلة"));
        assertTrue(ShadowToast.showedToast("لم يتم تثبيت التطبيق من متجر Google Play"));

        // A letter and the emoji key are both refused: the field stays empty and the latest toast
        // is a refusal with its own wording.
        host.press('ك', -50);
        assertEquals("", host.text());
        assertEquals(" انتهت فترتك التجريبيه لوحة المفاتيح غير مفعلة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typesLettersSpaceEnterDeleteAndEmoji() {
        KeyboardHost host = started();
        assertEquals('ض', firstKey(host));

        // 32 types a space, -5 deletes the 'x', and -4 types a newline. '؟' and the emoji are each
        // followed by a space, giving "كتب \n؟ 😀 ".
        host.press('ك', 'ت', 'ب', 32, 'x', -5, -4, '؟', 0x1F600);
        assertEquals("كتب \n؟ 😀 ", host.text());

        host.field.setSelection(0, 4);
        // With the first 4 characters selected, delete removes exactly that selection, "كتب ".
        host.press(-5);
        assertEquals("\n؟ 😀 ", host.text());

        // On a single-line field, enter sends an editor action rather than a newline; the listener
        // records the key event's action and must see a down then an up.
        host.field.setSingleLine();
        ArrayList<Integer> enter = new ArrayList<>();
        host.field.setOnEditorActionListener((view, action, event) -> enter.add(event.getAction()));
        host.press(-4);
        assertEquals("pressed and released",
                Arrays.asList(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), enter);
    }

    @Test
    public void switchesLanguageCapsSymbolsAndNumbers() {
        KeyboardHost host = started();
        // Shift on the Arabic board leaves the board unchanged.
        host.press(-1);
        assertEquals('ض', firstKey(host));

        // -10 switches to English and -1 capitalizes: 'h', typed before it, stays lower case, 'i'
        // becomes 'I', and the board then starts with 'Q'.
        host.press(-10, 'h', -1, 'i');
        assertEquals('Q', firstKey(host));
        host.press(-6);
        assertEquals('1', firstKey(host));
        // From the number board, -10 then -6 ends on lower-case English. -7 opens another board
        // starting with '1', whose tenth key is -7 itself. '5', -7, -10 returns to Arabic, and
        // only "hI5" was typed, so layout keys type nothing.
        host.press(-10, -6);
        assertEquals('q', firstKey(host));
        host.press(-7);
        assertEquals('1', firstKey(host));
        assertEquals(-7, host.keyboard().getKeyboard().getKeys().get(9).codes[0]);
        host.press('5', -7, -10);
        assertEquals('ض', firstKey(host));
        assertEquals("hI5", host.text());
    }

    /**
     * Returns an empty list when no popup exists or the latest one is hidden, which the tests use
     * to mean no predictions are shown.
     */
    private static ArrayList<String> predictions() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ArrayList<String> words = new ArrayList<>();
        if (popup != null && popup.isShowing()) {
            ViewGroup bar = popup.getContentView().findViewById(R.id.predictionsLayout);
            for (int i = 0; i < bar.getChildCount(); i++) {
                words.add(((TextView) bar.getChildAt(i)).getText().toString());
            }
        }
        return words;
    }

    @Test
    public void predictionsShowReplaceTheWordAndLearn() {
        KeyboardHost host = started();
        host.press('ز', 'ه', 'ر', 'ي', 'ة', 32, 'ز', 'ه');
        ArrayList<String> words = predictions();
        assertTrue(words.contains("زهرية"));

        ViewGroup bar = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.predictionsLayout);
        // Child order in the bar matches the list order of predictions(). Choosing a word replaces
        // the partial "زه" with the whole word plus a space, and hides the bar.
        bar.getChildAt(words.indexOf("زهرية")).performClick();
        assertEquals("زهرية زهرية ", host.text());
        assertTrue(predictions().isEmpty());

        // نخيل is typed three times and نخلة once. Choosing نخلة right after ورد must then make it
        // the first prediction when نخ follows ورد again.
        host.press('ن', 'خ', 'ي', 'ل', 32, 'ن', 'خ', 'ي', 'ل', 32, 'ن', 'خ', 'ي', 'ل', 32);
        host.press('ن', 'خ', 'ل', 'ة', 32, 'و', 'ر', 'د', 32, 'ن', 'خ');
        bar = shadowApp.getLatestPopupWindow().getContentView().findViewById(R.id.predictionsLayout);
        bar.getChildAt(predictions().indexOf("نخلة")).performClick();
        host.press('و', 'ر', 'د', 32, 'ن', 'خ');
        assertEquals("learned after ورد", "نخلة", predictions().get(0));
    }

    @Test
    public void settingsKeyOpensSettingsWhoseSwitchTurnsPredictionsOff() {
        KeyboardHost host = started();
        // Two SettingsActivity starts are queued by these presses; the second intent is used to
        // build the settings screen.
        host.press(-100, -112);
        assertEquals(SettingsActivity.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Switch predictive = settings.findViewById(R.id.switch_predictive);
        // The switch starts on, the default; clicking it turns it off, and the listener saves
        // false at once.
        assertTrue(predictive.isChecked());
        predictive.performClick();
        assertFalse(KeyboardSettings.isPredictiveTextEnabled(app));

        // A new host reads the setting when it starts; it is not activated again, yet typing works
        // on the same device. With predictions off, typing "ال" shows no bar.
        KeyboardHost restarted = new KeyboardHost();
        restarted.press('ا', 'ل');
        assertEquals("ال", restarted.text());
        assertTrue(predictions().isEmpty());
    }

    @Test
    public void emojiKeyboardSwitchesCategoriesAndReturns() {
        KeyboardHost host = started();
        host.press(-10, -50);
        // The emoji board opens on its category keys, and slot 4 holds the first emoji of the
        // first category.
        assertEquals(-101, firstKey(host));
        Keyboard.Key slot = host.keyboard().getKeyboard().getKeys().get(4);
        assertEquals(0x1F600, slot.codes[0]);

        int[][] categories = {{-102, 0x2764}, {-103, 0x1F436}, {-105, 0x26BD}, {-101, 0x1F600}};
        // slot is the same Key object throughout, so a category key must rewrite the codes of the
        // keys already on the board for these checks to see the new emoji.
        for (int[] category : categories) {
            host.press(category[0]);
            assertEquals(category[1], slot.codes[0]);
        }
        host.press(-102);
        host.press(slot.codes[0], -50);
        // The emoji is typed with a trailing space, and -50 returns to the English board that was
        // active before the emoji board.
        assertEquals("\u2764 ", host.text());
        assertEquals('q', firstKey(host));
    }

    @Test
    public void copyAndPasteTypeThreeTimesThenWhole() {
        KeyboardHost host = started();
        host.press('a', 'b', -2);
        assertEquals("ab", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم النسخ", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 3; i++) {
            // The paste key is sent with null codes, so it is handled without the codes array.
            // Gradual pasting types on the main looper after onKey returns: the length checked
            // before each idle is 2, 4, then 6, and the third idle brings it to 8.
            host.ime.onKey(-3, null);
            assertEquals("character by character", i * 2 + 2, host.text().length());
            KeyboardHost.idle();
        }
        // The fourth paste with no idle is already complete, 10 characters, because the gradual
        // pastes are used up and the whole text is inserted at once.
        host.ime.onKey(-3, null);
        assertEquals("whole", "ababababab", host.text());
    }

    private void copyFromAnotherApp(String... texts) {
        for (String text : texts) {
            // Clips are set in turn, with one idle afterwards to run anything posted in response,
            // before the keyboard's history is opened.
            clipboard.setPrimaryClip(ClipData.newPlainText("other app", text));
        }
        KeyboardHost.idle();
    }

    @Test
    public void clipboardPopupListsPinsDeletesAndPastesFiveTimesGradually() {
        KeyboardHost host = started();
        copyFromAnotherApp("one", "two", "three");
        host.press(-40);
        PopupWindow popup = shadowApp.getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.clipboardListView);
        ClipboardAdapter adapter = (ClipboardAdapter) list.getAdapter();
        // The list is newest first, so "three" is row 0 and "one" is row 2.
        assertEquals("three", adapter.getItem(0));

        // Pinning "one" moves it to the top, giving one, three, two; deleting row 1 removes
        // "three".
        row(list, 2).findViewById(R.id.btnPin).performClick();
        assertEquals("one", adapter.getItem(0));
        row(list, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(2, adapter.getCount());
        assertEquals("two", adapter.getItem(1));

        popup.getContentView().findViewById(R.id.btnClose).performClick();
        copyFromAnotherApp("newest");
        host.press(-40);
        popup = shadowApp.getLatestPopupWindow();
        list = popup.getContentView().findViewById(R.id.clipboardListView);
        adapter = (ClipboardAdapter) list.getAdapter();
        // The new clip goes below the pinned row, not above it, and the pinned row's button shows
        // the pinned glyph.
        assertEquals("newest", adapter.getItem(1));
        assertEquals("pinned row", "📎", ((TextView) row(list, 0).findViewById(R.id.btnPin)).getText());
        row(list, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(2, adapter.getCount());
        assertEquals("one", adapter.getItem(0));
        assertEquals("two", adapter.getItem(1));

        // Pinning the pinned row again unpins it, so the next new clip goes to the top and "one"
        // shows the unpinned glyph.
        row(list, 0).findViewById(R.id.btnPin).performClick();
        popup.getContentView().findViewById(R.id.btnClose).performClick();
        copyFromAnotherApp("later");
        host.press(-40);
        popup = shadowApp.getLatestPopupWindow();
        list = popup.getContentView().findViewById(R.id.clipboardListView);
        assertEquals("later", list.getAdapter().getItem(0));
        assertEquals("unpinned row", "📌", ((TextView) row(list, 1).findViewById(R.id.btnPin)).getText());

        // Clicking a row's text closes the popup and pastes it gradually, with four gradual pastes
        // left; idle lets the typing finish.
        row(list, 1).findViewById(R.id.clipText).performClick();
        KeyboardHost.idle();
        assertFalse(popup.isShowing());
        assertEquals("تم استخدام اللصق التدريجي، متبقي 4 مرات", ShadowToast.getTextOfLatestToast());
        assertEquals("one", host.text());

        // The loop uses the four remaining gradual pastes, then the fifth is pasted normally with
        // the used-up toast, for five more copies of "two".
        for (int i = 0; i < 5; i++) {
            host.press(-40);
            list = shadowApp.getLatestPopupWindow().getContentView().findViewById(R.id.clipboardListView);
            row(list, 2).findViewById(R.id.clipText).performClick();
            KeyboardHost.idle();
        }
        assertEquals("انتهت مرات اللصق التدريجي، سيتم اللصق بشكل عادي", ShadowToast.getTextOfLatestToast());
        assertEquals("onetwotwotwotwotwo", host.text());
    }

    private static View row(ListView list, int position) {
        // A fresh row view is built from the adapter rather than taken from the screen, and clicks
        // on its buttons still change the adapter's items.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void historyKeysPasteNextPreviousAndClear() {
        KeyboardHost host = started();
        copyFromAnotherApp("one", "two");
        // Going back from the newest clip, -43 pastes "two" and then "one", and -42 moves forward
        // again to "two".
        host.press(-43, -43, -42);
        assertEquals("twoonetwo", host.text());

        host.press(-41);
        assertEquals("تم مسح الحافظة", ShadowToast.getTextOfLatestToast());
        // After clearing, -43 finds nothing to paste, and the text is unchanged.
        host.press(-43);
        assertEquals("twoonetwo", host.text());

        copyFromAnotherApp("a", "b", "c");
        host.press(-42, -40);
        ListView list = shadowApp.getLatestPopupWindow().getContentView()
                .findViewById(R.id.clipboardListView);
        // The rows are c, b, a newest first; deleting row 0 twice removes c and then b. The
        // earlier -42 had pasted "a", and the last -42 pastes "a" again, the only clip left.
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        host.press(-42);
        assertEquals("twoonetwoaa", host.text());
    }

    @Test
    public void selectionKeyboardMovesSelectsCopiesAndReturns() {
        KeyboardHost host = started();
        host.field.setText("hello world");
        host.field.setSelection(11);
        host.press(-30);
        // -30 switches to the selection board, whose first key is -20.
        assertEquals(-20, firstKey(host));

        // From the caret at 11, -20 extends the selection one character back, over "d".
        host.press(-20);
        assertEquals("d", selected(host));
        host.press(-2);
        assertEquals("d", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // -25 collapses the selection, -24 selects everything, and -26 copies the whole text with
        // its toast.
        host.press(-25);
        assertEquals("", selected(host));
        host.press(-24);
        assertEquals("hello world", selected(host));
        host.press(-26);
        assertEquals("hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم نسخ المستند", ShadowToast.getTextOfLatestToast());

        // -27 clears the selection and returns to the Arabic board.
        host.press(-27);
        assertEquals("", selected(host));
        assertEquals('ض', firstKey(host));

        host.field.setText("hello world hello world hello world hello world");
        host.field.setSelection(0);
        // From the caret at 0 in a 47-character text, each -23 extends the selection one character
        // forward, giving "he".
        host.press(-30, -23, -23);
        assertEquals("he", selected(host));
        host.press(-25, -22);
        // After -25 collapses it, -22 starts a new selection from the caret that spans 40
        // characters.
        assertEquals("new selection from the cursor", 40, selected(host).length());
    }

    @Test
    public void selectionModeSelectsFromMarkToCursor() {
        KeyboardHost host = started();
        host.field.setText("hello world");
        host.field.setSelection(5);
        // Selection mode marks the caret at 5; -23 then selects the space at 5 to 6.
        host.press(-15);
        assertEquals("وضع التحديد نشط", ShadowToast.getTextOfLatestToast());
        host.press(-23);
        assertEquals(" ", selected(host));
        host.field.setSelection(11);
        // The caret is moved to 11 outside the keyboard; pressing -15 again selects from the mark
        // at 5 to 11, " world", without changing the text.
        host.press(-15);
        assertEquals(" world", selected(host));
        assertEquals("hello world", host.text());
    }

    private static String selected(KeyboardHost host) {
        // The bounds are put in order because a selection extended backwards, such as -20 from 11,
        // has its start after its end.
        int start = Math.min(host.field.getSelectionStart(), host.field.getSelectionEnd());
        int end = Math.max(host.field.getSelectionStart(), host.field.getSelectionEnd());
        return host.text().substring(start, end);
    }

    @Test
    public void keyboardStartWarnsOnlyWhenNotInstalledFromPlay() {
        // With the installer set to the Play store package before start, the not-from-Play toast
        // must not appear.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        started();
        assertFalse(ShadowToast.showedToast("لم يتم تثبيت التطبيق من متجر Google Play"));
    }
}
