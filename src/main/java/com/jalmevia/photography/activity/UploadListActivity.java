/*
 * Shows the uploads stored by UploadProvider, newest first, and sends pause, resume and cancel
 * commands to UploadService as intents with an "upload_action" extra. Each resume queries the list
 * on mWorkerHandler, and mHandler brings the cursor back to the UI thread, where a new
 * UploadListAdapter is built and a content observer is registered on the cursor. The adapter binds
 * one row per cursor position. Row thumbnails are decoded on the adapter's own DecodeThread, only
 * while the list is idle, into an LRU cache keyed by row position. mUploadListCursor is shared by
 * all of these and is only assigned on the handler's thread.
 */
package com.jalmevia.photography.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmevia.decode.BitmapUtils;
import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.LruCache;
import com.jalmevia.photography.provider.UploadProvider;
import com.jalmevia.photography.service.UploadService;
import com.jalmevia.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class UploadListActivity extends CommonActivity implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "UploadListActivity";
	
	private ListView mUploadListView;
	
	private Observer mObserver;
	
	/**
	 * Assigned only inside a runnable posted to mHandler, so every reader on the UI thread sees
	 * either the previous cursor or the new one.
	 */
	private Cursor mUploadListCursor;
	
	private UploadListAdapter mAdapter;
    
    private static final int MENU_CANCEL_UPLOAD = 1;
    
    private static final int MSG_SHOW_ALERT_MSG = 1;
    
    private static final int MSG_SHOW_WAIT_MSG = 2;
    
    private static final int MSG_HIDE_BOT_BAR_MSG = 3;
    
    private static final int MSG_SET_ADAPTER = 4;
    
    /**
     * Built lazily on first use and then reused for every later "cancel all".
     */
    private AlertDialog mCancelAllDialog;
    
    /**
     * Runs on the worker thread. managedQuery lets the activity manage the cursor's lifecycle.
     */
    private Runnable mListGetterRunnable = new Runnable() {
		
		public void run() {
			final Cursor cursor = managedQuery(UploadProvider.UPLOAD_URI, null, null, null, "add_time DESC");
			// The cursor is handed over by posting to mHandler rather than being assigned here.
			// Messages from one thread are delivered in order, so this assignment runs before the
			// MSG_SET_ADAPTER sent below.
			mHandler.post(new Runnable() {
				public void run() {
					mUploadListCursor = cursor;
				}
			});
			mHandler.sendEmptyMessage(MSG_HIDE_BOT_BAR_MSG);
			// With an empty or missing cursor, no adapter is built and the bottom bar shows the
			// "no uploads" text.
			if (cursor == null || cursor.getCount() <= 0) {
				Message.obtain(mHandler, MSG_SHOW_ALERT_MSG, R.string.bottom_msg_no_uploads, 0).sendToTarget();
			}
			else {
				Log.v(TAG, "cursor count " + cursor.getCount());
				mHandler.sendEmptyMessage(MSG_SET_ADAPTER);
			}
		}
	};
	
	/**
	 * Created with the no-argument constructor in a field initializer, so it runs on the thread
	 * that builds the activity. Every bottom-bar change and every adapter swap happens on it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == MSG_SHOW_ALERT_MSG) {
				int resId = msg.arg1;
				showBotBarAlertMsg(resId);
			}
			else if (what == MSG_SHOW_WAIT_MSG) {
				int resId = msg.arg1;
				showBotBarWaitMsg(resId);
			}
			else if (what == MSG_HIDE_BOT_BAR_MSG) {
				hideBotBarMsg();
			}
			else if (what == MSG_SET_ADAPTER) {
				if (mUploadListCursor != null) {
					// A single Observer is reused across re-queries. It is registered on each new
					// cursor and delivers onChange through this handler.
					if (mObserver == null) {
						mObserver = new Observer(this);
					}
					mUploadListCursor.registerContentObserver(mObserver);
				}
				// The previous adapter's decode thread is stopped before being replaced, since
				// each adapter starts its own DecodeThread.
				if (mAdapter != null) {
					mAdapter.stop();
				}
				mAdapter = new UploadListAdapter();
				if (mUploadListView != null) {
					mUploadListView.setAdapter(mAdapter);
					mUploadListView.setOnScrollListener(mAdapter);
					// With the "add_time DESC" order, the last position is the oldest upload. This
					// path runs only when the count is above zero, so the index is at least 0.
					mUploadListView.setSelection(mAdapter.getCount() - 1);
				}
			}
		}
		
	};

	@Override
	protected void onStart() {
		super.onStart();
		onEvent("activity-uploadlist");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		CommonItem title = new CommonItem(R.id.title_bar, getString(R.string.title_upload_list), mBackPrevIconResId, mHomeIconResId, new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		}, new View.OnClickListener() {
			
			public void onClick(View v) {
				backToDashboard();
				finish();
			}
		});
		setContentView(R.layout.upload_list_layout, title, null);
		setBotBarImageBtnVisibility(true);
		mUploadListView = (ListView) findViewById(R.id.upload_list);
		mUploadListView.setOnCreateContextMenuListener(this);
		mUploadListView.setOnItemClickListener(this);
		// Starts UploadService without an "upload_action" extra.
		Intent upload = new Intent(this, UploadService.class);
		
		startService(upload);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		mNotCheckService = true;
		super.onResume();
		
		// Posts the wait message first, so it is queued ahead of the hide message that the query
		// sends when it finishes.
		Message.obtain(mHandler, MSG_SHOW_WAIT_MSG, R.string.bottom_msg_get_upload_list, 0).sendToTarget();
		mWorkerHandler.post(mListGetterRunnable);
		
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		
		// Drops the query only if it has not started yet. A query already running still posts its
		// results.
		mWorkerHandler.removeCallbacks(mListGetterRunnable);
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Ends the decoder loop, then clears the thumbnail cache.
		if (mAdapter != null) {
			mAdapter.stop();
			mAdapter.release();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v(TAG, "onContextItemSelected");
		return super.onContextItemSelected(item);
	}

	public boolean onMenuItemClick(MenuItem item) {
		// info.position is the row that was long-pressed or tapped; onItemClick also opens this
		// menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		if (item.getItemId() == MENU_CANCEL_UPLOAD) {
			Intent upload = new Intent(this, UploadService.class);
			// Action 4 is the single-item cancel. The row's "_id" is added below as
			// "cancel_item_id".
			upload.putExtra("upload_action", 4);
			// When the cursor is null, the service is started with action 4 and no item id. When
			// the row cannot be reached, nothing is sent.
			if (mUploadListCursor != null) {
				if (mUploadListCursor.moveToPosition(position)) {
					int id = mUploadListCursor.getInt(mUploadListCursor.getColumnIndexOrThrow("_id"));
					upload.putExtra("cancel_item_id", id);
				}
				else {
					return true;
				}
			}
			startService(upload);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.v(TAG, "onCreateContextMenu");
		// The cancel item is added only when the list is not in a choice mode.
		if (mUploadListView != null && mUploadListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
			menu.clear();
			menu.add(0, MENU_CANCEL_UPLOAD, 0, R.string.menu_upload_cancel);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				item.setOnMenuItemClickListener(this);
			}
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// -1 means no service command. Pause all sends 1 and resume all sends 2. Cancel all only
		// opens the confirmation dialog, and its OK button sends 3, so sendActionToService ignores
		// the -1 here.
		int action=-1;
		if (item.getItemId() == R.id.menu_pause_all) {
			action=1;
    	} else if (item.getItemId() == R.id.menu_resume_all){
    		action=2;
    	} else if (item.getItemId() == R.id.menu_cancel_all){
    		promotCancelAllDialog();
    	}
		sendActionToService(action);
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuInflater inflator=getMenuInflater();
		inflator.inflate(R.menu.upload_list_menu, menu);
		
		return true;
	}

	/**
	 * Shows the alert, then queues the hide message 2.5 seconds later on the same handler.
	 */
	private void showAutoClosedAlertMsg(int msgId) {
		Message msg = Message.obtain(mHandler, MSG_SHOW_ALERT_MSG, msgId, 0);
    	msg.sendToTarget();
    	mHandler.sendEmptyMessageDelayed(MSG_HIDE_BOT_BAR_MSG, 2500);
	}
	
	private void promotCancelAllDialog() {
		if (mCancelAllDialog == null) {
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_title_warning).setIcon(R.drawable.ssl_icon).setMessage(R.string.alert_msg_cancel_all_upload).setNegativeButton(R.string.btn_cancel, null).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					sendActionToService(3);
				}
			});
			mCancelAllDialog=builder.create();
		}
		mCancelAllDialog.show();
	}
	
	/**
	 * Negative actions are ignored. Any other value is sent to UploadService as its
	 * "upload_action".
	 */
	private void sendActionToService(int action) {
		if (action>=0) {
			Intent upload=new Intent(this, UploadService.class);
			upload.putExtra("upload_action", action);
			startService(upload);
		}
	}
	

    /**
     * Also acts as the list's scroll listener, because the decoder must see the scroll state to
     * pause while the list moves.
     */
    private class UploadListAdapter extends BaseAdapter implements AbsListView.OnScrollListener{

    	private int mScrollState;
    	private int mPrevScrollState;
    	
    	private int mTitleColumn;
    	private int mDataColumn;
    	private int mCurrByteColumn;
    	private int mTotalByteColumn;
    	private int mStatusColumn;
    	private int mUploadTimeColumn;
    	private SimpleDateFormat mFormater;
    	/**
    	 * Thumbnail edge size in pixels, taken from the album cover width dimension and passed to
    	 * the square decoder.
    	 */
    	private int mTarget;
    	
    	private DecodeThread mDecoder;
    	private LruCache<Integer, Media> mBitmapCache;
    	
    	/**
    	 * Posted 100 ms after the list goes idle to wake the decoder. It is cancelled again on
    	 * every scroll state change.
    	 */
    	private Runnable notify = new Runnable() {
			
			public void run() {
				mDecoder.wakeUp();
			}
		};
        
        /**
         * Counts notifications skipped while scrolling. See notifyDataSetChanged.
         */
        private int mNotifyCount = 0;
        
        /**
         * Column indexes are resolved once here, so the cursor must already be set when the
         * adapter is built. With a null cursor they stay 0.
         */
        UploadListAdapter() {
        	if (mUploadListCursor != null) {
        		mTitleColumn = mUploadListCursor.getColumnIndexOrThrow("title");
        		mDataColumn = mUploadListCursor.getColumnIndexOrThrow("data");
        		mCurrByteColumn = mUploadListCursor.getColumnIndexOrThrow("current_bytes");
        		mTotalByteColumn = mUploadListCursor.getColumnIndexOrThrow("total_bytes");
        		mStatusColumn = mUploadListCursor.getColumnIndexOrThrow("state");
        		mUploadTimeColumn = mUploadListCursor.getColumnIndexOrThrow("add_time");
        	}
        	mFormater = new SimpleDateFormat("yyyy/MM/dd");
        	
        	mTarget = getResources().getDimensionPixelSize(R.dimen.albumlist_image_albumCover_width);
        	
        	// Holds up to 100 entries under this capacity argument. The listener recycles each
        	// Media that the cache removes.
        	mBitmapCache = new LruCache<Integer, Media>(100, new LruCache.OnRemoveListener<Integer, Media>() {
    			
    			public void onRemove(Integer key, Media value) {
    				if (value != null) {
    					value.recycle();
    				}
    			}
    		});
        	
        	// Each adapter owns one running decoder thread until stop() is called.
        	mDecoder = new DecodeThread();
        	mDecoder.start();
        }
        
        public int getCount() {
            return mUploadListCursor != null ? mUploadListCursor.getCount() : 0;
        }

        public Object getItem(int position) {
            // Returns the boxed result of moveToPosition, not row data, and leaves the cursor
            // positioned on that row.
            return mUploadListCursor != null ? mUploadListCursor.moveToPosition(position) : null;
        }

        public long getItemId(int position) {
            // The row id is the cursor position, which matches the cache keys and the context menu
            // position.
            return position;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
        	
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.upload_list_item, null);
                ViewHolder vh = new ViewHolder();
                vh.image = (ImageView) convertView.findViewById(R.id.upload_image);
                vh.title = (TextView) convertView.findViewById(R.id.upload_title);
                vh.status = (TextView) convertView.findViewById(R.id.upload_status);
                vh.time = (TextView) convertView.findViewById(R.id.upload_time);
                vh.progress = (ProgressBar) convertView.findViewById(R.id.upload_progress);
                convertView.setTag(vh);
            }
            
            ViewHolder vh = (ViewHolder) convertView.getTag();
            
            // The cursor is shared, so it is moved to this row before reading. getStatusString
            // relies on that position when it reads the byte columns.
            if (mUploadListCursor != null && mUploadListCursor.moveToPosition(pos)) {
            	String title = mUploadListCursor.getString(mTitleColumn);
            	String path = mUploadListCursor.getString(mDataColumn);
            	int status = mUploadListCursor.getInt(mStatusColumn);
            	vh.title.setText(title);
            	getStatusString(status, vh.status, vh.progress);
            	
            	long time = mUploadListCursor.getLong(mUploadTimeColumn);
            	String strTime = mFormater.format(new Date(time));
            	
            	vh.time.setText(getString(R.string.upload_item_upload_time, strTime));
            	
            	Media bitmap = getBitmap(pos);
            	// A Media can be recycled after eviction, so a recycled one is treated like a
            	// miss. The placeholder is shown and a decode is queued for this position.
            	if (bitmap == null || bitmap.isRecycled()) {
            		vh.image.setImageResource(R.drawable.album_load_bkg);
            		if (mDecoder != null)
            			mDecoder.addRequest(pos, path);
            	}
            	else {
            		vh.image.setImageBitmap(bitmap.mBitmap);
            	}
            }
            // Records the position the view was last bound to.
            vh.id = pos;
            
            return convertView;
        }
        
        /**
         * Maps upload state codes to row text. Both 0 and 1 read as "prepare". Only 2 shows the
         * progress bar instead of the text. Unknown codes show their number.
         */
        private void getStatusString(int state, TextView view, ProgressBar bar) {
        	view.setVisibility(View.VISIBLE);
        	bar.setVisibility(View.INVISIBLE);
        	if (state == Integer.MAX_VALUE) {
        		view.setText(R.string.upload_stat_complete);
        	}
        	else if (state == 3) {
        		view.setText(R.string.upload_stat_pause);
        	}
        	else if (state == 7 || state == 10) {
        		view.setText(R.string.upload_stat_network_fail);
        	}
        	else if (state == 0) {
        		view.setText(R.string.upload_stat_prepare);
        	}
        	else if (state == 5){
        		view.setText(R.string.upload_stat_file_not_exist);
        	}
        	else if (state == 2) {
        		view.setVisibility(View.INVISIBLE);
        		bar.setVisibility(View.VISIBLE);
        		// The cursor must still be on this row, which getView ensures. Example: total
        		// 2,000,000 and current 500,000 give 0.25 × 100 = 25. A total of 0 gives NaN (cast
        		// to 0) or Infinity (cast to Integer.MAX_VALUE).
        		float total = mUploadListCursor.getInt(mTotalByteColumn);
        		float bytes = mUploadListCursor.getInt(mCurrByteColumn);
        		int progress = (int) ((bytes / total)*100f);
        		bar.setProgress(progress);
        	}
        	else if (state == 1) {
        		view.setText(R.string.upload_stat_prepare);
        	}
        	else {
        		view.setText(state+"");
        	}
        }
        

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A newer state replaces any wake that is still pending.
            mHandler.removeCallbacks(notify);

            mPrevScrollState = mScrollState;
            mScrollState = scrollState;

            // When a fling ends, visible rows are rebound so that placeholders left during the
            // fling can pick up cached thumbnails.
            if (mPrevScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && scrollState != mPrevScrollState) {
            	mUploadListView.invalidateViews();
            }

            // On idle, the forced notify passes the idle check. The decoder is woken 100 ms later,
            // so brief pauses do not start decoding.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                notifyDataSetChanged();
                mHandler.postDelayed(notify, 100);
            }
		}

		@Override
		public void notifyDataSetChanged() {
            // While the list is scrolling, only every sixth call reaches the base class. Example:
            // calls 1 to 5 raise the counter to 5 and are dropped, and call 6 makes it 6, which is
            // above 5, so it resets to 0 and notifies. In the idle state every call notifies.
            if (++mNotifyCount > 5 || mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mNotifyCount = 0;
                super.notifyDataSetChanged();
            }
		}

		class DecodeThread extends Thread {
			protected static final String TAG = "DecodeThread";
			private boolean mDone = false;
			/**
			 * Guarded by its own monitor. The front of the list is decoded first.
			 */
			private LinkedList<Request> mTaskList = new LinkedList<Request>();

			public DecodeThread() {
				super("uploadlist_decode_thread");
			}
			
			public void stopDecode() {
				mDone = true;
				wakeUp();
			}

            public void addRequest(int index, String dataPath) {
                Request req = null;
                Request r;
                synchronized (mTaskList) {
	                // A position already in the cache is not queued again.
	                if (isBitmapDecoded(index)) {
	                    return;
	                }
	                Iterator<Request> itr = mTaskList.iterator();
	                while (itr.hasNext()) {
	                    r = itr.next();
	                    if (r != null && r.index == index) {
	                        req = r;
	                        break;
	                    }
	                }
	                // A request already queued for this position is moved to the front and keeps
	                // its original path. Otherwise a new one is created. The most recently bound
	                // rows are therefore decoded first.
	                if (req != null) {
	                    mTaskList.remove(req);
	                }
	                else {
	                	req = new Request(index, dataPath);
	                }
	                mTaskList.addFirst(req);
                }
                wakeUp();
            }
            
            /**
             * notify() requires the thread's own monitor, which the run loop waits on.
             */
            public void wakeUp() {
            	synchronized (this) {
            		notify();
            	}
            }
            
            private boolean isBitmapDecoded(int index) {
	    		synchronized (mBitmapCache) {
	    			if (mBitmapCache.containsKey(index)) {
	    				return true;
	    			}
	    		}
	    		return false;
            }
            
            /**
             * The cache is written under its lock from the decoder thread. The UI refresh is
             * posted to the UI thread and happens only if the list is idle then.
             */
            public void saveBitmap(int index, Media media) {
            	synchronized (mBitmapCache) {
            		mBitmapCache.put(index, media);
				}
            	runOnUiThread(new Runnable() {
					
					public void run() {
            			if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            				notifyDataSetChanged();
					}
				});
            }
			
			@SuppressWarnings("synthetic-access")
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				// The decoder releases its own monitor before decoding. It sleeps in wait() whenever
				// the queue is empty or the list is not idle, so nothing decodes during a scroll.
				// addRequest, onScrollStateChanged and stopDecode wake it again.
				while (!mDone) {
                    Request req = null;
					synchronized(this) {
						notify();
						if (mTaskList.size() != 0 
								&& mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
								) {
                            synchronized (mTaskList) {
                                req = mTaskList.remove(0);
                            }
						}
						else {
							try {
								wait();
							} catch (InterruptedException e) {
							}
						}
					}
                    // The cache is checked again because the same position may have been decoded
                    // after this request was queued.
                    if (req != null && !isBitmapDecoded(req.index)) {
                        Media bitmap;
                        try {
                        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	        		opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        	// Decodes a square thumbnail of mTarget pixels from the upload's file
                        	// path.
                        	bitmap = BitmapUtils.getSquareMedia(req.data, null, mTarget, false);
                        } catch (DecodeFailException e1) {
                            // A failed decode drops the request. That row is only retried when
                            // getView asks for it again.
                            continue;
                        }
                        if (bitmap != null) {
                            saveBitmap(req.index, bitmap);
                        }
                    }
				}

			}
			
			class Request {
				int index;
				String data;
				
				Request(int index, String dataPath) {
					this.index = index;
					this.data = dataPath;
				}
				
			}
		}
		
		/**
		 * Empties the cache. Positions shift when the data changes, so cached thumbnails keyed by
		 * position become stale.
		 */
		public void release() {
			synchronized(mBitmapCache) {
				mBitmapCache.clear();
			}
		}
		
		public void stop() {
			if (mDecoder != null) {
				mDecoder.stopDecode();
			}
		}
		
		/**
		 * Returns null when the position is not cached. Callers must still check isRecycled.
		 */
		public Media getBitmap(int index) {
			synchronized (mBitmapCache) {
				Media media = null;
				if(mBitmapCache.containsKey(index))
					media = mBitmapCache.get(index);
				return media;
			}
		}
    }

    /**
     * Holds a row's child views so getView looks them up once per inflated row.
     */
    class ViewHolder {
    	int id;
        ImageView image;
        TextView title;
        TextView status;
        TextView time;
        ProgressBar progress;
    }
    
	private class Observer extends ContentObserver {

		public Observer(Handler handler) {
			super(handler);
		}	
		
		@SuppressWarnings("synthetic-access")
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// requery refreshes the existing cursor in place. An empty result puts the "no
			// uploads" text in the bottom bar.
			if (mUploadListCursor != null) {
				mUploadListCursor.requery();
				int count = mUploadListCursor.getCount();
				if (count <= 0) {
					Message.obtain(mHandler, MSG_SHOW_ALERT_MSG, R.string.bottom_msg_no_uploads, 0).sendToTarget();
				}
			}
			if (mAdapter != null) {
				// The thumbnail cache is cleared and rows are rebound for the new positions. The
				// notify goes through the adapter's filter, so it is held back during scrolling.
				mAdapter.release();
				mUploadListView.invalidateViews();
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}
	}

	/**
	 * Tapping a row opens the same context menu as a long press.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		openContextMenu(v);
	}
	

}
