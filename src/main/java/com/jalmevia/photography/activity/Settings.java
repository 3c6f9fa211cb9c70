/*
 * Shows the app's settings screen from one of two preference XML resources and keeps each list
 * preference's summary showing the label of its stored value. The theme is read from shared
 * preferences before the views are built, and it decides whether a title bar or an action bar is
 * put above the preference list. In onResume the stored user accounts are loaded on a worker
 * thread, and the result is handed back to the main thread to fill the default upload account
 * list. Preference changes all go through onPreferenceChange: it updates summaries, links the
 * password checkbox to the hidden albums checkbox, relaunches the app when the theme changes and
 * records the analytics opt-in.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.jalmevia.cryptor.PasswordSaver;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.User;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.util.AnalyticsHelper;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ActionBar;
import com.jalmevia.widget.CommonControl;
import com.jalmevia.widget.PasswordCheckBoxPreference;
import com.jalmevia.widget.TitleBar;

public class Settings extends PreferenceActivity implements OnPreferenceChangeListener {
    
    protected static final String TAG = "Settings";
    
    private static final String ACTIVATE_PASSWORD_KEY = "active_password";
    private static final String SHOW_HIDDEN_ALBUMS_KEY = "show_hidden_albums";
    private static final String SETUP_PASSWORD_KEY = "setup_password";
    
    /**
     * Each key below must match a key in the loaded settings XML, because findPreference returns
     * null for keys that resource does not define, and every use below checks for that null.
     */
    private static final String ACCOUNT_KEY = "upload_default_account_v2";
    private static final String PICASA_SIZE_KEY = "picasa_default_size";
    private static final String FLICKR_SIZE_KEY = "flickr_default_size";
    private static final String ZOOM_METHOD_KEY = "zoom_method";
    private static final String ALBUM_SORT_KEY = "albums_sort";
    private static final String PHOTO_SORT_KEY = "photos_sort";
    private static final String DEFAULT_SCREEN_ORI = "default_screen_orientation";
    private static final String THEME_KEY = "theme";
    private static final String DURATION_KEY = "slideshow_duration";
    private static final String EFFECT_KEY = "slideshow_effect";
    private static final String PLAYBACK_KEY = "slideshow_playback";
    private static final String HELPIMPROVE_KEY = "improve_app";
    private static final String FOLLOW_TWITTER = "follow_twitter";   
    private static final String FACEBOOK_SIZE_KEY = "facebook_default_size";
    private static final String RATE_APP = "rating";
    private static final String TWITTER_SIZE_KEY = "twitter_default_size";
    private static final String FEEDBACK_KEY = "feedback";
    
    /**
     * Identifies the theme chooser's result in onActivityResult.
     */
    private static final int THEME_CHOOSE_REQCODE = 100;
    
    private ListPreference mAccountPref;
    private ListPreference mPicasaSizePref;
    private ListPreference mFlickrSizePref;
    private ListPreference mFacebookSizePref;
    private ListPreference mTwitterSizePref;
    private ListPreference mZoomMethodPref;
    private ListPreference mAlbumSortPref;
    private ListPreference mPhotoSortPref;
    private ListPreference mDefaultScreenPref;
    private ListPreference mThemePref;
    private ListPreference mDurationPref;
    private ListPreference mEffectPref;
    private ListPreference mPlaybackPref;
    private CheckBoxPreference mShowHiddenAlbumsPref;
    private EditTextPreference mPasswordSetupPreference;
    private PasswordCheckBoxPreference mActivePasswordProtectedPref;
    private Preference mHelpImprovePref;
    private Preference mFeedbackPref;
    
    private Preference mResetPassword;
    
    /**
     * Set in onCreate before super.onCreate, then read by setTitleBar to choose between an action
     * bar and a title bar.
     */
    private int mThemeResId;
    
    /**
     * The worker thread loads users away from the main thread; onCreate starts it, onResume posts
     * to it and onDestroy quits it.
     */
    private HandlerThread mWorker;
    private Handler mWorkerHandler;
    
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity, and mInitAccountRunnable posted through it runs there rather than on the
     * worker.
     */
    private Handler mHandler = new Handler() {};
    /**
     * Written on the worker thread and read on the handler's thread; only the post between the two
     * runnables orders these accesses.
     */
    private User[] mAllUsers;
    
    /**
     * Runs on the worker thread, then passes the loaded users on to mInitAccountRunnable so that
     * setDefaultAccountValue touches the preference on the handler's thread.
     */
    private Runnable mGetAllUserRunnable = new Runnable() {
        @Override
        public void run() {
            mAllUsers = UserManager.instance().getUser(Settings.this);
            mHandler.post(mInitAccountRunnable);
        }  
    };
    
    private Runnable mInitAccountRunnable = new Runnable() {
        @Override
        public void run() {
            setDefaultAccountValue(mAllUsers);
        }
    };

    /**
     * Whatever layout id is passed in is replaced, so the screen always uses settings_layout,
     * whose root_layout and list setTitleBar rearranges.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.settings_layout);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // This session is paired with forceEndSession in onStop.
        AnalyticsHelper.forceStartSession(this);
        AnalyticsHelper.onEvent("activity-settings");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // make theme
        int themeResId;
        // Saved values "0", "1" and "2" map to Light, Dark and Black, with "1" as the default. Any
        // other value uses the Android style. setTheme must come before super.onCreate so the
        // views are inflated with the theme.
        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString(THEME_KEY, "1");
        if (theme.equals("0")) {
            themeResId = R.style.PreferenceTheme_Light;
        } else if (theme.equals("1")) {
            themeResId = R.style.PreferenceTheme_Dark;
        } else if (theme.equals("2")) {
            themeResId = R.style.PreferenceTheme_Black;
        } else {
            themeResId = R.style.PreferenceTheme_Android;
        }
        setTheme(themeResId);
        
        mThemeResId = themeResId;
        
        super.onCreate(savedInstanceState);
        
        // The worker must be running before onResume posts mGetAllUserRunnable to its handler.
        mWorker = new HandlerThread("worker");
        mWorker.start();
        mWorkerHandler = new Handler(mWorker.getLooper()) {};
        
        // setting title bar
        setTitleBar();
        
        // add preferences
        boolean fromUploader = getIntent().getBooleanExtra("from_uploader", false);
        // The from_uploader extra loads the smaller uploader resource, so many of the preferences
        // looked up below can be null.
        addPreferencesFromResource(fromUploader ? R.xml.uploader_settings : R.xml.settings);
        
        mAccountPref = (ListPreference) findPreference(ACCOUNT_KEY);
        mPicasaSizePref = (ListPreference) findPreference(PICASA_SIZE_KEY);
        mFlickrSizePref = (ListPreference) findPreference(FLICKR_SIZE_KEY);
        mFacebookSizePref = (ListPreference) findPreference(FACEBOOK_SIZE_KEY);
        mZoomMethodPref = (ListPreference) findPreference(ZOOM_METHOD_KEY);
        mAlbumSortPref = (ListPreference) findPreference(ALBUM_SORT_KEY);
        mPhotoSortPref = (ListPreference) findPreference(PHOTO_SORT_KEY);
        mDefaultScreenPref = (ListPreference) findPreference(DEFAULT_SCREEN_ORI);
        
        mResetPassword = findPreference("reset");
        if (mResetPassword != null) {
        	mResetPassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference pref) {
					// Resets the saved password state through PasswordSaver and marks the click as
					// handled.
					PasswordSaver.instance().reset();
					return true;
				}
        		
        	});
        }
        
        mActivePasswordProtectedPref = (PasswordCheckBoxPreference) findPreference(ACTIVATE_PASSWORD_KEY);
        mShowHiddenAlbumsPref = (CheckBoxPreference) findPreference(SHOW_HIDDEN_ALBUMS_KEY);
        // Hidden albums are password-protected only while the activate-password checkbox is
        // checked; if that checkbox is absent, protection is off.
        if (mShowHiddenAlbumsPref != null && mShowHiddenAlbumsPref instanceof PasswordCheckBoxPreference) {
            ((PasswordCheckBoxPreference) mShowHiddenAlbumsPref).activateProtection(mActivePasswordProtectedPref == null ? false : mActivePasswordProtectedPref.isChecked());
        }
        
        // Shows the stored account's label if it is already among the entries; the preference then
        // stays disabled until setDefaultAccountValue has filled it with the loaded users.
        setSummary(mAccountPref, mAccountPref != null ? mAccountPref.getValue() : null);
        
        if (mAccountPref != null) {
            mAccountPref.setEnabled(false);
        }
        
        mThemePref = (ListPreference) findPreference(THEME_KEY);
        String action = getIntent().getAction();
        if (mThemePref != null) {
            // Theme changes are blocked when the screen was opened with GET_CONTENT or PICK; the
            // same two actions make the home button finish instead of opening the album screen.
            mThemePref.setEnabled(!Intent.ACTION_GET_CONTENT.equals(action) && !Intent.ACTION_PICK.equals(action));
            mThemePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    // The chooser receives the current value, and its answer comes back to
                    // onActivityResult under THEME_CHOOSE_REQCODE.
                    intent.putExtra("current_theme", mThemePref.getValue());
                    intent.setClass(Settings.this, ThemeChooserActivity.class);
                    startActivityForResult(intent, THEME_CHOOSE_REQCODE);
                    return true;
                }
                
            });
        }
        
        mDurationPref = (ListPreference) findPreference(DURATION_KEY);
        mEffectPref = (ListPreference) findPreference(EFFECT_KEY);
        mPlaybackPref = (ListPreference) findPreference(PLAYBACK_KEY);
        
        mHelpImprovePref = findPreference(HELPIMPROVE_KEY);
        if (mHelpImprovePref != null) {
            mHelpImprovePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference pref) {
					Intent i = new Intent(Settings.this, UpdateNotifyActivity.class);
					i.putExtra("view_agreement", true);
					// NO_HISTORY keeps the agreement screen out of the back stack once the user
					// leaves it.
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			        startActivity(i);
			        overridePendingTransition(R.anim.notify_in, 0);
					return true;
				}
            	
            });
        }
        
        Preference p = findPreference(FOLLOW_TWITTER);
        if (p != null) {
            p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
               
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Hands the link to whatever app handles ACTION_VIEW for that URI.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://social.example/photoapp"));
                    startActivity(i);
                    return true;
                }
            });
        }
        
        p = findPreference(RATE_APP);
        if (p != null) {
            p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
               
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://market.android.com/details?id=com.jalmevia.photography"));
                    startActivity(i);
                    return true;
                }
            });
        }
        
        mTwitterSizePref = (ListPreference) findPreference(TWITTER_SIZE_KEY);
        
        mFeedbackPref = findPreference(FEEDBACK_KEY);
        if (mFeedbackPref != null) {
        	mFeedbackPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Settings.this, FeedbackActivity.class);
					startActivity(intent);
					return true;
				}
			});
        }
        
        // Each call shows the entry label for the stored value and is skipped for preferences this
        // resource does not define.
        setSummary(mPicasaSizePref, mPicasaSizePref != null ? mPicasaSizePref.getValue() : null);
        setSummary(mFlickrSizePref, mFlickrSizePref != null ? mFlickrSizePref.getValue() : null);
        setSummary(mFacebookSizePref, mFacebookSizePref != null ? mFacebookSizePref.getValue() : null);
        setSummary(mZoomMethodPref, mZoomMethodPref != null ? mZoomMethodPref.getValue() : null);
        setSummary(mAlbumSortPref, mAlbumSortPref != null ? mAlbumSortPref.getValue() : null);
        setSummary(mPhotoSortPref, mPhotoSortPref != null ? mPhotoSortPref.getValue() : null);
        setSummary(mDefaultScreenPref, mDefaultScreenPref != null ? mDefaultScreenPref.getValue() : null);
        setSummary(mThemePref, mThemePref != null ? mThemePref.getValue() : null);
        setSummary(mDurationPref, mDurationPref != null ? mDurationPref.getValue() : null);
        setSummary(mEffectPref, mEffectPref != null ? mEffectPref.getValue() : null);
        setSummary(mPlaybackPref, mPlaybackPref != null ? mPlaybackPref.getValue() : null);
        setSummary(mTwitterSizePref, mTwitterSizePref != null ? mTwitterSizePref.getValue() : null);
        
        // Registration is null-safe, so preferences missing from the loaded resource are skipped.
        setPreferenceListener(mAccountPref);
        setPreferenceListener(mPicasaSizePref);
        setPreferenceListener(mFlickrSizePref);
        setPreferenceListener(mFacebookSizePref);
        setPreferenceListener(mZoomMethodPref);
        setPreferenceListener(mPhotoSortPref);
        setPreferenceListener(mAlbumSortPref);
        setPreferenceListener(mDefaultScreenPref);
        setPreferenceListener(mPasswordSetupPreference);
        setPreferenceListener(mActivePasswordProtectedPref);
        setPreferenceListener(mShowHiddenAlbumsPref);
        setPreferenceListener(mThemePref);
        setPreferenceListener(mDurationPref);
        setPreferenceListener(mEffectPref);
        setPreferenceListener(mPlaybackPref);
        setPreferenceListener(mHelpImprovePref);
        setPreferenceListener(mTwitterSizePref);
    }

    private void setTitleBar() {
        // Icons come from the theme's iconSet attribute; the light drawables are used when the
        // theme does not supply them.
        TypedArray a = obtainStyledAttributes(null, R.styleable.functionIcon, R.attr.iconSet, 0);
        int backPrevResId = a.getResourceId(3, R.drawable.btn_back_previous_light);
        int homeResId = a.getResourceId(1, R.drawable.btn_home_light);
        a.recycle();
        
        RelativeLayout contentWrapper = (RelativeLayout) findViewById(R.id.root_layout);
        
        CommonControl control;
        // Only the Android style gets an ActionBar; the Light, Dark and Black styles get a
        // TitleBar.
        if (mThemeResId == R.style.PreferenceTheme_Android) {
            control = new ActionBar(this);
        } else {
            control = new TitleBar(this);
        }
        
        // The list is removed and then added back after the bar so that it can be laid out below
        // the bar.
        ListView listView = (ListView) contentWrapper.findViewById(android.R.id.list);
        contentWrapper.removeView(listView);
        
        LayoutParams titleparams = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        titleparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        // The fixed id lets the list's BELOW rule refer to the bar.
        control.setId(16);
        LayoutParams contentparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        contentparams.addRule(RelativeLayout.BELOW, 16);
        
        contentWrapper.addView(control, titleparams);
        contentWrapper.addView(listView, contentparams);
        
        control.setTitle(R.string.title_settings);
        control.setLeftButton(backPrevResId);
        control.setRightButton(homeResId);
        
        control.setLeftButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();                
            }
        });
        
        control.setRightButtonListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                String action = intent.getAction();
                // For a normal launch this clears the task down to AlbumActivity; for a
                // GET_CONTENT or PICK launch it only finishes, so control goes back to the caller.
                if (!Intent.ACTION_GET_CONTENT.equals(action) && !Intent.ACTION_PICK.equals(action)) {
                    intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.setClass(Settings.this, AlbumActivity.class);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
            
        });
        
        // The layout's own back view is hidden because the new bar has its own back button.
        View backView = findViewById(R.id.back);
        if (backView != null) {
            backView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Users are reloaded on every resume, so accounts changed while the screen was in the
        // background are picked up.
        mWorkerHandler.post(mGetAllUserRunnable);
    }
    
    private void setPreferenceListener(Preference pref) {
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this);
        }
    }
    
    /**
     * Shows the label for a value; for example, with entries {"Small","Large"}, values
     * {"640","1600"} and value "1600", the index is 1 and the summary becomes "Large". A null or
     * unknown value leaves the summary as it is.
     */
    private void setSummary(ListPreference prefernce, String value) {
        if (prefernce != null && value != null) {
            int index = prefernce.findIndexOfValue(value);
            if (index != -1) {
                CharSequence[] seq = prefernce.getEntries();
                prefernce.setSummary(seq[index]);
            }
        }   
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker's looper; any runnable still queued there is not run.
        mWorker.quit();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        AnalyticsHelper.forceEndSession(this);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reports every context menu selection as handled without acting on it.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every change is accepted by returning true. Password and hidden album changes get no
        // summary work, which keeps those checkbox values away from the ListPreference casts in
        // the other branches.
        if (preference == mActivePasswordProtectedPref) {
            if (newValue instanceof Boolean) {
                boolean isActivate = ((Boolean) newValue).booleanValue();
                if (mShowHiddenAlbumsPref != null && mShowHiddenAlbumsPref instanceof PasswordCheckBoxPreference) {
                    ((PasswordCheckBoxPreference) mShowHiddenAlbumsPref).activateProtection(isActivate);
                }
            }
        } else if (preference == mPasswordSetupPreference || preference == mShowHiddenAlbumsPref) {
        } else if (preference == mThemePref) {
            setSummary((ListPreference) preference, (String) newValue);
            // Relaunches the app's launch activity with CLEAR_TOP; the theme is read only in
            // onCreate, so a new theme needs new activities.
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (preference == mHelpImprovePref) {
            // The value is cast to Boolean, so this preference has to report a boolean change; the
            // event is logged before the opt-in setting is changed.
            boolean newSetting = ((Boolean) newValue).booleanValue();
            AnalyticsHelper.onEvent(newSetting ? "settings-help-improve_enable" : "settings-help-improve_disable");
            AnalyticsHelper.changeImproveSetting(this, newSetting);
        } else {
            // Every other registered preference is a ListPreference with a String value.
            setSummary((ListPreference) preference, (String) newValue);
        }
        
        return true;
    }

    /**
     * Fills the account list from the loaded users, picks its default value and summary, and
     * enables it only when an account could be selected; with no users it is disabled and blanked.
     */
    private void setDefaultAccountValue(User[] users) {
        if (mAccountPref != null) {
            if (users != null && users.length > 0) {
                String[] accountName = new String[users.length];
                String[] accountValue = new String[users.length];

                for (int i = 0; i < accountName.length; i++) {
                    String basicName;
                    // The nickname is preferred and the user name is the fallback; if both are
                    // empty or null, String.valueOf turns a null name into "null".
                    if (TextUtils.isEmpty(users[i].mNickName)) {
                        basicName = users[i].mUserName;
                    } else {
                        basicName = users[i].mNickName;
                    }
                    String serviceName = ServiceEnum.getServiceName(users[i].mServiceType);
                    accountName[i] = new StringBuilder(String.valueOf(basicName)).append(TextUtils.isEmpty(serviceName) ? "" : "(" + serviceName + ")").toString();
                    // For basicName "ann" with service type 3, the value is "ann@3"; the label is
                    // "ann" followed by the service name in brackets, or plain "ann" if that name
                    // is empty.
                    accountValue[i] = new StringBuilder(String.valueOf(basicName)).append("@").append(users[i].mServiceType).toString();
                }
                
                mAccountPref.setEntries(accountName);
                mAccountPref.setEntryValues(accountValue);
                
                // An empty saved value selects the first account; otherwise the saved value is
                // looked up in accountValue.
                String defaultAccount = mAccountPref.getValue();
                boolean selectFirstOne = TextUtils.isEmpty(defaultAccount);
                boolean enable = false;
                if (!selectFirstOne) {
                    try {
                        enable = true;
                        // an unknown saved account runs past the end and falls back to the first one
                        int pos;
                        for (pos = 0; pos < accountValue.length && !accountValue[pos].equals(defaultAccount); pos++) {}
                        String defaultAccountName = accountName[pos];
                        // The matched account becomes the default value and its label becomes the
                        // summary.
                        mAccountPref.setDefaultValue(defaultAccount);
                        mAccountPref.setSummary(defaultAccountName);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        selectFirstOne = true;
                        enable = false;
                    }
                }
                
                if (selectFirstOne && accountName != null && accountName.length > 0) {
                    enable = true;
                    // Falls back to the first user, both when nothing was saved and when the saved
                    // account is no longer listed.
                    mAccountPref.setDefaultValue(accountValue[0]);
                    mAccountPref.setSummary(accountName[0]);
                }
                
                mAccountPref.setEnabled(enable);
            } else {
                // With no users the list is disabled and its default value and summary are
                // cleared.
                mAccountPref.setEnabled(false);
                mAccountPref.setDefaultValue("");
                mAccountPref.setSummary("");
            }
        }
    }
    
    /**
     * Reads new_ui_component from the default preferences; true when the key is unset or no
     * preferences are returned.
     */
    public static boolean checkUseNewUiComponent(Context c) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        if (pref != null) {
            return pref.getBoolean("new_ui_component", true);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == THEME_CHOOSE_REQCODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Only a successful result that carries data changes the theme value.
                String choosenTheme = data.getStringExtra("choosen_theme");
                Log.v(TAG, "choosen theme " + choosenTheme);
                ListPreference chooser = (ListPreference) (mThemePref != null ? mThemePref : findPreference(THEME_KEY));
                // setValue stores the value without calling onPreferenceChange, so this path
                // refreshes the summary but does not relaunch the app.
                chooser.setValue(choosenTheme);
                setSummary(mThemePref, mThemePref != null ? mThemePref.getValue() : null);
            }
        }
    }

}
