/*
 * Shows a list of four photo-service logos and, when a row is tapped, opens that service's login
 * screen and waits for its result. Before that, checkLoginUser reads the saved users and clears
 * the enable flag for Facebook, Twitter or Flickr when a user of that service exists.
 * changeToLogin reads those flags and shows a notice dialog for a disabled service instead of
 * opening its login screen. Picasa is never blocked. A successful login result closes this
 * chooser.
 */
package com.jalmevia.photography.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.login.FBLoginActivity;
import com.jalmevia.photography.activity.login.FlickrLoginActivity;
import com.jalmevia.photography.activity.login.PicasaLoginActivity;
import com.jalmevia.photography.activity.login.TwitterLoginActivity;
import com.jalmevia.photography.data.User;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.util.Log;

public class ProviderChooserActivity extends CommonActivity {

    private static final String TAG = "AddAccountActivity";

    /**
     * Every login launch uses this one request code, and onActivityResult matches on it.
     */
    private static final int REQ_ADD_ACCOUNT = 100;
    
    /**
     * These are list positions. They must follow the order of mDrawables, because changeToLogin
     * compares the tapped position against them and sends that position as the "login_provider"
     * extra.
     */
    private static final int PICASA = 0;
    private static final int FACEBOOK = 1;
    private static final int TWITTER = 2;
    private static final int FLICKR = 3;
    
    /**
     * onCreateDialog treats any id from 4096 to 12288 inclusive as one of these notices. Ids for
     * other dialogs must therefore lie outside that range.
     */
    private static final int DLG_ONLY_SUPPORT_ONE_FB = 4096;
    private static final int DLG_ONLY_SUPPORT_ONE_TWITTER = 8192;
    private static final int DLG_ONLY_SUPPORT_ONE_FLICKR = 12288;
    
    private ProviderAdapter mAdapter;
    private ListView mListView;
    
    /**
     * Each flag stays true unless checkLoginUser finds a saved user of that service. A false flag
     * makes the row show a notice instead of the login screen.
     */
    private boolean mEnableFacebook = true;
    private boolean mEnableTwitter = true;
    private boolean mEnableFlickr = true;

    private LayoutInflater mInflater;
    
