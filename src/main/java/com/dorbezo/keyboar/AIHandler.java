/*
 * Runs the selected text from a keyboard input connection through a remote chat-style endpoint,
 * limited to a few free uses per device, and types the reply back into the editor.
 * processSelectedText and expandText first call checkUsageLimit, which reads a count stored in
 * Firebase under a hashed device key and a count kept in local preferences, takes the larger one,
 * and either denies the request or raises and saves both counts. On approval they build an Arabic
 * prompt around the selection and pass it to processAIRequest. That method fetches the reply on a
 * worker thread with getAIResponse and then parses it on the handler's thread, where typeResponse
 * commits it one character at a time.
 */
package com.dorbezo.keyboar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIHandler {
    private static final String TAG = "AIHandler";
    /**
     * Tried first, unless the "ai.primary.url" system property overrides it; BACKUP_URL is tried
     * only if this one fails or returns a non-200 status.
     */
    private static final String PRIMARY_URL = "https://api.sample-backend.example/prod/api.live";
    private static final String BACKUP_URL = "https://api.paxsenix.biz.id/ai/deepseek";
    /**
     * Milliseconds between typed characters, so a 200-character reply takes about five seconds to
     * appear.
     */
    private static final int TYPING_DELAY = 25;
    /**
     * With a stored count of 4, one more use is allowed and leaves 0 remaining; a count of 5 or
     * more is denied without writing anything.
     */
    private static final int MAX_FREE_USES = 5;

    private final Context context;
    private final Handler handler;
    /**
     * Per-device records live under "usage_tracking", keyed by the value of getDeviceHash.
     */
    private final DatabaseReference usageDatabase;
    /**
     * Holds "usage_count"; since checkUsageLimit uses the larger of this and the remote count,
     * lowering only one of them does not lower the effective count.
     */
    private final SharedPreferences localPrefs;

    public AIHandler(Context context) {
        this.context = context;
        // A Handler built with no looper argument binds to the thread that runs this constructor,
        // so the posted parsing and typing steps run on that thread and it must have a looper.
        this.handler = new Handler();
        this.usageDatabase = FirebaseDatabase.getInstance().getReference("usage_tracking");
        this.localPrefs = context.getSharedPreferences("AIHandler", Context.MODE_PRIVATE);
    }

    private String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), 
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The key joins ANDROID_ID, brand, model and manufacturer, hashes the result with SHA-256 and
     * renders it as 64 lowercase hex characters; if hashing fails, the raw ANDROID_ID is returned,
     * so the same device would then use a different database key.
     */
    private String getDeviceHash() {
        try {
            String rawId = getDeviceId() + Build.BRAND + Build.MODEL + Build.MANUFACTURER;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes() with no argument uses the platform default charset.
            byte[] hashBytes = digest.digest(rawId.getBytes());
            StringBuilder hexString = new StringBuilder();
            
            for (byte b : hashBytes) {
                // Masking with 0xff stops negative bytes from sign-extending, so -1 gives "ff" and
                // not "ffffffff"; a byte of 0x0a gives "a", which the next line pads to "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error generating device hash", e);
            return getDeviceId();
        }
    }

    /**
     * Reads the device's record once and reports through the callback whether this use may go
     * ahead; an allowed use is counted here, before the caller has looked at the selection.
     */
    private void checkUsageLimit(UsageCallback callback) {
        String deviceHash = getDeviceHash();
        
        usageDatabase.child(deviceHash).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    int localCount = localPrefs.getInt("usage_count", 0);
                    // A missing record counts as 0, and a record without an integer "count" child
                    // yields null, which the next line also treats as 0.
                    Integer firebaseValue = dataSnapshot.exists() ? 
                        dataSnapshot.child("count").getValue(Integer.class) : Integer.valueOf(0);
                    int firebaseCount = firebaseValue == null ? 0 : firebaseValue;
                    // For example, a local count of 3 and a remote count of 1 give 3, so this use
                    // becomes the fourth.
                    int currentCount = Math.max(localCount, firebaseCount);
                    
                    if (currentCount >= MAX_FREE_USES) {
                        callback.onResult(false);
                    } else {
                        // For example, a current count of 2 becomes 3, both stores are set to 3,
                        // and the toast reports 2 uses left.
                        currentCount++;
                        updateCounts(deviceHash, currentCount);
                        
                        int remaining = MAX_FREE_USES - currentCount;
                        showToast("متبقي " + remaining + " مرات مجانية");
                        
                        callback.onResult(true);
                    }
                    
                } catch (Exception e) {
                    // Any failure while reading or saving the counts denies the use.
                    Log.e(TAG, "Error checking usage limit", e);
                    callback.onResult(false);
                }
            }
            
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Database error", databaseError.toException());
                // A database read error also denies the use.
                callback.onResult(false);
            }
        });
    }

    /**
     * The local count is written first through apply(). The remote record then stores the count, a
     * timestamp, the model and the Android release, serialized as a JSON string by setValue.
     */
    private void updateCounts(String deviceHash, int count) {
        localPrefs.edit().putInt("usage_count", count).apply();
        
        DatabaseReference deviceRef = usageDatabase.child(deviceHash);
        JSONObject usageData = new JSONObject();
        
        try {
            usageData.put("count", count);
            usageData.put("last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date()));
            usageData.put("device_model", Build.MODEL);
            usageData.put("android_version", Build.VERSION.RELEASE);
            
            deviceRef.setValue(usageData.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error updating usage counts", e);
        }
    }

    /**
     * A null connection does nothing and shows no message. isQuestion selects an answer prompt
     * when true and a spelling, grammar and punctuation correction prompt when false, with the
     * selection appended after the instruction.
     */
    public void processSelectedText(InputConnection ic, boolean isQuestion) {
        if (ic != null) {
            checkUsageLimit(new UsageCallback() {
                @Override
                public void onResult(boolean allowed) {
                    if (!allowed) {
                        showToast("لقد تجاوزت الحد المسموح به من الاستخدامات المجانية");
                        return;
                    }

                    // Flag 0 asks for the selected text as plain characters, without styling
                    // spans.
                    CharSequence selectedText = ic.getSelectedText(0);
                    if (selectedText == null || selectedText.length() == 0) {
                        showToast("الرجاء تحديد نص أولاً");
                        return;
                    }

                    String prompt;
                    if (isQuestion) {
                        prompt = "اجب عن السؤال التالي بدقة، مع تقديم تفاصيل واضحة ودقيقة: " + selectedText;
                    } else {
                        prompt = "صحح الأخطاء الإملائية والنحوية في النص التالي وأضف علامات الترقيم المناسبة، " +
                                "دون إضافة أي كلام آخر أو أسطر فارغة: " + selectedText;
                    }
                    processAIRequest(ic, prompt);
                }
            });
        }
    }

    /**
     * Follows the same steps as processSelectedText, but with a single prompt that asks for the
     * selection to be expanded.
     */
    public void expandText(InputConnection ic) {
        if (ic != null) {
            checkUsageLimit(new UsageCallback() {
                @Override
                public void onResult(boolean allowed) {
                    if (!allowed) {
                        showToast("لقد تجاوزت الحد المسموح به من الاستخدامات المجانية");
                        return;
                    }

                    CharSequence selectedText = ic.getSelectedText(0);
                    if (selectedText == null || selectedText.length() == 0) {
                        showToast("الرجاء تحديد نص أولاً");
                        return;
                    }

                    String prompt = "وسّع النص التالي بشكل أدق، مع الحفاظ على دقة المعنى ووضوحه، " +
                            "دون إضافة أي معلومات غير ضرورية أو أسطر فارغة: " + selectedText;
                    processAIRequest(ic, prompt);
                }
            });
        }
    }

    /**
     * The network call runs on a new thread so the caller is not blocked. The reply must be JSON
     * containing "choices"[0]."message"."content"; any other shape ends in the error toast.
     */
    private void processAIRequest(final InputConnection ic, final String prompt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = getAIResponse(prompt);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                JSONArray choices = jsonResponse.getJSONArray("choices");
                                if (choices.length() > 0) {
                                    String text = choices.getJSONObject(0)
                                            .getJSONObject("message")
                                            .getString("content");
                                    
                                    // Runs of blank or whitespace-only lines collapse to one
                                    // newline, so "a\n\n  \nb" becomes "a\nb"; trim then removes
                                    // leading and trailing space.
                                    text = text.replaceAll("\\n\\s*\\n", "\n").trim();
                                    
                                    // Committing the empty string removes the selected text, then
                                    // the reply is typed in its place.
                                    ic.commitText("", 1);
                                    typeResponse(ic, text);
                                } else {
                                    // A reply with an empty "choices" array leaves the selection
                                    // untouched.
                                    showToast("لم يتم العثور على أي نتائج");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error processing AI response", e);
                                showToast("حدث خطأ في معالجة الرد");
                            }
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "Error during AI request", e);
                            // Connection failures reach the user as a toast carrying the exception
                            // message, posted to the handler's thread.
                            showToast("خطأ في الاتصال: " + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the same JSON body of n, prompt, temperature and top_p to each URL. It returns the
     * first body that arrives with status 200; if every URL fails or returns another status, it
     * throws.
     */
    private String getAIResponse(String prompt) throws Exception {
        // The system property "ai.primary.url" points the primary endpoint elsewhere.
        String[] urls = {System.getProperty("ai.primary.url", PRIMARY_URL), BACKUP_URL};
        
        // Try each endpoint in turn; a non-200 response moves on to the next one
        for (String url : urls) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                JSONObject requestBody = new JSONObject();
                requestBody.put("n", 1);
                requestBody.put("prompt", prompt);
                requestBody.put("temperature", 0.2);
                requestBody.put("top_p", 0.2);

                try (OutputStream os = urlConnection.getOutputStream()) {
                    // UTF-8 is given explicitly so the Arabic prompt is encoded the same way on
                    // every device.
                    byte[] input = requestBody.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder responseStrBuilder = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"))) {
                        String responseLine;
                        while ((responseLine = br.readLine()) != null) {
                            // Each line is trimmed and joined with no separator, so line breaks in
                            // the body are dropped; a JSON body still parses, but line breaks
                            // inside string values would already have been escaped.
                            responseStrBuilder.append(responseLine.trim());
                        }
                    }
                    return responseStrBuilder.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to connect to " + url, e);
            }
        }
        
        throw new Exception("Failed to get response from both primary and backup URLs");
    }

    /**
     * The index sits in a one-element array so the anonymous Runnable can advance it. Each run
     * commits one character and schedules itself again, and it stops once the index reaches the
     * length; "abc" therefore commits three times, about 25 ms apart.
     */
    private void typeResponse(final InputConnection ic, final String response) {
        final int[] index = {0};
        // Commits the response one character at a time to simulate typing
        Runnable typeRunnable = new Runnable() {
            @Override
            public void run() {
                if (index[0] < response.length()) {
                    ic.commitText(String.valueOf(response.charAt(index[0])), 1);
                    index[0]++;
                    handler.postDelayed(this, TYPING_DELAY);
                }
            }
        };
        handler.post(typeRunnable);
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Carries the allow-or-deny result of checkUsageLimit back to the action that asked for it.
     */
    private interface UsageCallback {
        void onResult(boolean allowed);
    }
}
