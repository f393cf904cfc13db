/*
 * Runs an Android input method that puts Arabic, English, caps, symbols, numbers, selection and
 * emoji layouts on one KeyboardView, and routes each key press from onKey through handleKeyPress
 * to a handler picked by its key code. Character codes are typed and build currentWord and
 * previousWord, which feed PredictiveTextEngine and a predictions popup; negative codes switch
 * layouts, move or copy selections, paste, start speech input or call AIHandler. A listener
 * registered in onCreate records text placed on the system clipboard into ClipboardHistory, which
 * the clipboard popups and history keys read back. Shared flags such as isEnglish, isSymbolsShowed
 * and isSelectionMode decide which layout a switch returns to and whether a key types or extends a
 * selection, and every press first passes an activation check read from SharedPreferences.
 */
package com.dorbezo.keyboar;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own key listener: the KeyboardView built in createFullKeyboardView reports presses
 * to onKey, and the input lifecycle callbacks near the end reset prediction state for each field.
 */
public class SimpleIME extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    private static final String TAG = "SimpleIME";
    private KeyboardUtilities keyboardUtils;
    private KeyboardView keyboardView;
    private ClipboardHistory clipboardHistory;
    private SpeechToTextOffline speechToText;
    private EmojiManager emojiManager;
    private ClipboardManager clipboardManager;
    /**
     * Popup most recently built by showClipboardPopupWindow; the close button and item taps
     * dismiss whichever popup this field holds at that moment.
     */
    private PopupWindow clipboardPopup;

    private PredictiveTextEngine predictiveEngine;
    private AIHandler aiHandler;

    /**
     * Starts false, so the first layout is Arabic; every return from the symbols, numbers or
     * selection layouts reads it to pick the English or Arabic base layout.
     */
    private boolean isEnglish = false;
    private boolean isCaps = false;
    /**
     * While true the language key does nothing, so toggleSymbolsKeyboard is the only way back to a
     * letter layout.
     */
    private boolean isSymbolsShowed = false;
    /**
     * When true, unmatched keys extend the selection instead of typing (see handleDefaultKeyPress)
     * and the copy key copies the selected text; the arrows, select-all and the selection key turn
     * it on.
     */
    private boolean isSelectionMode = false;
    private boolean isSelectionKeyboard = false;
    /**
     * Drives the list popup in updateClipboardView; that popup's dismiss listener and its error
     * path set it back to false.
     */
    private boolean isClipboardVisible = false;
    private boolean isEmojiShowed = false;
    private boolean isNumbersShowed = false;
    /**
     * Read only in onCreate, so a change made later in settings takes effect after the service is
     * created again.
     */
    private boolean isPredictiveEnabled = true;

    private String lastCopiedText = "";
    /**
     * Anchor and moving end of a selection as absolute offsets into the field; the arrow handlers
     * change only the end, so repeated presses accumulate on the stored value rather than on the
     * field's real selection.
     */
    private int lastSelectionStart = 0;
    private int lastSelectionEnd = 0;

    /**
     * Layout restored when the emoji keyboard closes; set to Arabic by initializeKeyboards and
     * overwritten each time the emoji keyboard opens.
     */
    private Keyboard currentKeyboard;
    private Keyboard keyboardArabic;
    private Keyboard keyboardEnglish;
    private Keyboard keyboardEnglishCaps;
    private Keyboard keyboardSymbols;
    private Keyboard keyboardSelection;
    private Keyboard keyboardEmoji;
    private Keyboard keyboardNumbers;

    /**
     * True between opening and closing the emoji layout; toggleEmojiKeyboard flips it after
     * swapping layouts.
     */
    private boolean isEmojiKeyboardShowing = false;
    private boolean useMicrophone = true;
    private static final int KEYCODE_AI_CORRECT = -300; // زر الذكاء الاصطناعي
    /**
     * Letters and digits typed since the last space, newline, sentence mark, emoji or accepted
     * prediction; its length is how many characters commitPrediction removes before writing a
     * chosen prediction.
     */
    private String currentWord = "";
    /**
     * Last completed word, given to PredictiveTextEngine as context for lookups and as the
     * preceding word when a chosen prediction is learned.
     */
    private String previousWord = "";
    private View predictionsView;
    private PopupWindow predictionsPopup;
    private LinearLayout predictionsLayout;
    /**
     * Limits for the two gradual paste paths, counted separately in the PastePrefs and
     * CharacterPastePrefs preference files; once a count reaches its limit, text from that path is
     * committed in one piece.
     */
    private static final int MAX_PASTE_USES = 5;
    private static final int MAX_CHARACTER_PASTE_USES = 3;

    /**
     * Negative values are custom key codes from the keyboard XML layouts; handleKeyPress matches
     * them, and a code it does not match goes to handleDefaultKeyPress as a character.
     */
    private static final int KEYCODE_ARROW_LEFT = -20;
    private static final int KEYCODE_ARROW_UP = -21;
    private static final int KEYCODE_ARROW_DOWN = -22;
    private static final int KEYCODE_ARROW_RIGHT = -23;
    private static final int KEYCODE_SELECTION = -15;
    private static final int KEYCODE_SPEECH = -200;
    private static final int KEYCODE_BACK_TO_MAIN = -27;
    private static final int KEYCODE_SHIFT = -1;
    private static final int KEYCODE_SWITCH_LANGUAGE = -10;
    private static final int KEYCODE_SYMBOLS = -6;
    private static final int KEYCODE_COPY = -2;
    private static final int KEYCODE_PASTE = -3;
    private static final int KEYCODE_SELECT_ALL = -24;
    private static final int KEYCODE_CLEAR_SELECTION = -25;
    private static final int KEYCODE_COPY_DOCUMENT = -26;
    private static final int KEYCODE_AI_CHAT = -302;

    private static final int KEYCODE_NUMBERS = -7;

    /**
     * Created with the service, so its posts run on the thread that constructed the service;
     * pasteTextGradually schedules its per-character commits here.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        new PlayStoreVerifier(getApplicationContext());

        keyboardUtils = KeyboardUtilities.getInstance(this, this);
        clipboardHistory = new ClipboardHistory(this);

        speechToText = new SpeechToTextOffline(this);

        emojiManager = EmojiManager.getInstance();
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        predictiveEngine = PredictiveTextEngine.getInstance(this);
        isPredictiveEnabled = KeyboardSettings.isPredictiveTextEnabled(this);

        predictiveEngine.learnWord("كلمة", "السابقة");
        predictiveEngine.getPredictions("ك", "السابقة", false);

        aiHandler = new AIHandler(this);

        // Records each non-empty text that reaches the primary clip, including text this keyboard
        // copies itself, so the history also fills from other apps while the service lives; only
        // the first clip item is read and items without text are skipped.
        clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                if (clipboardManager.hasPrimaryClip()) {
                    ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
                    if (item.getText() != null) {
                        String copiedText = item.getText().toString();
                        if (!copiedText.isEmpty()) {
                            clipboardHistory.addClip(copiedText);
                        }
                    }
                }
            }
        });
    }


    @Override
    public View onCreateInputView() {
        // Chosen once per created view: without activation the layout gets no Keyboard and no
        // listener, while onKey checks activation again on every press.
        return !isKeyboardActivated() ?
                createEmptyKeyboardView() :
                createFullKeyboardView();
    }

    /**
     * keyboardView is not assigned on this path, so the key handlers, which all use it, rely on
     * onKey's activation check returning first.
     */
    private View createEmptyKeyboardView() {
        View view = getLayoutInflater().inflate(R.layout.keyboard, null);
        Toast.makeText(getApplicationContext(),
                " لقد انتهت فترتك التجريبية لوحة المفاتيح غير مفعلة",
                Toast.LENGTH_LONG).show();
        return view;
    }

    /**
     * Builds every layout before attaching Arabic, so later switches can assume all Keyboard
     * fields are set.
     */
    private View createFullKeyboardView() {
        View view = getLayoutInflater().inflate(R.layout.keyboard, null);
        keyboardView = view.findViewById(R.id.keyboard);

        initializeKeyboards();

        keyboardView.setKeyboard(keyboardArabic);
        keyboardView.setOnKeyboardActionListener(this);

        return view;
    }

    /**
     * Each layout is parsed from its XML resource once per created input view; only the emoji
     * layout is parsed again, each time toggleEmojiKeyboard opens it.
     */
    private void initializeKeyboards() {
        keyboardArabic = new Keyboard(this, R.xml.qwerty);
        keyboardEnglish = new Keyboard(this, R.xml.english);
        keyboardEnglishCaps = new Keyboard(this, R.xml.englishcaps);
        keyboardSymbols = new Keyboard(this, R.xml.symbols);
        keyboardSelection = new Keyboard(this, R.xml.selection_keyboard);
        keyboardEmoji = new Keyboard(this, R.xml.emoji_keyboard);
        keyboardNumbers = new Keyboard(this, R.xml.numbers);
        currentKeyboard = keyboardArabic;
    }

    /**
     * Reads the KeyboardActivation entry of the delet preference file on each call, so a change
     * there applies from the next key press; a missing entry counts as not activated.
     */
    private boolean isKeyboardActivated() {
        SharedPreferences pre = getApplicationContext()
                .getSharedPreferences("delet", 0);
        return pre.getString("KeyboardActivation", "")
                .equals("12345");
    }

    /**
     * Below Android 6.0 (API 23) there are no runtime permissions, so the permission granted at
     * install is taken as held.
     */
    private boolean checkMicrophonePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (!isKeyboardActivated()) {
            Toast.makeText(getApplicationContext(),
                    " انتهت فترتك التجريبيه لوحة المفاتيح غير مفعلة",
                    Toast.LENGTH_SHORT).show();
            return;
        }


        InputConnection ic = getCurrentInputConnection();
        playSoundEffectOnKeyClicked(primaryCode);

        handleKeyPress(primaryCode, ic);
    }

    /**
     * These six must stay contiguous from -106 to -101, because handleKeyPress sends the whole
     * range to handleEmojiCategorySwitch with one pair of comparisons.
     */
    private static final int KEYCODE_SWITCH_EMOJI_SMILES = -101;
    private static final int KEYCODE_SWITCH_EMOJI_HEARTS = -102;
    private static final int KEYCODE_SWITCH_EMOJI_ANIMALS = -103;
    private static final int KEYCODE_SWITCH_EMOJI_FOOD = -104;
    private static final int KEYCODE_SWITCH_EMOJI_SPORT = -105;
    private static final int KEYCODE_SWITCH_EMOJI_TRAVEL = -106;
    /**
     * Category name passed to EmojiManager.getCategory; starts at the faces category.
     */
    private String currentEmojiCategory = "وجوه";

    /**
     * A code in the range but without a case keeps the current category, and the keys are refilled
     * either way. Example: -104 selects the food category, then updateEmojiKeyboard relabels the
     * emoji layout's keys with that category.
     */
    private void handleEmojiCategorySwitch(int code) {
        switch (code) {
            case KEYCODE_SWITCH_EMOJI_SMILES:
                currentEmojiCategory = "وجوه";
                break;
            case KEYCODE_SWITCH_EMOJI_ANIMALS:
                currentEmojiCategory = "حيوانات";
                break;
            case KEYCODE_SWITCH_EMOJI_FOOD:
                currentEmojiCategory = "طعام";
                break;
            case KEYCODE_SWITCH_EMOJI_SPORT:
                currentEmojiCategory = "رياضة";
                break;
            case KEYCODE_SWITCH_EMOJI_TRAVEL:
                currentEmojiCategory = "سفر";
                break;
            case KEYCODE_SWITCH_EMOJI_HEARTS:
                currentEmojiCategory = "قلوب";
                break;
        }
        updateEmojiKeyboard();
    }


    /**
     * Opens this app's system details screen; FLAG_ACTIVITY_NEW_TASK is required because a service
     * has no activity task to start into.
     */
    private void requestMicrophonePermission() {
        // يمكنك توجيه المستخدم إلى إعدادات التطبيق
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openPermissionActivity() {
        Intent intent = new Intent(this, PermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Drops the key when no field is connected, so the handlers below can use ic without their own
     * check; emoji category codes are caught before the switch.
     */
    private void handleKeyPress(int code, InputConnection ic) {
        if (ic == null) return;

        if (code >= KEYCODE_SWITCH_EMOJI_TRAVEL && code <= KEYCODE_SWITCH_EMOJI_SMILES) {
            handleEmojiCategorySwitch(code);
            return;
        }
        switch (code) {
            case KEYCODE_AI_CHAT:
                // Both AI keys call processSelectedText; the boolean is true for the chat key
                // (-302) and false for the correct key (-300), and that flag is the only
                // difference between the two calls here.
                aiHandler.processSelectedText(ic, code == KEYCODE_AI_CHAT);
                break;

            case KEYCODE_AI_CORRECT:
                // معالجة النص المحدد بالذكاء الاصطناعي للتصحيح
                aiHandler.processSelectedText(
                        ic,
                        code == KEYCODE_AI_CHAT
                );
                break;


            case KEYCODE_EXPAND_TEXT:
                aiHandler.expandText(getCurrentInputConnection());
                break;

            case KEYCODE_SPEECH:
            case KEYCODE_SPEECH_SYSTEM:
                // The key toggles: a press while listening stops recognition whichever variant
                // started it. Without permission a toast is shown and the app's settings page is
                // opened instead.
                if (checkMicrophonePermission()) {
                    if (!speechToText.isListening()) {
                        if (code == KEYCODE_SPEECH_SYSTEM) {
                            speechToText.startListeningSystemAudio(ic);
                        } else {
                            speechToText.startListening(ic);
                        }
                    } else {
                        speechToText.stopListening();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "يرجى منح إذن الميكروفون من إعدادات التطبيق",
                            Toast.LENGTH_LONG).show();
                    requestMicrophonePermission();
                }
                break;

            case KEYCODE_OPEN_SETTINGS:
                launchSettings();
                break;

            case KEYCODE_CLIPBOARD:
                showClipboardPopup();
                break;

            case KEYCODE_EMOJI:
                toggleEmojiKeyboard();
                break;

            case KEYCODE_NUMBERS:
                toggleNumbersKeyboard();
                break;

            case KEYCODE_ARROW_UP:
            case KEYCODE_ARROW_DOWN:
                // Up and down share one handler; the boolean carries the direction.
                moveSelectionVertically(ic, code == KEYCODE_ARROW_UP);
                break;

            case KEYCODE_ARROW_LEFT:
            case KEYCODE_ARROW_RIGHT:
                // Left becomes -1 and right +1, the number of characters the selection end moves.
                moveSelection(ic, code == KEYCODE_ARROW_LEFT ? -1 : 1);
                break;

            case KEYCODE_SELECT_ALL:
                selectAll(ic);
                break;

            case KEYCODE_COPY_DOCUMENT:
                copyEntireDocument(ic);
                break;

            case KEYCODE_SETTINGS:
                launchSettings();
                break;
            case KEYCODE_TOOLS:
                switchToSelectionKeyboard();
                break;
            case KEYCODE_COPY:
                // With selection mode on, the selected text is copied and the mode ends; otherwise
                // up to 100 characters before the cursor are copied.
                if (isSelectionMode) {
                    handleCopyWithSelection(ic);
                } else {
                    handleCopy(ic);
                }
                break;

            case KEYCODE_PASTE:
                handlePaste(ic);
                break;

            case KEYCODE_ENTER:
                // A down and an up event are sent so the field receives a complete Enter key press
                // rather than a typed newline character.
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;

            case KEYCODE_DELETE:
                handleDelete(ic);
                break;

            case KEYCODE_SYMBOLS:
                toggleSymbolsKeyboard();
                break;

            case KEYCODE_SWITCH_LANGUAGE:
                // Ignored while symbols are shown, so leaving symbols always returns to the
                // language that was active.
                if (!isSymbolsShowed) {
                    handleLanguageSwitch();
                }


                break;

            case KEYCODE_SHIFT:
                handleShiftKey();
                break;

            case KEYCODE_CLEAR_SELECTION:
                clearSelection(ic);
                break;

            case KEYCODE_BACK_TO_MAIN:
                clearSelectionAndReturnToMain();
                break;

            case KEYCODE_SELECTION:
                toggleSelectionMode(ic);
                break;

            case KEYCODE_NEXT:
            case KEYCODE_PREVIOUS:
            case KEYCODE_CLEAR:
                handleClipboardControls(code, ic);
                break;

            // Every code with no case above, including plain character codes, is typed or extends
            // the selection depending on selection mode.
            default:
                handleDefaultKeyPress(code, ic);
                break;
        }
    }

    private void launchSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private static final int KEYCODE_TOOLS = -30;
    private static final int KEYCODE_EMOJI = -50;
    private static final int KEYCODE_CLIPBOARD = -40;
    private static final int KEYCODE_SETTINGS = -100;
    private static final int KEYCODE_OPEN_SETTINGS = -112;

    /**
     * Each chip commits its own prediction through commitPrediction; a new view is inflated for
     * each prediction on every update.
     */
    private TextView createPredictionView(String prediction) {
        TextView textView = (TextView) getLayoutInflater().inflate(R.layout.prediction_item, null);
        textView.setText(prediction);
        textView.setOnClickListener(v -> commitPrediction(prediction));
        return textView;
    }

    /**
     * Order matters: currentWord must still hold the typed prefix when deleteCurrentWord runs, so
     * updateVariables comes after writing. Example: typed "hel" and chip "hello" deletes 3
     * characters, then commits "hello" and a space.
     */
    private void commitPrediction(String prediction) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            deleteCurrentWord(ic);
            writePrediction(ic, prediction);
            updateVariables(prediction);
            hidePredictions();
        }
    }

    /**
     * Deletes currentWord.length() characters before the cursor only when at least that many are
     * readable within a 100-character window; otherwise nothing is removed and the prediction
     * lands after the typed text.
     */
    private void deleteCurrentWord(InputConnection ic) {
        CharSequence textBeforeCursor = ic.getTextBeforeCursor(100, 0);
        if (textBeforeCursor != null && textBeforeCursor.length() >= currentWord.length()) {
            ic.deleteSurroundingText(currentWord.length(), 0);
        }
    }

    private void writePrediction(InputConnection ic, String prediction) {
        ic.commitText(prediction, 1);
        ic.commitText(" ", 1);
    }

    /**
     * Learns the chosen word with the word before it as context, then makes it the context for the
     * next word and starts a new empty word.
     */
    private void updateVariables(String prediction) {
        predictiveEngine.learnWord(prediction, previousWord);
        previousWord = prediction;
        currentWord = "";
    }

    private void hidePredictions() {
        if (predictionsPopup != null && predictionsPopup.isShowing()) {
            predictionsPopup.dismiss();
        }
    }

    /**
     * Built on first use and reused afterwards; the popup is not focusable, so the text field
     * keeps input focus, but touchable, so chips receive taps.
     */
    private void initializePredictionsView() {
        if (predictionsView == null) {
            predictionsView = getLayoutInflater().inflate(R.layout.predictions_bar, null);
            predictionsLayout = predictionsView.findViewById(R.id.predictionsLayout);
            predictionsPopup = new PopupWindow(predictionsView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    false);
            predictionsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            predictionsPopup.setTouchable(true);
        }
    }

    /**
     * The counter is incremented and saved before typing starts, so a paste that fails afterwards
     * still uses one run. Example: a stored count of 2 becomes 3 and the toast reports 5 - 3 = 2
     * remaining; at a stored count of 5 the text is committed at once.
     */
    private void pasteTextGradually(String text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;

        SharedPreferences pre = getApplicationContext()
                .getSharedPreferences("PastePrefs", 0);
        int currentCount = pre.getInt("paste_usage_count", 0);

        if (currentCount >= MAX_PASTE_USES) {
            Toast.makeText(getApplicationContext(),
                    "انتهت مرات اللصق التدريجي، سيتم اللصق بشكل عادي",
                    Toast.LENGTH_LONG).show();
            ic.commitText(text, 1);
            return;
        }
        pre.edit().putInt("paste_usage_count", currentCount + 1)
                .apply();

        int remainingTimes = MAX_PASTE_USES - (currentCount + 1);
        Toast.makeText(getApplicationContext(),
                "تم استخدام اللصق التدريجي، متبقي " + remainingTimes + " مرات",
                Toast.LENGTH_SHORT).show();
        try {
            // Runs of blank lines collapse to one newline and outer whitespace is trimmed;
            // split("") then gives one string per UTF-16 char.
            String cleanedText = text.replaceAll("\\n\\s*\\n", "\n").trim();
            final String[] characters = cleanedText.split("");
            // A one-element array lets the anonymous Runnable advance the index, since captured
            // locals must be effectively final.
            int[] index = {0};
            // Commits one element, then reposts itself 15 ms later until every element is typed;
            // 200 characters take roughly 3 seconds. It keeps writing to the connection captured
            // above.
            Runnable typer = new Runnable() {
                @Override
                public void run() {
                    if (index[0] < characters.length) {
                        String character = characters[index[0]];
                        ic.commitText(character, 1);
                        index[0]++;
                        handler.postDelayed(this, 15);
                    }
                }
            };
            handler.post(typer);
        } catch (Exception e) {
            handlePasteError(e);
        }
    }

    private void handlePasteError(Exception e) {
        Log.e(TAG, "PasteError: " + e.getMessage());
        Toast.makeText(getApplicationContext(),
                "خطأ في لصق النص",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The placeholder is added when history is empty; ClipboardActionListener compares against the
     * same literal to ignore taps on it, so the two strings must stay equal.
     */
    private void setupClipboardListView(View clipboardView) {
        ListView listView = clipboardView.findViewById(R.id.clipboardListView);
        ArrayList<String> items = clipboardHistory.getClipboardItems();
        if (items.isEmpty()) {
            items.add("لا توجد نصوص محفوظة");
        }

        ClipboardActionListener actionListener = new ClipboardActionListener();
        ClipboardAdapter adapter = new ClipboardAdapter(this, actionListener);
        actionListener.setAdapter(adapter);
        // Pinned flags are pushed into the adapter for each item before the items themselves are
        // set.
        for (String item : items) {
            adapter.setPinnedStatus(item, clipboardHistory.isPinned(item));
        }

        listView.setAdapter(adapter);
        adapter.updateItems(items);
    }

    // فئة داخلية لمعالجة الأحداث
    class ClipboardActionListener implements ClipboardAdapter.OnItemActionListener {
        /**
         * Adapter and listener refer to each other, so setupClipboardListView sets the adapter
         * after building both; the null checks below cover calls made before that.
         */
        private ClipboardAdapter adapter;

        public void setAdapter(ClipboardAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(String text) {
            // Taps on the placeholder do nothing; a real item is typed gradually and the popup
            // closes.
            if (!text.equals("لا توجد نصوص محفوظة")) {
                pasteTextGradually(text);
                if (clipboardPopup != null) {
                    clipboardPopup.dismiss();
                }
            }
        }

        @Override
        public void onPinClick(String item) {
            try {
                // Items are found by text; each text is kept only once.
                int position = clipboardHistory.getClipboardItems().indexOf(item);
                // -1 means the text is not in the history, and then nothing changes; otherwise
                // pinning toggles by the item's current state and the list is read again after the
                // change.
                if (position != -1) {
                    if (clipboardHistory.isPinned(item)) {
                        clipboardHistory.unpinItem(position);
                    } else {
                        clipboardHistory.pinItem(position);
                    }
                    ArrayList<String> updatedItems = clipboardHistory.getClipboardItems();
                    if (adapter != null) {
                        adapter.updateItems(updatedItems);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "خطأ في تثبيت النص", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onDeleteClick(String item) {
            try {
                // Looks up the position by text, removes that entry, then adds the placeholder
                // back if the list became empty so the list is never blank.
                int position = clipboardHistory.getClipboardItems().indexOf(item);
                if (position != -1) {
                    clipboardHistory.removeItem(position);
                    ArrayList<String> updatedItems = clipboardHistory.getClipboardItems();
                    if (updatedItems.isEmpty()) {
                        updatedItems.add("لا توجد نصوص محفوظة");
                    }
                    if (adapter != null) {
                        adapter.updateItems(updatedItems);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "خطأ في حذف النص", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a new view and popup on every call; an exception during inflation, list setup or
     * display shows a toast instead of reaching onKey.
     */
    private void showClipboardPopup() {
        try {
            View clipboardView = inflateClipboardView();
            setupClipboardListView(clipboardView);
            setupCloseButton(clipboardView);
            showClipboardPopupWindow(clipboardView);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "خطأ في عرض الحافظة",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private View inflateClipboardView() {
        return getLayoutInflater().inflate(R.layout.clipboard_popup, null);
    }

    private void setupCloseButton(View clipboardView) {
        TextView btnClose = clipboardView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clipboardPopup != null) {
                    clipboardPopup.dismiss();
                }
            }
        });
    }

    /**
     * Created focusable and then set not focusable; with a background set, touches outside dismiss
     * it. Gravity.BOTTOM with y equal to the keyboard height places its bottom edge that many
     * pixels above the bottom of the window.
     */
    private void showClipboardPopupWindow(View clipboardView) {
        clipboardPopup = new PopupWindow(clipboardView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        clipboardPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        clipboardPopup.setOutsideTouchable(true);
        clipboardPopup.setFocusable(false);
        clipboardPopup.showAtLocation(keyboardView,
                Gravity.BOTTOM,
                0,
                keyboardView.getHeight());
    }


    private static final int KEYCODE_EXPAND_TEXT = -304;

    private static final int KEYCODE_SPEECH_SYSTEM = -110;

    private static final int KEYCODE_ENTER = -4;
    private static final int KEYCODE_DELETE = -5;

    /**
     * Leaving numbers returns to lowercase English or to Arabic according to isEnglish; the caps
     * layout is not restored.
     */
    private void toggleNumbersKeyboard() {
        isNumbersShowed = !isNumbersShowed;
        if (isNumbersShowed) {
            keyboardView.setKeyboard(keyboardNumbers);
        } else {
            keyboardView.setKeyboard(isEnglish ? keyboardEnglish : keyboardArabic); // العودة للوحة الأصلية
        }
        updateUI(); // تحديث الواجهة لإظهار التغيير
    }

    private void updateUI() {
        Toast.makeText(getApplicationContext(), "تم تبديل لوحة المفاتيح", Toast.LENGTH_SHORT).show();
    }

    private void showFeedback(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Collapses the selection to an offset equal to the length of up to 1000 characters before the
     * cursor, then ends selection mode, removes the tint, clears the selection-layout flag and
     * shows the base layout for the current language.
     */
    private void clearSelectionAndReturnToMain() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            CharSequence textBeforeCursor = ic.getTextBeforeCursor(1000, 0);
            int cursorPosition = textBeforeCursor != null ? textBeforeCursor.length() : 0;
            ic.setSelection(cursorPosition, cursorPosition);
        }
        isSelectionMode = false;
        keyboardView.setBackgroundColor(Color.TRANSPARENT);
        isSelectionKeyboard = false;

        keyboardView.setKeyboard(isEnglish ? keyboardEnglish : keyboardArabic);
    }

    private void handleCopyAction(InputConnection ic) {
        if (isSelectionMode) {
            handleCopyWithSelection(ic);
        } else {
            handleCopy(ic);
        }
    }

    /**
     * Unlike clearSelectionAndReturnToMain, this keeps the current layout and the keyboard
     * background as they are.
     */
    private void clearSelection(InputConnection ic) {
        isSelectionMode = false;
        if (ic != null) {
            CharSequence textBeforeCursor = ic.getTextBeforeCursor(1000, 0);
            int cursorPosition = textBeforeCursor != null ? textBeforeCursor.length() : 0;
            ic.setSelection(cursorPosition, cursorPosition);
        }
    }

    private void returnToMainKeyboard() {
        isSelectionKeyboard = false;
        keyboardView.setKeyboard(isEnglish ? keyboardEnglish : keyboardArabic);
    }

    /**
     * Selection mode turns every unmatched key into a selection update, so no character is typed
     * until the mode ends.
     */
    private void handleDefaultKeyPress(int code, InputConnection ic) {
        if (!isSelectionMode) {
            handleCharacter(code, ic);
        } else {
            updateSelection(ic);
        }
    }

    private void checkPermissions() {
        try {
            boolean hasPermission = getApplicationContext().
                    checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;

            if (!hasPermission) {
                Toast.makeText(getApplicationContext(),
                        "يرجى منح إذن الميكروفون من إعدادات التطبيق",
                        Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extends from the stored anchor to the length of up to 1000 characters before the cursor,
     * which is used as the current cursor offset.
     */
    private void updateSelection(InputConnection ic) {
        int textLength = ic.getTextBeforeCursor(1000, 0).length();
        ic.setSelection(lastSelectionStart, textLength);
    }

    private void toggleClipboardView() {
        isClipboardVisible = !isClipboardVisible;
        updateClipboardView();
    }

    private void hideClipboardView() {
        isClipboardVisible = false;
        updateClipboardView();
    }

    /**
     * Acts only after the full keyboard view exists. The emoji layout is parsed afresh on each
     * opening, which discards codes and labels that updateEmojiKeyboard wrote into the previous
     * instance.
     */
    private void toggleEmojiKeyboard() {
        if (keyboardView != null) {
            if (!isEmojiKeyboardShowing) {
                // تخزين اللوحة الحالية قبل التبديل
                currentKeyboard = keyboardView.getKeyboard();
                keyboardEmoji = new Keyboard(this, R.xml.emoji_keyboard);
                keyboardView.setKeyboard(keyboardEmoji);
            } else {
                // العودة للوحة السابقة
                keyboardView.setKeyboard(currentKeyboard);
            }
            isEmojiKeyboardShowing = !isEmojiKeyboardShowing;

            keyboardView.invalidateAllKeys();
        }
    }

    private void updateCurrentKeyboard(Keyboard currentKeyboard) {
        this.currentKeyboard = currentKeyboard;
        if (!isEmojiKeyboardShowing) {
            keyboardView.setKeyboard(this.currentKeyboard);
        }
    }

    // Clipboard Management
    private void updateClipboardView() {
        // Does nothing unless the flag is set; builds a 500-pixel-high list popup whose items are
        // typed through the character paste path, and any dismissal of that popup clears the flag.
        if (isClipboardVisible) {
            try {
                View clipboardView = getLayoutInflater().inflate(R.layout.clipboard_popup, null);
                ArrayList<String> clips = clipboardHistory.getClipboardItems();

                PopupWindow popup = new PopupWindow(
                        clipboardView,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        500,
                        true
                );
                popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                popup.setFocusable(true);

                ListView listView = clipboardView.findViewById(R.id.clipboardListView);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        getApplicationContext(),
                        android.R.layout.simple_list_item_1,
                        clips
                );
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        // clips is the same list handed to the adapter, so the clicked position
                        // maps directly to its text.
                        String selectedText = clips.get(position);
                        InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            pasteTextCharacterByCharacter(ic, selectedText);
                        }
                        popup.dismiss();
                    }
                });

                popup.showAtLocation(keyboardView, Gravity.BOTTOM, 0, keyboardView.getHeight());
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        isClipboardVisible = false;
                    }
                });

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "خطأ في عرض الحافظة",
                        Toast.LENGTH_SHORT).show();
                isClipboardVisible = false;
            }
        }
    }


    private static final int KEYCODE_NEXT = -43;
    private static final int KEYCODE_PREVIOUS = -42;
    private static final int KEYCODE_CLEAR = -41;
    private static final int KEYCODE_CLOSE = -44;

    /**
     * Clipboard history keys: handleKeyPress sends -43, -42 and -41 here.
     */
    private void handleClipboardControls(int code, InputConnection ic) {
        // Next and previous step through ClipboardHistory and type the item it returns, and a null
        // item types nothing; clear empties the history and shows a toast.
        switch (code) {
            case KEYCODE_NEXT:
                String nextItem = clipboardHistory.getNext();
                handlePasteFromHistory(ic, nextItem);
                break;

            case KEYCODE_PREVIOUS:
                String prevItem = clipboardHistory.getPrevious();
                handlePasteFromHistory(ic, prevItem);
                break;

            case KEYCODE_CLEAR:
                clipboardHistory.clearHistory();
                Toast.makeText(getApplicationContext(), "تم مسح الحافظة", Toast.LENGTH_SHORT).show();
                break;

            case KEYCODE_CLOSE:
                hideClipboardView();
                break;

            case KEYCODE_CLIPBOARD:
                toggleClipboardView();
                break;
        }
    }

    /**
     * Setting the primary clip also fires the listener from onCreate, which passes the same text
     * to addClip again. Selection mode and the tint end even when nothing was selected.
     */
    private void handleCopyWithSelection(InputConnection ic) {
        CharSequence selectedText = ic.getSelectedText(0);
        if (selectedText != null && selectedText.length() > 0) {
            lastCopiedText = selectedText.toString();
            clipboardHistory.addClip(lastCopiedText);

            ClipData clip = ClipData.newPlainText("label", lastCopiedText);
            clipboardManager.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), "تم النسخ", Toast.LENGTH_SHORT).show();
        }

        // إلغاء وضع التحديد بعد النسخ
        isSelectionMode = false;
        keyboardView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Without a selection the copy takes up to 100 characters right before the cursor. Example:
     * with the cursor after "see you soon" all 12 characters are copied.
     */
    private void handleCopy(InputConnection ic) {
        CharSequence textBeforeCursor = ic.getTextBeforeCursor(100, 0);
        if (textBeforeCursor != null && textBeforeCursor.length() > 0) {
            lastCopiedText = textBeforeCursor.toString();
            clipboardHistory.addClip(lastCopiedText);

            ClipData clip = ClipData.newPlainText("label", lastCopiedText);
            clipboardManager.setPrimaryClip(clip);

            Toast.makeText(getApplicationContext(), "تم النسخ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first clip item is read; a clip with no text or empty text pastes nothing.
     */
    private void handlePaste(InputConnection ic) {
        if (clipboardManager.hasPrimaryClip()) {
            CharSequence clipData = clipboardManager.getPrimaryClip()
                    .getItemAt(0)
                    .getText();
            String clipText = clipData != null ? clipData.toString() : null;
            if (clipText != null && !clipText.isEmpty()) {
                pasteTextCharacterByCharacter(ic, clipText);
            }
        }
    }

    private void handlePasteFromHistory(InputConnection ic, String clipText) {
        if (clipText != null) {
            pasteTextCharacterByCharacter(ic, clipText);
        }
    }

    /**
     * Returns silently when not activated, with no field or no text. After
     * MAX_CHARACTER_PASTE_USES runs the text is committed at once; otherwise each character waits
     * a delay picked at random from 3, 5, 6 or 8 ms, so 100 characters take about 0.3 to 0.8
     * seconds.
     */
    private void pasteTextCharacterByCharacter(InputConnection inputConnection, String textToPaste) {
        if (!isKeyboardActivated() || inputConnection == null || textToPaste == null) {
            return;
        }
        // التحقق من عدد مرات الاستخدام
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("CharacterPastePrefs", 0);
        int usageCount = prefs.getInt("character_paste_count", 0);

        if (usageCount >= MAX_CHARACTER_PASTE_USES) {
            inputConnection.commitText(textToPaste, 1);
            return;
        }

        // زيادة العداد
        prefs.edit().putInt("character_paste_count", usageCount + 1).apply();

        // A new Handler per paste binds to the calling thread's looper, and the Runnable keeps its
        // own index, so overlapping pastes advance independently.
        Handler handler = new Handler();
        Random random = new Random();
        int[] delays = {5, 8, 3, 6}; // التأخيرات بالميلي ثانية

        Runnable runnable = new Runnable() {
            private int index = 0;

            @Override
            public void run() {
                if (index < textToPaste.length()) {
                    String character = String.valueOf(textToPaste.charAt(index));
                    inputConnection.commitText(character, 1);
                    index++;

                    int nextDelay = delays[random.nextInt(delays.length)];
                    handler.postDelayed(this, nextDelay);
                }
            }
        };

        handler.post(runnable);
    }

    /**
     * Entering stores the cursor offset as anchor and tints the keyboard blue at alpha 34 of 255.
     * Leaving reads the new offset and selects between the two in ascending order. Example: anchor
     * 12 and cursor later at 4 select 4 to 12; equal offsets select nothing.
     */
    private void toggleSelectionMode(InputConnection ic) {
        isSelectionMode = !isSelectionMode;
        if (isSelectionMode) {
            // بدء التحديد من موقع المؤشر الحالي
            lastSelectionStart = ic.getTextBeforeCursor(1000, 0).length();
            lastSelectionEnd = lastSelectionStart;
            keyboardView.setBackgroundColor(Color.argb(34, 0, 0, 255));
            Toast.makeText(getApplicationContext(), "وضع التحديد نشط", Toast.LENGTH_SHORT).show();
        } else {
            // حفظ موقع نهاية التحديد
            lastSelectionEnd = ic.getTextBeforeCursor(1000, 0).length();
            // تطبيق التحديد في حقل النص
            if (lastSelectionStart != lastSelectionEnd) {
                ic.setSelection(Math.min(lastSelectionStart, lastSelectionEnd),
                        Math.max(lastSelectionStart, lastSelectionEnd));
            }
            keyboardView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Starts a selection at the cursor on first use, then moves only the stored end by one per
     * press. Example: cursor at 10 and two right presses select 10 to 12; one left press from a
     * fresh start passes 10 and 9, anchor after end.
     */
    private void moveSelection(InputConnection ic, int direction) {
        if (ic != null) {
            CharSequence textBeforeCursor = ic.getTextBeforeCursor(1000, 0);
            int currentCursorPos = textBeforeCursor != null ? textBeforeCursor.length() : 0;

            if (!isSelectionMode) {
                // بداية تحديد جديدة
                lastSelectionStart = currentCursorPos;
                lastSelectionEnd = currentCursorPos;
                isSelectionMode = true;
            }

            // تحديث نقطة النهاية
            lastSelectionEnd += direction;

            // تطبيق التحديد
            ic.setSelection(lastSelectionStart, lastSelectionEnd);
        }
    }

    private void moveSelectionVertically(InputConnection ic, boolean isUp) {
        if (ic != null) {
            // Each vertical press moves the end by 40 characters regardless of line lengths in the
            // field. Example: a fresh start at 100 and one up press select from 100 back to 60.
            int verticalMovement = isUp ? -40 : 40;

            if (!isSelectionMode) {
                // بداية تحديد جديدة
                CharSequence textBeforeCursor = ic.getTextBeforeCursor(1000, 0);
                lastSelectionStart = textBeforeCursor != null ? textBeforeCursor.length() : 0;
                lastSelectionEnd = lastSelectionStart;
                isSelectionMode = true;
            }

            // This adds to the stored end, as moveSelection does.
            lastSelectionEnd += verticalMovement;
            ic.setSelection(lastSelectionStart, lastSelectionEnd);
        }
    }

    /**
     * Leaving symbols returns to the base layout of the current language, without caps.
     */
    private void toggleSymbolsKeyboard() {
        isSymbolsShowed = !isSymbolsShowed;
        if (isSymbolsShowed) {
            keyboardView.setKeyboard(keyboardSymbols);
        } else {
            keyboardView.setKeyboard(isEnglish ? keyboardEnglish : keyboardArabic);
        }
    }

    /**
     * Going to Arabic clears isCaps, so the next switch to English shows the lowercase layout;
     * invalidateAllKeys redraws the key labels after the swap.
     */
    private void handleLanguageSwitch() {
        isEnglish = !isEnglish;
        if (isEnglish) {
            keyboardView.setKeyboard(isCaps ? keyboardEnglishCaps : keyboardEnglish);
        } else {
            keyboardView.setKeyboard(keyboardArabic);
            isCaps = false;
        }
        keyboardView.invalidateAllKeys();
    }

    /**
     * Shift acts only in English; in Arabic the key changes nothing.
     */
    private void handleShiftKey() {
        if (isEnglish) {
            isCaps = !isCaps;
            keyboardView.setKeyboard(isCaps ? keyboardEnglishCaps : keyboardEnglish);
            keyboardView.invalidateAllKeys();
        }
    }

    /**
     * Sets only the layout and its flag; selection mode itself is started by keys on that layout.
     */
    private void switchToSelectionKeyboard() {
        isSelectionKeyboard = true;
        keyboardView.setKeyboard(keyboardSelection);
    }

    /**
     * With a selection, committing empty text replaces it; otherwise one character before the
     * cursor is deleted, and at the start of the field nothing happens.
     */
    private void handleDelete(InputConnection ic) {
        if (ic != null) {
            CharSequence selectedText = ic.getSelectedText(0);
            if (selectedText != null && selectedText.length() > 0) {
                // حذف النص التام المحدد
                ic.commitText("", 1);
            } else {
                // حذف حرف واحد فقط عند عدم وجود تحديد
                CharSequence textBeforeCursor = ic.getTextBeforeCursor(1, 0);
                if (textBeforeCursor != null && textBeforeCursor.length() > 0) {
                    // حذف حرف واحد فقط
                    ic.deleteSurroundingText(1, 0);
                }
            }
        }
    }

    /**
     * Code points from 0x1F000 up and from 0x2600 to 0x27BF count as emoji: Character.toChars
     * commits the full code point with a space after, and the current word is closed. Other codes
     * are cast to one char.
     */
    private void handleCharacter(int code, InputConnection ic) {
        if (ic == null) return;

        if (code >= 0x1F000 || (code >= 0x2600 && code <= 0x27BF)) {
            ic.commitText(new String(Character.toChars(code)), 1);
            ic.commitText(" ", 1);
            if (!currentWord.isEmpty()) {
                previousWord = currentWord;
                predictiveEngine.learnWord(previousWord, "");
                currentWord = "";
            }
            if (predictionsPopup != null && predictionsPopup.isShowing()) {
                predictionsPopup.dismiss();
            }
            return;
        }

        char character = (char) code;
        // Caps affect only letters typed while English is active.
        if (isEnglish && Character.isLetter(character) && isCaps) {
            character = Character.toUpperCase(character);
        }
        ic.commitText(String.valueOf(character), 1);

        // Letters and digits grow currentWord and refresh predictions; space or newline ends the
        // word; sentence marks end it and add a space. Example: typing "ok" then "?" commits "ok?
        // " and learns "ok". Other characters leave currentWord as it is.
        if (Character.isLetterOrDigit(character)) {
            currentWord += character;
            if (isPredictiveEnabled) {
                updatePredictions();
            }
        } else if (character == ' ' || character == '\n') {
            if (!currentWord.isEmpty()) {
                previousWord = currentWord;
                // Words ended by typing are learned with an empty context, while a word taken from
                // a prediction chip is learned with previousWord as context.
                predictiveEngine.learnWord(previousWord, "");
                currentWord = "";
            }
            if (predictionsPopup != null && predictionsPopup.isShowing()) {
                predictionsPopup.dismiss();
            }
        } else if (character == '.' || character == '!' || character == '?' ||
                character == '،' || character == '؟') {
            if (!currentWord.isEmpty()) {
                previousWord = currentWord;
                predictiveEngine.learnWord(previousWord, "");
                currentWord = "";
            }
            ic.commitText(" ", 1);
            if (predictionsPopup != null && predictionsPopup.isShowing()) {
                predictionsPopup.dismiss();
            }
        }
    }

    // تحديث لوحة الإيموجي حسب الفئة الحالية
    private void updateEmojiKeyboard() {
        // Walks the emoji layout's keys in order and rewrites each key with a non-negative code to
        // the next emoji of the category, leaving control keys with negative codes alone. Example:
        // 3 emojis and 5 such keys replace the first 3 and leave 2 unchanged. Errors are only
        // printed.
        try {
            ArrayList<Integer> emojis = emojiManager.getCategory(currentEmojiCategory);
            List<Keyboard.Key> keys = keyboardEmoji.getKeys();
            int emojiIndex = 0;

            for (Keyboard.Key key : keys) {
                if (key.codes[0] >= 0 && emojiIndex < emojis.size()) {
                    int emojiCode = emojis.get(emojiIndex);
                    key.codes[0] = emojiCode;
                    key.label = new String(Character.toChars(emojiCode));
                    emojiIndex++;
                }
            }
            keyboardView.invalidateAllKeys();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    // تحديث الاقتراحات
    private void updatePredictions() {
        // Hides the popup when prediction is off, the word is empty or the engine returns nothing,
        // so the bar does not keep suggestions for an earlier word.
        if (isPredictiveEnabled && !currentWord.isEmpty()) {
            ArrayList<String> predictions = predictiveEngine.getPredictions(
                    currentWord, previousWord, isEnglish);

            if (!predictions.isEmpty()) {
                showPredictions(predictions);
            } else {
                if (predictionsPopup != null && predictionsPopup.isShowing()) {
                    predictionsPopup.dismiss();
                }
            }
        } else {
            if (predictionsPopup != null && predictionsPopup.isShowing()) {
                predictionsPopup.dismiss();
            }
        }
    }


    /**
     * Rebuilds the chips on every call. If the popup is already showing, update(0, 0, -1, -1)
     * applies the top-left position and keeps the current size; otherwise it is shown at
     * Gravity.TOP of the window holding keyboardView.
     */
    private void showPredictions(ArrayList<String> predictions) {
        if (!isPredictiveEnabled || predictions.isEmpty()) {
            if (predictionsPopup != null && predictionsPopup.isShowing()) {
                predictionsPopup.dismiss();
            }
            return;
        }

        initializePredictionsView();
        predictionsLayout.removeAllViews();

        for (String prediction : predictions) {
            TextView predictionView = createPredictionView(prediction);
            predictionsLayout.addView(predictionView);
        }

        if (!predictionsPopup.isShowing()) {
            predictionsPopup.showAtLocation(
                    keyboardView,
                    Gravity.TOP,
                    0,
                    0
            );
        } else {
            predictionsPopup.update(0, 0, -1, -1);
        }
    }


    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // Each new field, or a restart of the same one, begins with no word and no context, so
        // predictions do not carry over between fields.
        super.onStartInput(attribute, restarting);
        currentWord = "";
        previousWord = "";
        if (predictionsPopup != null && predictionsPopup.isShowing()) {
            predictionsPopup.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the resources held by SpeechToTextOffline when the service ends.
        super.onDestroy();
        if (speechToText != null) {
            speechToText.destroy();
        }
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        currentWord = "";
        previousWord = "";
        if (predictionsPopup != null && predictionsPopup.isShowing()) {
            predictionsPopup.dismiss();
        }
    }

    /**
     * Required by OnKeyboardActionListener; presses, releases, key text and swipes are ignored
     * here, so keys act only through onKey.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }


    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    /**
     * Each side is read up to 100000 characters. Example: 12 characters before, 3 selected and 8
     * after give setSelection(0, 23). Selection mode is turned on, so later unmatched keys extend
     * the selection instead of typing.
     */
    private void selectAll(InputConnection ic) {
        if (ic != null) {
            CharSequence beforeCursor = ic.getTextBeforeCursor(100000, 0);
            CharSequence afterCursor = ic.getTextAfterCursor(100000, 0);

            // A selection already there lies between the two and counts too.
            CharSequence selected = ic.getSelectedText(0);

            int beforeLength = beforeCursor != null ? beforeCursor.length() : 0;
            int afterLength = afterCursor != null ? afterCursor.length() : 0;
            int selectedLength = selected != null ? selected.length() : 0;

            // تحديد كل النص من بداية الملف إلى نهايته
            ic.setSelection(0, beforeLength + selectedLength + afterLength);
            isSelectionMode = true;
        }
    }

    /**
     * Reads the selection right after setting it and puts it on the system clipboard, where the
     * listener from onCreate adds it to history; selection mode stays on afterwards.
     */
    private void copyEntireDocument(InputConnection ic) {
        if (ic != null) {

            selectAll(ic);


            CharSequence selectedText = ic.getSelectedText(0);
            if (selectedText != null) {
                lastCopiedText = selectedText.toString();


                ClipData clip = ClipData.newPlainText("document", lastCopiedText);
                clipboardManager.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(), "تم نسخ المستند", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only delete, newline (10) and space (32) get their own sounds; the Enter key's -4 code and
     * every other code play the standard click.
     */
    private void playSoundEffectOnKeyClicked(int keyCode) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

        switch (keyCode) {
            case KEYCODE_DELETE:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                break;
            case KEYCODE_NEWLINE:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
                break;
            case KEYCODE_SPACE:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                break;
            default:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
                break;
        }
    }

    /**
     * Character codes of the newline and space characters, matched only in
     * playSoundEffectOnKeyClicked.
     */
    private static final int KEYCODE_NEWLINE = 10;
    private static final int KEYCODE_SPACE = 32;


}
