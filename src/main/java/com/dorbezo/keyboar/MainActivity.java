/*
 * Runs the keyboard app's start screen. It shows a terms dialog, takes an activation code, and
 * links to the system keyboard settings and keyboard picker. It also tracks free uses per device
 * in a Firebase Realtime Database. onCreate binds the views and listeners, then pushes a
 * device-and-time entry and shows the dialog. Entering the matching code stores it under
 * KeyboardActivation in the "delet" preferences and checks the device's counter under
 * usage_tracking. Once the counter reaches the limit, the key is removed and control moves to
 * Main2Activity.
 */
package com.dorbezo.keyboar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

	/**
	 * Free activations allowed per device. With 2, reads of 0 and 1 are let through and raise the
	 * counter to 1 and 2; a read of 2 or more blocks.
	 */
	private static final int MAX_FREE_USES = 2;
	private SharedPreferences generalPrefs;

	/**
	 * Returns the Settings.Secure ANDROID_ID, used as the child key under usage_tracking so each
	 * device keeps its own counter.
	 */
	private String getDeviceId_2() {
	    return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Reads the device's count once and, below the limit, writes count + 1. The read and the write
	 * are separate calls, so the write is based on the value seen at read time. Everything after
	 * the read runs in the asynchronous callback, after the caller has returned.
	 */
	private void checkAndUpdateUsage() {
		String deviceId = getDeviceId_2();
		
		usageDatabase = _firebase.getReference("usage_tracking").child(deviceId);
		usageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					Integer currentCount = 0;
					
					if (snapshot.exists()) {
						
						// A missing "count" child gives null here, which the next check turns into
						// 0 before unboxing.
						currentCount = snapshot.child("count").getValue(Integer.class);
					}

					
					if (currentCount == null) {
						currentCount = 0;
					}

				
					// Limit reached: the stored activation is dropped with a synchronous commit
					// before Main2Activity starts, and finish() keeps Back from returning here.
					if (currentCount >= MAX_FREE_USES) {
						
						delet.edit().remove("KeyboardActivation").commit();
						navIntent.setClass(getApplicationContext(), Main2Activity.class);
						startActivity(navIntent);
						finish();
					} else {
						
						// The write is not awaited; the toast appears at once. Example: a read of
						// 1 writes 2 and shows 2 - 2 = 0 uses left.
						usageDatabase.child("count").setValue(currentCount + 1);
						int remaining = MAX_FREE_USES - (currentCount + 1);
						Toast.makeText(getApplicationContext(), 
							"متبقي " + remaining + " مرات مجانية", 
							Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onCancelled(DatabaseError error) {
					
					// A failed read only logs; the counter is unchanged and the user sees no
					// message.
					Log.e("UsageTracker", "Error checking usage", error.toException());
				}
			});
	}
	
	/**
	 * Set in onCreate and set again on every usage check, both to the same per-device path.
	 */
	private DatabaseReference usageDatabase;
	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear12;
	private SharedPreferences sp;
	private TextView textview10;
	private TextView textview7;
	private EditText edittext_activation_code;
	/**
	 * Preferences holding the KeyboardActivation string, written on a matching code and removed on
	 * logout or when uses run out.
	 */
	private SharedPreferences delet;
	private Button button_activate;
	private TextView textview1;
	private TextView textview2;
	private Button button2;
	private TextView textview4;
	private Button button3;
	private ImageView imageview3;
	private TextView textview8;
	private AlertDialog.Builder termsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initialize(savedInstanceState);
		FirebaseApp.initializeApp(this);
		initializeLogic();
		// On API 28 and later, lets the layout extend into the display cutout on the short edges.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		
    String deviceId = getDeviceId_2();
    
   
    usageDatabase = _firebase.getReference("usage_tracking").child(deviceId);
	}

	private void initialize(Bundle savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
		linear2 = findViewById(R.id.linear2);
		linear12 = findViewById(R.id.linear12);
		textview10 = findViewById(R.id.textview10);
		textview7 = findViewById(R.id.textview7);
		edittext_activation_code = findViewById(R.id.edittext_activation_code);
		button_activate = findViewById(R.id.button_activate);
		textview1 = findViewById(R.id.textview1);
		textview2 = findViewById(R.id.textview2);
		button2 = findViewById(R.id.button2);
		textview4 = findViewById(R.id.textview4);
		button3 = findViewById(R.id.button3);
		imageview3 = findViewById(R.id.imageview3);
		textview8 = findViewById(R.id.textview8);
		termsDialog = new AlertDialog.Builder(this);
		// Three separate private preference files. "sp" holds the one-time click_performed flag
		// read in the terms dialog.
		generalPrefs = getSharedPreferences("g", Activity.MODE_PRIVATE);
		sp = getSharedPreferences("sp", Activity.MODE_PRIVATE);
		delet = getSharedPreferences("delet", Activity.MODE_PRIVATE);
		
		textview10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Routes this text's tap through the activate button's logic, so both share one
				// code check.
				button_activate.performClick();
			}
		});
		
		button_activate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Exact, case-sensitive match with no trimming, so surrounding spaces make the
				// code fail silently.
				if (edittext_activation_code.getText().toString().equals("12345")) {
					// The usage check is asynchronous, so the commit below lands first. If the
					// callback then finds the limit reached, it removes the key just written.
					checkAndUpdateUsage();
					SketchwareUtil.showMessage(getApplicationContext(), 
							"مرحبا بك في الاستخدام المجاني   ");
					delet.edit().putString("KeyboardActivation", edittext_activation_code.getText().toString()).commit();
				}
			}
		});
		
		textview1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				
			}
		});
		
		textview2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Opens the system screen where input methods are enabled. This must be done
				// before the picker from button2 can list this keyboard.
				_OpenInputMethodSettings();
			}
		});
		
		// Shows the system input method picker so the user can switch to an enabled keyboard.
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				((InputMethodManager)getApplicationContext().getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
			
			}
		});
		
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Clears the stored activation, then opens Main2Activity. This activity is not
				// finished, so Back returns to it.
				delet.edit().remove("KeyboardActivation").commit();
				navIntent.setClass(getApplicationContext(), Main2Activity.class);
						startActivity(navIntent);
					}
				});
		
		imageview3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Builds a wa.me link to a fixed number, with textview8's text URL-encoded as the
				// prefilled message.
				wats.setAction(Intent.ACTION_VIEW);
				wats.setData(Uri.parse("https://wa.me/".concat("+15550100123".concat("/?text=".concat(Uri.encode(textview8.getText().toString()))))));
				startActivity(wats);
			}
		});
		
		// Attaching a ChildEventListener delivers every existing child of "masngr" through
		// onChildAdded, then later changes. Each handler decodes the child into a string-keyed
		// map.
		_masngr_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = snapshot.getKey();
				final HashMap<String, Object> _childValue = snapshot.getValue(_ind);
				
			}
			
			@Override
			public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = snapshot.getKey();
				final HashMap<String, Object> _childValue = snapshot.getValue(_ind);
				
			}
			
			@Override
			public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
				
			}
			
			@Override
			public void onChildRemoved(DataSnapshot snapshot) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = snapshot.getKey();
				final HashMap<String, Object> _childValue = snapshot.getValue(_ind);
				
			}
			
			@Override
			public void onCancelled(DatabaseError error) {
				final int _errorCode = error.getCode();
				final String _errorMessage = error.getMessage();
				
			}
		};
		// Attached in initialize, before initializeLogic pushes its entry, so that new entry also
		// reaches onChildAdded.
		masngr.addChildEventListener(_masngr_child_listener);
		
		_sand_child_listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = snapshot.getKey();
				final HashMap<String, Object> _childValue = snapshot.getValue(_ind);
				
			}
			
			@Override
			public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = snapshot.getKey();
				final HashMap<String, Object> _childValue = snapshot.getValue(_ind);
				
			}
			
			@Override
			public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
				
			}
			
			@Override
			public void onChildRemoved(DataSnapshot snapshot) {
				GenericTypeIndicator<HashMap<String, Object>> _ind = new GenericTypeIndicator<HashMap<String, Object>>() {};
				final String _childKey = snapshot.getKey();
				final HashMap<String, Object> _childValue = snapshot.getValue(_ind);
				
			}
			
			@Override
			public void onCancelled(DatabaseError error) {
				final int _errorCode = error.getCode();
				final String _errorMessage = error.getMessage();
				
			}
		};
		// Listens on the "sand" node the same way; no shown code writes to it.
		sand.addChildEventListener(_sand_child_listener);
	}
	
	private void initializeLogic() {
		// Each start of the activity pushes a new child with a generated key under "masngr". It
		// holds the build's display string and the time formatted as two-digit day, month and year
		// with 24-hour hours and minutes.
		map = new HashMap<>();
		map.put("text", Build.DISPLAY);
		// Uses the calendar made when the activity object was built; it is replaced only after the
		// dialog is shown.
		map.put("time", new SimpleDateFormat("dd/MM/yy HH:mm").format(calendar.getTime()));
		masngr.push().updateChildren(map);
		termsDialog.setMessage("**شروط استخدام تطبيق لوحة مفاتيح الشهيد سامي نادر - النسخة المجانية**\n"
+"\n"
+"مرحبًا بك في تطبيق لوحة مفاتيح الشهيد سامي نادر. قبل البدء في استخدام التطبيق، يُرجى قراءة شروط الاستخدام التالية بعناية:\n"
+"\n"
+"1. **قبول الشروط**: باستخدامك لتطبيق لوحة مفاتيح لمسات، فإنك توافق على الالتزام بجميع الشروط والأحكام المنصوص عليها هنا. إذا كنت لا توافق على أي من هذه الشروط، يُرجى عدم استخدام التطبيق.\n"
+"\n"
+"2. **النسخة المجانية**:\n"
+"   - تتيح لك النسخة المجانية من التطبيق استخدام ميزات احترافية محدودة، حيث يمكنك الاستفادة من ميزة الذكاء الاصطناعي لتصحيح النصوص من الأخطاء لعدد خمس مرات. \n"
+"   - كما يمكنك استخدام خاصية اللصق الاحترافي لعدد خمس مرات من الحافظة، بالإضافة إلى ثلاث مرات عند الضغط على زر اللصق. \n"
+"   - بعد استنفاد عدد مرات استخدام الميزات الاحترافية، ستتاح لك إمكانية استخدام الميزات العادية بعد.\n"
+"\n"
+"3. **الاشتراك والدفع**:\n"
+"   - في حال رغبتك في الاستفادة من الميزات الكاملة للتطبيق، يمكنك الاشتراك للحصول على ترخيص كامل. \n"
+"   - سيتم توضيح تفاصيل الدفع وطرق الاشتراك داخل التطبيق.\n"
+"\n"
+"4. **الاستخدام المشروع**:\n"
+"   - يجب على المستخدمين استخدام التطبيق للأغراض المشروعة فقط.\n"
+"   - يُمنع استخدام التطبيق لأي أنشطة غير قانونية أو تضر بالآخرين.\n"
+"\n"
+"5. **الخصوصية**:\n"
+"   - نلتزم بحماية خصوصيتك. لن نقوم بجمع أو مشاركة معلوماتك الشخصية.\n"
+"\n"
+"6. **تعديل الشروط**:\n"
+"   - نحتفظ بالحق في تعديل شروط الاستخدام في أي وقت. سيتم إشعار المستخدمين بأي تغييرات عبر التطبيق.\n"
+"\n"
+"7. **إخلاء المسؤولية**:\n"
+"   - لا نتحمل أي مسؤولية عن أي أضرار ناتجة عن استخدام التطبيق أو عدم القدرة على استخدامه.\n"
+"\n"
+"8. **التواصل**:\n"
+"   - لأي استفسارات أو ملاحظات، يمكنك التواصل معنا عبر القنوات المتاحة داخل التطبيق.\n"
+"\n"
+"باستخدامك لتطبيق لوحة مفاتيح نادر، فإنك تقر بأنك قد قرأت وفهمت ووافقت على هذه الشروط. شكرًا لك على دعمك!");
		// Accepting applies the asset font, hides the activation field, button, text link and
		// logout button, and bolds the setup controls.
		termsDialog.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				textview1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/open_source_projects_font.ttf"), Typeface.NORMAL);
				textview2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/open_source_projects_font.ttf"), Typeface.NORMAL);
				delet.getString("KeyboardActivation", "").equals("");
				edittext_activation_code.setVisibility(View.GONE);
				button_activate.setVisibility(View.GONE);
				textview2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/open_source_projects_font.ttf"), Typeface.BOLD);
				button2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/open_source_projects_font.ttf"), Typeface.BOLD);
				textview10.setVisibility(View.GONE);
				button3.setVisibility(View.GONE);
				// Runs only while click_performed is false and then stores true, so the forced
				// activate tap happens once per install's preference data. It passes the code
				// check only if the hidden field already holds the matching text.
				if (!sp.getBoolean("click_performed", false)) {
					textview10.performClick();
					sp.edit().putBoolean("click_performed", true).apply();
				}
			}
		});
		// Declining closes this activity and every activity below it in the same task.
		termsDialog.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				finishAffinity();
			}
		});
		// Shown on every onCreate, including a recreation after rotation, since nothing records an
		// earlier acceptance.
		termsDialog.create().show();
		calendar = Calendar.getInstance();
		
	}
	
	private HashMap<String, Object> map = new HashMap<>();
	private HashMap<String, Object> pendingData = new HashMap<>();
	private HashMap<String, Object> dataSentKey = new HashMap<>();
	private String ver = "";
	private ArrayList<String> keyList = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> historyList = new ArrayList<>();
	private Intent intent = new Intent();
	private FirebaseDatabase _firebase = FirebaseDatabase.getInstance();
	/**
	 * Node receiving one pushed entry per initializeLogic run, and watched by the masngr listener.
	 */
	private DatabaseReference masngr = _firebase.getReference("masngr");
	private ChildEventListener _masngr_child_listener;
	private Intent wats = new Intent();
	private Intent navIntent = new Intent();
	private Calendar calendar = Calendar.getInstance();
	private DatabaseReference sand = _firebase.getReference("sand");
	private ChildEventListener _sand_child_listener;
	
	/**
	 * Launches the system input method settings screen; called from textview2's tap.
	 */
	public void _OpenInputMethodSettings() {
		{
			Intent i = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
			startActivity(i);
		}
		
	}
	
	
}