    @Override
    protected void onStart() {
        super.onStart();
        onEvent("activity-provider");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // In the title bar, the back icon only closes this screen, and the home icon returns to
        // the dashboard.
        CommonActivity.CommonItem title = new CommonActivity.CommonItem(R.id.title_bar, getString(R.string.title_add_account), mBackPrevIconResId, mHomeIconResId, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToDashboard();
            }
        });
        
        setContentView(R.layout.add_account_layout, title, null);
        
        mListView = (ListView) findViewById(R.id.list_view);
        
        mInflater = LayoutInflater.from(this);
        
        // The adapter is both the list's data source and its click listener, so taps go straight
        // to changeToLogin.
        mAdapter = new ProviderAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        
        // The flags are set only here, once per creation, and onResume does not recompute them.
        // They reflect the users saved when this screen was built.
        checkLoginUser();
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Builds one notice whose message depends on the id. The OK button has a null listener, so
        // it only dismisses the dialog.
        if (id >= DLG_ONLY_SUPPORT_ONE_FB && id <= DLG_ONLY_SUPPORT_ONE_FLICKR) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title_notify);
            builder.setPositiveButton(R.string.btn_ok, null);
            if (id == DLG_ONLY_SUPPORT_ONE_FB) {
                builder.setMessage(R.string.alert_msg_support_one_fb);
            } else if (id == DLG_ONLY_SUPPORT_ONE_TWITTER) {
                builder.setMessage(R.string.alert_msg_support_one_twitter);
            } else if (id == DLG_ONLY_SUPPORT_ONE_FLICKR) {
                builder.setMessage(R.string.alert_msg_support_one_flickr);
            }
            dialog = builder.create();
        } else {
            // Ids outside the notice range are passed up to CommonActivity.
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * If users is null or empty, all flags stay true. Otherwise each user's mServiceType is
     * matched against the service types, and users of any other type, such as Picasa, change
     * nothing. For example, saved Facebook and Flickr users leave only Twitter enabled.
     */
    private void checkLoginUser() {
        User[] users = UserManager.instance().getUser(this);
        if (users == null || users.length <= 0) {
            return;
        } else {
            for (User user : users) {
                if (user.mServiceType == ServiceEnum.FACEBOOK.type()) {
                    mEnableFacebook = false;
                } else if (user.mServiceType == ServiceEnum.TWITTER.type()) {
                    mEnableTwitter = false;
                } else if (user.mServiceType == ServiceEnum.FLICKR.type()) {
                    mEnableFlickr = false;
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from a login launched here closes the chooser. A cancelled login leaves
        // it open so another service can be picked.
        if (requestCode == REQ_ADD_ACCOUNT && resultCode == RESULT_OK) {
            this.finish();
        }
        
    }

    class ProviderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * The array index is the list position, which gives 0 Picasa, 1 Facebook, 2 Twitter and 3
         * Flickr, matching the constants above.
         */
        private int[] mDrawables = new int[] {
                R.drawable.picasa_logo,
                R.drawable.facebook_logo,
                R.drawable.twitter_logo,
                R.drawable.flickr_logo
        };
        
        @Override
        public int getCount() {
            return mDrawables.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is the drawable resource id, boxed as an Integer.
            return mDrawables[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and inflated only when none is offered. The icon is set on
            // every call because a reused row still shows its previous logo.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.add_account_item, null);
            }
            
            ImageView image = (ImageView) convertView.findViewById(R.id.provider_icon);
            
            image.setImageResource(mDrawables[position]);
            
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
            changeToLogin(pos);
        }
        
        /**
         * Each enabled branch logs an event and starts an explicit intent carrying the position
         * and the logo resource id. For example, tapping position 2 with a saved Twitter user
         * shows dialog 8192 instead.
         */
        private void changeToLogin(int pos) {
            if (pos == PICASA) {
                onEvent("provider-picasa");
                Intent intent = new Intent();
                intent.setClass(ProviderChooserActivity.this, PicasaLoginActivity.class);
                intent.putExtra("login_provider", pos);
                intent.putExtra("login_provider_logo", mDrawables[pos]);
                startActivityForResult(intent, REQ_ADD_ACCOUNT);
                
            } else if (pos == FACEBOOK) {
                if (!mEnableFacebook) {
                    showDialog(DLG_ONLY_SUPPORT_ONE_FB);
                } else {
                    onEvent("provider-facebook");
                    Intent intent = new Intent();
                    intent.setClass(ProviderChooserActivity.this, FBLoginActivity.class);
                    intent.putExtra("login_provider", pos);
                    intent.putExtra("login_provider_logo", mDrawables[pos]);
                    startActivityForResult(intent, REQ_ADD_ACCOUNT);
                }
            } else if (pos == TWITTER) {
                if (!mEnableTwitter) {
                    showDialog(DLG_ONLY_SUPPORT_ONE_TWITTER);
                } else {
                    onEvent("provider-twitter");
                    Intent intent = new Intent();
                    intent.setClass(ProviderChooserActivity.this, TwitterLoginActivity.class);
                    intent.putExtra("login_provider", pos);
                    intent.putExtra("login_provider_logo", mDrawables[pos]);
                    startActivityForResult(intent, REQ_ADD_ACCOUNT);
                }
            } else if (pos == FLICKR) {
                if (!mEnableFlickr) {
                    showDialog(DLG_ONLY_SUPPORT_ONE_FLICKR);
                } else {
                    onEvent("provider-flickr");
                    Intent intent = new Intent();
                    intent.setClass(ProviderChooserActivity.this, FlickrLoginActivity.class);
                    intent.putExtra("login_provider", pos);
                    intent.putExtra("login_provider_logo", mDrawables[pos]);
                    startActivityForResult(intent, REQ_ADD_ACCOUNT);
                }
            } else {
                // Any position that matches none of the four constants ends up here.
                promotFullVerAvailDlg(0);
            }
        }
    }

}
