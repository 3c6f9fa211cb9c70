/*
 * Shows a short list of actions for a video whose URI comes from the launching intent. onCreate
 * only posts a message, and the handler then builds the layout, reads the URI and fills the list
 * from a string array through the inner adapter. A click is routed by its position: preview opens
 * a view intent on the URI, share passes it to a chooser and finishes with RESULT_OK, and ignore
 * simply finishes. A result for REQ_UPLOAD that comes back OK is passed on to the caller before
 * finishing.
 */
package com.jalmevia.photography.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevia.photography.R;
import com.jalmevia.util.AnalyticsHelper;
import com.jalmevia.util.Log;
import com.jalmevia.widget.SpreadManager;

public class VideoReturnedActivity extends Activity implements AdapterView.OnItemClickListener {

    private final static String TAG = "PhotoReturnedActivity";
    
    /**
     * Each position is compared with the clicked position in onItemClick, so the order must match
     * the entries of R.array.video_action_list.
     */
    private static final int OPTION_PREVIEW = 0;
    private static final int OPTION_SHARE = 1;
    private static final int OPTION_IGNORE = 2;
    
    private static final int MSG_SET_ADAPTER = 0;
    
    private static final String VIDEO_MIME_TYPE = "video/*";
    
    /**
     * This is the only request code that onActivityResult reacts to.
     */
    private static final int REQ_UPLOAD = 6;
    
    private SpreadManager mSpreadManager;
    
    private ImageView mImage;
    
    private ListView mActionList;
    
    /**
     * Read from the launching intent during setup, then used both as the preview data and as the
     * shared stream.
     */
    private Uri mData;

    /**
     * The handler is built with the activity, so it runs on that thread's looper, and setup
     * happens on a later loop pass after onCreate has returned.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SET_ADAPTER:
                setContentView(R.layout.photo_return_layout);
                mData = getIntent().getData();
                // With no URI there is nothing to preview or share, so the activity closes before
                // any listener is attached.
                if (mData == null) {
                    finish();
                    break;
                }

                mSpreadManager = new SpreadManager(VideoReturnedActivity.this);
                mActionList = (ListView) findViewById(R.id.action_list);
                mImage = (ImageView) findViewById(R.id.uploaded_photo);
                View divider = findViewById(R.id.divider);
                
                // Only the action list is shown, while the image and the divider in this layout
                // stay hidden.
                mImage.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                
                String[] actionList = getResources().getStringArray(R.array.video_action_list);
                ActionAdapter adapter = new ActionAdapter(VideoReturnedActivity.this, actionList);
                mActionList.setAdapter(adapter);
                mActionList.setOnItemClickListener(VideoReturnedActivity.this);
                mActionList.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mHandler.sendEmptyMessage(MSG_SET_ADAPTER);
    }
    
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // A setup message that is still queued when the activity is destroyed is dropped here, so
        // it never calls setContentView on a dead activity.
        mHandler.removeMessages(MSG_SET_ADAPTER);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than OK, is ignored and the activity stays
        // open.
        if (requestCode == REQ_UPLOAD && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside 0 to 2 falls through every branch and does nothing.
        if (position == OPTION_PREVIEW) {
            AnalyticsHelper.onEvent("menu-return-preview");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(mData);
            startActivity(intent);
        } else if (position == OPTION_SHARE) {
            AnalyticsHelper.onEvent("menu-return-share");
            // The listener fills in the stream and type on whichever intent the chooser hands
            // back, starts it, and closes this screen with RESULT_OK right away.
            mSpreadManager.showShareVideoChooser(SpreadManager.SHARE_MODE_SINGLE, 0, 0, new SpreadManager.OnShareItemClickListener() {
                
                @Override
                public void onClick(Intent shareIntent, int type) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, mData);
                    shareIntent.setType(VIDEO_MIME_TYPE);
                    startActivity(shareIntent);
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else if (position == OPTION_IGNORE) {
            AnalyticsHelper.onEvent("menu-return-ignore");
            finish();
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Each string of the array becomes one row. Rows are reused through convertView when the list
     * offers one, and each item's id is its position.
     */
    class ActionAdapter extends BaseAdapter {
        
        private LayoutInflater mInflater;
        private String[] mData;
        
        private ActionAdapter(Context ctx, String[] data) {
            mInflater = LayoutInflater.from(ctx);
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.length;
        }

        @Override
        public Object getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.action_list_item, parent, false);
            }
            
            TextView tv = (TextView) view.findViewById(R.id.text1);
            tv.setText(getItem(pos).toString());
            
            return view;
        }
        
    }

}
