/*
 * Shows the logged-in accounts in a list, with a header row that opens ProviderChooserActivity to
 * add an account and a footer giving the account count. On every resume, mInitUser loads the users
 * on the worker thread, then mInitAdapter builds a fresh AccountAdapter on the UI thread and
 * releases the old one. Tapping an account row opens a context menu whose logout item sends the
 * user to the worker handler; onHandleWorkerMessage logs out, reloads the users and then asks
 * mHandler to refresh the list and close the wait dialog. Each adapter owns a DecodeThread that
 * decodes buddy icons into a shared, locked cache, and only while the list is not scrolling.
 */
package com.jalmevia.photography.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmevia.decode.DecodeFailException;
import com.jalmevia.decode.Media;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.DataCenterException;
import com.jalmevia.photography.data.User;
import com.jalmevia.photography.provider.UserManager;
import com.jalmevia.socialnetwork.api.ServiceEnum;
import com.jalmevia.util.Log;
import com.jalmevia.widget.ProgressDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AccountActivity extends CommonActivity implements OnItemClickListener {

	private static final String TAG = "AccountActivity";
	
	/**
	 * Formats each row's mDateUpdated as year-month-day for the update-time line.
	 */
	private static final SimpleDateFormat FORMATER = new SimpleDateFormat("yyyy-MM-dd");
	private static final int REQ_ADD_ACCOUNT = 100;
	
	/**
	 * These 'what' codes are for mHandler; MSG_LOGOUT is the exception and goes to mWorkerHandler
	 * instead.
	 */
	private static final int MSG_SHOW_WAIT_MSG = 1;
	private static final int MSG_SHOW_ALERT_MSG = 2;
	private static final int MSG_HIDE_MSG = 3;
	private static final int MSG_LOGOUT = 4;
	private static final int MSG_SHOW_PROGRESS_DLG = 5;
	private static final int MSG_DISMISS_PROGRESS_DLG = 6;
	private static final int MSG_REFRESH_ADAPTER = 7;
	
	/**
	 * onMenuItemSelected acts on MENU_ID_LOGOUT and MENU_ID_VIEW.
	 */
	private static final int MENU_ID_LOGOUT = 100;
	private static final int MENU_ID_REFRESH = 200;
	private static final int MENU_ID_VIEW = 300;
	
	private ListView mListView;
	private AccountAdapter mAdapter;
	/**
	 * Backing data for AccountAdapter and the footer count. It is assigned only inside runnables
	 * posted to mHandler, so it changes on the same thread that draws the list.
	 */
	private User[] mUsers;
	private ProgressDialog mWaitDialog;
	
	/**
	 * Carries UI work requested by the worker thread and the decode path. For message codes 1 and
	 * 2, a resource id of zero in arg1 is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == MSG_SHOW_WAIT_MSG) {
				int resId = msg.arg1;
				if (resId != 0) {
					showBotBarWaitMsg(resId);
				}
			} else if (what == MSG_SHOW_ALERT_MSG) {
				int resId= msg.arg1;
				if (resId != 0) {
					showBotBarAlertMsg(resId);
				}
			} else if (what == MSG_HIDE_MSG) {
				hideBotBarMsg();
			} else if (what == MSG_SHOW_PROGRESS_DLG) {
				if (mWaitDialog != null) {
					mWaitDialog.show();
				}
			} else if (what == MSG_DISMISS_PROGRESS_DLG) {
				if (mWaitDialog != null) {
					mWaitDialog.dismiss();
				}
			} else if (what == MSG_REFRESH_ADAPTER) {
				if (mAdapter != null) {
					// The footer is rebuilt before the rows are redrawn, so its count matches
					// mUsers after a logout has replaced the array.
					createFooterIfNecessary();
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	// runs on the worker thread, then hands over to the UI thread
	private Runnable mInitUser = new Runnable() {
		@Override
		public void run() {
			// The users are loaded here on the worker thread, and mUsers is assigned and the
			// adapter built on the UI thread after the post below.
			final User[] users = getLoggedInedUser();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mUsers = users;
					mInitAdapter.run();
				}
			});
		}
	};
	
	private Runnable mInitAdapter = new Runnable() {
		@Override
		public void run() {
			// The new adapter is installed before the old one is released, so the list never draws
			// rows whose bitmaps are being recycled. Each adapter starts its own DecodeThread, so
			// the old adapter's thread is stopped here as well.
			AccountAdapter oldAdapter = mAdapter;
			mAdapter = new AccountAdapter();
			if (mListView != null) {
				mListView.setAdapter(mAdapter);
				mListView.setOnScrollListener(mAdapter);
			}
			if (oldAdapter != null) {
				oldAdapter.release();
				oldAdapter.stop();
			}
			createFooterIfNecessary();
			// Clears the 'getting users' message that onResume showed.
			mHandler.sendEmptyMessage(MSG_HIDE_MSG);
		}
	};
	
	protected void onStart() {
		super.onStart();
		onEvent("activity-account");
	}
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Back finishes this screen and home returns to the dashboard.
	    CommonItem titleBar = new CommonItem(R.id.title_bar, getString(R.string.title_account_manage), mBackPrevIconResId, mHomeIconResId, new View.OnClickListener() {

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
	    
	    setContentView(R.layout.account_layout, titleBar, null);
	    mListView = (ListView) findViewById(R.id.list_view);
	    // The header is list position 0, and onItemClick treats it as 'add account'. It is added
	    // here, before mInitAdapter sets any adapter.
	    View header = mInflater.inflate(R.layout.add_new_account_header, null);
	    mListView.addHeaderView(header, null, true);
	    mListView.setOnItemClickListener(this);
	    registerForContextMenu(mListView);
	    
	    // Cannot be cancelled, so it stays up until the worker posts MSG_DISMISS_PROGRESS_DLG
	    // after the logout attempt.
	    mWaitDialog = new ProgressDialog(this);
	    mWaitDialog.setIndeterminate(true);
        mWaitDialog.setCancelable(false);
        mWaitDialog.setMessage(getString(R.string.bottom_msg_logout_and_delete));
	}
	
	protected void onResume() {
		super.onResume();
		// The list is reloaded on every resume, so an account added through
		// ProviderChooserActivity shows up on return.
		Message.obtain(mHandler, MSG_SHOW_WAIT_MSG, R.string.bottom_msg_get_login_users_item, 0).sendToTarget();
		mWorkerHandler.post(mInitUser);
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.release();
			mAdapter.stop();
		}
	}	
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		menu.add(0, MENU_ID_LOGOUT, 1, R.string.menu_logout);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// List positions count header views. Example: with one header, tapping list position 2
		// gives realPos 1, which is mUsers[1].
		int headerCount = mListView.getHeaderViewsCount();
		ContextMenu.ContextMenuInfo info = item.getMenuInfo();
		
		// Without menu info, listPos stays -1. realPos is then negative, so getItem returns null
		// and logout sends nothing.
		int listPos = -1;
		if (info != null) {
			listPos = ((AdapterView.AdapterContextMenuInfo) info).position;
		}
		int realPos = listPos - headerCount;
		
		Log.v(TAG, "onContextItemSelected" + realPos);
		if (item.getItemId() == MENU_ID_LOGOUT) {
			logout(realPos);
		} else if (item.getItemId() == MENU_ID_VIEW) {
			promotFullVerAvailDlg(R.string.func_name_online_album);
		}
		// Without menu info, the call is passed to super. Otherwise it returns false for the
		// header row (position 0) and true for account rows.
		return listPos < 0 ? super.onMenuItemSelected(featureId, item) : (listPos != 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		Log.v(TAG, "onItemClick " + pos);
		// Position 0 is the single header row. Any other row opens the logout context menu for
		// that account.
		if (pos == 0) {
			changeToAccountProvider();
		} else {
			openContextMenu(v);
		}
	}
	
	protected void onHandleWorkerMessage(Message msg) {
		// Handles MSG_LOGOUT, which logout() sends to mWorkerHandler with the User in obj. It runs
		// off the UI thread because mDataCenter.logout may block.
		if ((msg.what == MSG_LOGOUT) && (msg.obj != null) && (msg.obj instanceof User)) {
			User user = (User) msg.obj;
			Log.v(TAG, "Logout account " + user.mUserId);
			boolean success = false;
			try {
				success = mDataCenter.logout(user);
			} catch (DataCenterException e) {
				e.printStackTrace();
			}
			if (success) {
				// The new array is handed over through a post, and that post is queued before
				// MSG_REFRESH_ADAPTER below. The looper therefore assigns mUsers before the
				// refresh rebuilds the footer and rows.
				final User[] users = UserManager.instance().getUser(this);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mUsers = users;
					}
				});
			}
			// Sent whether or not logout succeeded, so the dialog always closes and the list is
			// redrawn.
			mHandler.sendEmptyMessage(MSG_REFRESH_ADAPTER);
			mHandler.sendEmptyMessage(MSG_DISMISS_PROGRESS_DLG);
		}
	}
	
	private void logout(int pos) {
		setBotBarImageBtnVisibility(false);
		// pos is an adapter index. getItem returns null when pos is outside mUsers, and then no
		// dialog or worker message is sent.
		User user = (User) mAdapter.getItem(pos);
		if (user != null) {
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DLG);
			Message.obtain(mWorkerHandler, MSG_LOGOUT, user).sendToTarget();
		}
	}
	
	private User[] getLoggedInedUser() {
		UserManager mgr = UserManager.instance();
		return mgr.getUser(this);
	}
	

	private void createFooterIfNecessary() {
		if (mListView != null) {
			int footerCount = mListView.getFooterViewsCount();
			// Removes the current footer whenever the list has any footer, then adds a new one
			// showing the count. No footer is added when mUsers is null or empty. The footer is
			// added as not selectable.
			if ((footerCount > 0) && (mFooter != null)) {
				mListView.removeFooterView(mFooter);
			}
			if ((mUsers != null) && (mUsers.length > 0)) {
				mListView.addFooterView(createFooter(getString(R.string.footer_msg_account_count, mUsers.length)), null, false);
			}
		}
	}
	
	private void changeToAccountProvider() {
		Intent intent = new Intent(this, ProviderChooserActivity.class);
		startActivityForResult(intent, REQ_ADD_ACCOUNT);
	}
	
	/**
	 * Adapts mUsers to list rows and listens to scrolling, so that icon decoding and redraws wait
	 * until the list is idle.
	 */
	class AccountAdapter extends BaseAdapter implements OnScrollListener {

		private int mScrollState;
		private int mPrevScrollState;
		
		/**
		 * Decoded icons keyed by User. DecodeThread fills the map and getView reads it, and every
		 * access locks the map itself.
		 */
		private HashMap<User, Media> mBitmapCache = new HashMap<User, Media>();
		/**
		 * Wakes the decoder 100 ms after scrolling stops. onScrollStateChanged cancels it on each
		 * state change, so a fresh scroll drops a pending wake-up.
		 */
		private Runnable notify = new Runnable() {

			@Override
			public void run() {
				mDecoder.wakeUp();
			}
			
		};
		
		/**
		 * mDecoder is already assigned here: field initializers run before the constructor body,
		 * even though the field is declared further down.
		 */
		AccountAdapter() {
			mDecoder.start();
		}
		
		@Override
		public int getCount() {
			return (mUsers == null) ? 0 : mUsers.length;
		}

		@Override
		public Object getItem(int pos) {
			return ((mUsers != null) && (pos >= 0) && (pos < mUsers.length)) ? mUsers[pos] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.account_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.buddy_icon);
				holder.icon.setScaleType(ScaleType.FIT_XY);
				holder.type = (ImageView) convertView.findViewById(R.id.service_type);
				holder.title = (TextView) convertView.findViewById(R.id.buddy_name);
				holder.update = (TextView) convertView.findViewById(R.id.update_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			User user = (User) getItem(position);
			// Uses the nickname when it is present and falls back to the user name.
			holder.title.setText(TextUtils.isEmpty(user.mNickName)? user.mUserName : user.mNickName);
			holder.update.setText(getString(R.string.title_bar_update_time, FORMATER.format(new Date(user.mDateUpdated))));
			int resId = ServiceEnum.getSmallIcon(user.mServiceType);
			// The service badge is set only when the lookup yields a positive resource id.
			if (resId > 0) {
				holder.type.setImageResource(resId);
			}
			Media media = getMedia(user);
			if (media != null) {
				holder.icon.setImageBitmap(media.mBitmap);
			} else {
				int iconId = ServiceEnum.getDefaultUserIcon(user.mServiceType);
				if (iconId > 0) {
					holder.icon.setImageResource(iconId);
				}
				mDecoder.addRequest(user);
			}
			return convertView;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Records the previous state so that leaving a fling can be detected.
			mHandler.removeCallbacks(notify);
			mPrevScrollState = mScrollState;
			mScrollState = scrollState;
			// When a fling ends, all visible rows are redrawn at once.
			if (mPrevScrollState == OnScrollListener.SCROLL_STATE_FLING) {
				if (scrollState != mPrevScrollState) {
					mListView.invalidateViews();
				}
			}
			// Becoming idle redraws the rows and, after 100 ms, wakes the decoder; DecodeThread
			// only decodes while the state is idle.
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				notifyDataSetChanged();
				mHandler.postDelayed(notify, 100);
			}
		}
		
		public Media getMedia(User user) {
			Media media = null;
			synchronized (mBitmapCache) {
				if (mBitmapCache.containsKey(user)) {
					media = mBitmapCache.get(user);
				}
			}
			return media;
		}
		
		public void release() {
			synchronized (mBitmapCache) {
				Set<Map.Entry<User, Media>> set = mBitmapCache.entrySet();
				Iterator<Entry<User, Media>> itr = set.iterator();
				while (itr.hasNext()) {
					Map.Entry<User, Media> entry = itr.next();
					Media media = entry.getValue();
					// Every cached bitmap is recycled, so this runs only once this adapter's rows
					// are no longer drawn.
					media.recycle();
				}
				mBitmapCache.clear();
			}
		}
		
		public void stop() {
			if (mDecoder != null) {
				mDecoder.stopDecode();
			}
		}
		
		class ViewHolder {
			ImageView icon;
			ImageView type;
			TextView title;
			TextView update;
		}
		
		private DecodeThread mDecoder = new DecodeThread();
		
		/**
		 * Decodes buddy icons one user at a time from mTaskList. It sleeps on its own monitor
		 * while there is nothing to do or the list is scrolling, and wakeUp ends that wait.
		 */
		class DecodeThread extends Thread {

			private boolean mDone = false;
			private static final String TAG = "DecodeThread";
			private LinkedList<User> mTaskList = new LinkedList<User>();
			
			public DecodeThread() {
				super("buddyIcon_decode_thread");
			}
			
			public void stopDecode() {
				// Sets the flag, then wakes the thread so a waiting loop exits at once.
				mDone = true;
				wakeUp();
			}
			
			public void addRequest(User user) {
				synchronized (mTaskList) {
					// Users already cached are skipped. A user already queued is moved to the
					// front, so the rows drawn most recently are decoded first.
					if (isBitmapDecoded(user)) return;
					if (mTaskList.contains(user)) {
						mTaskList.remove(user);
					}
					mTaskList.addFirst(user);
				}
				wakeUp();
			}
			
			public void wakeUp() {
				synchronized (this) {
					notify();
				}
			}
			
			private boolean isBitmapDecoded(User user) {
				synchronized (mBitmapCache) {
					return mBitmapCache.containsKey(user);
				}
			}
			
			/**
			 * Caches the bitmap, then redraws on the UI thread only if the list is idle. If it is
			 * not, the idle transition in onScrollStateChanged redraws instead.
			 */
			public void saveBitmap(User user, Media media) {
				synchronized (mBitmapCache) {
					mBitmapCache.put(user, media);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
							notifyDataSetChanged();
						}
					}
					
				});
			}
			
			public void run() {
				while (!mDone) {
					synchronized (this) {
						notify();
						if (mTaskList != null && mTaskList.size() != 0) {
							// While the list is scrolling, the thread waits with its queue intact
							// until it is woken.
							if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
								User user = null;
								synchronized (mTaskList) {
									user = mTaskList.remove(0);
								}
								// A user may have been cached after being queued, so it is checked
								// again before decoding.
								if (user == null || isBitmapDecoded(user)) continue;
								Media media ;
								try {
									media = user.getBuddyIconBitmap();
								} catch (DecodeFailException e) {
									// A failed decode is only logged. The row keeps its default
									// icon until getView queues the user again.
									Log.e(TAG, "user buddyIcon " + user.mUserId + " can't be decoded", e);
									continue;
								}
								// Only a live, non-recycled bitmap is cached, so getView never
								// shows a recycled one.
								if (media != null && !media.isRecycled()) {
									saveBitmap(user, media);
								} else {
									continue;
								}
							} else {
								try {
									wait();
								} catch (InterruptedException ex) {
								}
							}
						} else {
							try {
								wait();
							} catch (InterruptedException ex) {
							}
						}
					}
				}
			}
		}
	}
}
