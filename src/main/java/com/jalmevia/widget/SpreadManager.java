/*
 * Lets the user pick an app to share images or video with, or to hand an image to through
 * ACTION_ATTACH_DATA, by querying the PackageManager and showing the matching activities in a
 * sectioned AlertDialog list. getShareAdapter runs resolveShareItem to query the single-send
 * and/or multiple-send intent for a mime type. It wraps each non-empty result into a sorted
 * DataContainer section and gives the sections to ShareAdapter, which lays each out as a header
 * row followed by its item rows. A tap maps the list position back to its ResolveInfo and passes
 * the listener an explicit Intent for that activity, together with the mode it was found under.
 */
package com.jalmevia.widget;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.UploadEditorActivity;
import com.jalmevia.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SpreadManager {

	private static final String MIME_TYPE = "image/*";

	protected static final String TAG = "ShareManager";

	/**
	 * Receives the intent built for the tapped activity, which carries only an action and a
	 * component, so the caller adds the data; shareMode is SHARE_MODE_SINGLE or SHARE_MODE_MULTI
	 * from the share chooser and SETAS_MODE from the set-as chooser.
	 */
	public static interface OnShareItemClickListener {
		public void onClick(Intent intent, int shareMode);
	}

	/**
	 * Dialog from the last showShareChooser call; closeDialog dismisses it, and showSetasChooser
	 * does not store its dialog here.
	 */
	private AlertDialog mCurrentDialog;

	private Context mContext;

	private PackageManager mPackageMgr;

	/**
	 * The share values are tested as bit flags with &, so passing 3 (SINGLE | MULTI) as the share
	 * argument requests both sections.
	 */
	public static int SHARE_MODE_SINGLE = 1;
	public static int SHARE_MODE_MULTI = 2;
	public static int SETAS_MODE = 3;

	/**
	 * Query results cached between calls; resolveShareItem replaces a list only when its mode bit
	 * is requested, so a list from an earlier call for another mode stays in place.
	 */
	private List<ResolveInfo> mSingleShareApps;

	private List<ResolveInfo> mMultiShareApps;

	private List<ResolveInfo> mSetasApps;

	private LayoutInflater mInflater;

	public SpreadManager(Context context) {
		mContext = context;
		mPackageMgr = mContext.getPackageManager();
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Get the Share Adapter
	 * 
	 * @param share
	 *            - share mode for set
	 * @param sigleShareTitle
	 *            - single share title rid for set
	 * @param multiShareTitle
	 *            - multi share title rid for set
	 * @return - Adapter
	 */
	public Adapter getShareAdapter(int share, int sigleShareTitle, int multiShareTitle, String mimeType) {
		// The result is null when no section has entries, so callers must check for null.
		ShareAdapter adapter = null;

		resolveShareItem(share, mimeType);

		// Returns early when neither cached list holds an activity.
		if ((mSingleShareApps == null || mSingleShareApps.size() == 0) && (mMultiShareApps == null || mMultiShareApps.size() == 0)) {
			return adapter;
		}

		ArrayList<DataContainer> shareList = new ArrayList<DataContainer>();

		// The multiple-send section is added first, so it appears above the single-send section; a
		// title id of 0 selects the default string resource.
		if ((SHARE_MODE_MULTI & share) != 0) {
			List<ComparableResolveInfoEx> list = transResolveInfoToShareResolveInfo(mMultiShareApps, SHARE_MODE_MULTI);
			if (list != null && !list.isEmpty()) {
				Collections.sort(list);
				shareList.add(new DataContainer(multiShareTitle == 0 ? R.string.multi_photo_share_title : multiShareTitle, list));
			}
		}
		if ((SHARE_MODE_SINGLE & share) != 0) {
			List<ComparableResolveInfoEx> list = transResolveInfoToShareResolveInfo(mSingleShareApps, SHARE_MODE_SINGLE);
			if (list != null && !list.isEmpty()) {
				Collections.sort(list);
				shareList.add(
						new DataContainer(sigleShareTitle == 0 ? R.string.single_photo_share_title : sigleShareTitle, list));
			}
		}
		// ShareAdapter is only built when at least one section has entries, so it never receives
		// an empty array.
		if (shareList.size() != 0) {
			DataContainer[] container = new DataContainer[shareList.size()];
			shareList.toArray(container);
			adapter = new ShareAdapter(container);
		}

		return adapter;

	}
	
	public void showShareVideoChooser(int share, int sigleShareTitle, int multiShareTitle,
			OnShareItemClickListener onClickListener) {
		
		showShareChooser(share, sigleShareTitle, multiShareTitle, onClickListener, "video/*");
	}
	
	

	/**
	 * Show share choose list dialog
	 * 
	 * @param share
	 *            - share mode for set
	 * @param sigleShareTitle
	 *            - single share title rid for set
	 * @param multiShareTitle
	 *            - multi share title rid for set
	 * @param onClickListener
	 *            - listener
	 */
	public void showShareChooser(int share, int sigleShareTitle, int multiShareTitle,
			OnShareItemClickListener onClickListener) {
		showShareChooser(share, sigleShareTitle, multiShareTitle, onClickListener, MIME_TYPE);
	}

	public void showShareChooser(int share, int sigleShareTitle, int multiShareTitle,
			final OnShareItemClickListener onClickListener, String mimeType) {
		// When getShareAdapter returns null nothing is shown and the listener is never called.
		final ShareAdapter adapter = (ShareAdapter) getShareAdapter(share, sigleShareTitle, multiShareTitle, mimeType);

		if (adapter != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					// get the resolve info
					ComparableResolveInfoEx info = adapter.getMatchedIndex(position);
					// Header rows are disabled in the adapter, so a tap arrives only on an item
					// row, which getMatchedIndex maps back to its entry.
					ResolveInfo resolveInfo = info.resolveInfo;
					// extra holds the Integer mode stored by transResolveInfoToShareResolveInfo,
					// so the action matches the intent the activity was found with: SEND_MULTIPLE
					// for the multiple section, SEND otherwise.
					int shareMode = (Integer) info.extra;
					Log.d(TAG, "onclick " + resolveInfo.loadLabel(mPackageMgr).toString());
					Intent retIntent = new Intent(shareMode == SHARE_MODE_MULTI ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
					// Naming the component makes the intent explicit, so it goes straight to the
					// chosen activity.
					retIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					onClickListener.onClick(retIntent, shareMode);
				}
			});
			AlertDialog dialog = builder.create();
			// Stored so closeDialog can dismiss it later.
			mCurrentDialog = dialog;
			dialog.show();
		}
	}

	/**
	 * Close the dialog if it is launched
	 */
	public void closeDialog() {
		// Does nothing if no share dialog was ever shown.
		if (mCurrentDialog != null) {
			mCurrentDialog.dismiss();
		}
	}

	/**
	 * Resolve the receiver of the share application
	 */
	private void resolveShareItem(int share, String mimeType) {
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
		// implicit send intent can start.
		PackageManager pm = mPackageMgr;
		List<ResolveInfo> tmpList;
		// build the single intent
		if ((SHARE_MODE_SINGLE & share) != 0) {
			Intent singleIntent = getSingleSendIntent(mimeType);
			tmpList = pm.queryIntentActivities(singleIntent, PackageManager.MATCH_DEFAULT_ONLY);
			mSingleShareApps = tmpList;
		}

		// build the multi instent
		if ((SHARE_MODE_MULTI & share) != 0) {
			Intent multiIntent = getMultipleSendIntnet(mimeType);
			tmpList = pm.queryIntentActivities(multiIntent, PackageManager.MATCH_DEFAULT_ONLY);
			mMultiShareApps = tmpList;
		}
	}
	
	
	private void addPrivilegeApp(List<ResolveInfo> list) {
		if (list != null) {
			PackageManager pm = mPackageMgr;
			
			Intent intent = new Intent(mContext, UploadEditorActivity.class);
			
			List<ResolveInfo> privilegeApp = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			Iterator<ResolveInfo> itr = privilegeApp.iterator();
			while (itr.hasNext()) {
				ResolveInfo info = itr.next();
				if (info != null) {
					list.add(info);
				}
			}
		}
	}

	/**
	 * @return the single send intent
	 */
	private Intent getSingleSendIntent(String mimeType) {
		Intent sendSingleIntent = new Intent(Intent.ACTION_SEND);
		sendSingleIntent.setType(TextUtils.isEmpty(mimeType) ? MIME_TYPE : mimeType);
		return sendSingleIntent;
	}
	
	/**
	 * @return the multiple send intent
	 */
	private Intent getMultipleSendIntnet(String mimeType) {
		Intent sendMultipleIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// Same fallback as the single-send intent.
		sendMultipleIntent.setType(TextUtils.isEmpty(mimeType) ? MIME_TYPE : mimeType);
		return sendMultipleIntent;
	}

	/**
	 * This function will transform the ResolveInfo list to the ShareResolveInfo
	 * with share mode info
	 */
	private List<ComparableResolveInfoEx> transResolveInfoToShareResolveInfo(List<ResolveInfo> list, int mode) {
		// Returns null rather than an empty list for null or empty input; each wrapped entry keeps
		// the mode as its extra, so the click handler can tell the sections apart.
		List<ComparableResolveInfoEx> retList = null;
		if (list != null && !list.isEmpty()) {
			retList = new ArrayList<ComparableResolveInfoEx>(list.size());
			Iterator<ResolveInfo> itr = list.iterator();
			while (itr.hasNext()) {
				ResolveInfo info = itr.next();
				retList.add(new ComparableResolveInfoEx(info, Integer.valueOf(mode), mPackageMgr));
			}
		}
		return retList;
	}

	private Intent getSetasIntent() {
		Intent setasIntent = new Intent(Intent.ACTION_ATTACH_DATA);
		setasIntent.setType(MIME_TYPE);
		return setasIntent;
	}

	public void showSetasChooser(final OnShareItemClickListener onClickListener) {
		PackageManager pm = mPackageMgr;
		Intent setasIntent = getSetasIntent();
		mSetasApps = pm.queryIntentActivities(setasIntent, PackageManager.MATCH_DEFAULT_ONLY);
		ArrayList<DataContainer> setasList = new ArrayList<DataContainer>();
		List<ComparableResolveInfoEx> list = transResolveInfoToShareResolveInfo(mSetasApps, SETAS_MODE);
		if (list != null && !list.isEmpty()) {
			// Sorted in the order defined by ComparableResolveInfoEx's comparison, as in the share
			// chooser.
			Collections.sort(list);
			setasList.add(new DataContainer(R.string.setas_title, list));
		}

		if (setasList.size() != 0) {
			DataContainer[] container = new DataContainer[setasList.size()];
			setasList.toArray(container);
			final ShareAdapter adapter = new ShareAdapter(container);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					// get the resolve info
					ComparableResolveInfoEx info = adapter.getMatchedIndex(position);
					ResolveInfo resolveInfo = info.resolveInfo;
					// The extra here is always SETAS_MODE, and it is passed on as the listener's
					// mode.
					int setas = (Integer) info.extra;
					Log.d(TAG, "onclick " + resolveInfo.loadLabel(mPackageMgr).toString());
					Intent retIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					retIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
					onClickListener.onClick(retIntent, setas);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Used to contain the dialog content
	 */
	class DataContainer {
		int title;
		ComparableResolveInfoEx[] data;
		int count;

		/**
		 * Copies the list into a fixed array; count equals data.length and is what ShareAdapter
		 * uses to map positions.
		 */
		DataContainer(int title, List<ComparableResolveInfoEx> data) {
			this.title = title;
			this.data = new ComparableResolveInfoEx[data.size()];
			data.toArray(this.data);
			this.count = this.data.length;
		}
	}

	/**
	 * The share chooser list adapter
	 */
	class ShareAdapter extends BaseAdapter {

		protected static final String TAG = "ShareAdapter";

		DataContainer[] mDatas;

		int mTotalCount;

		int[] mSeparator;

		class ViewHolder {
			TextView title;
			ImageView icon;
		}

		/**
		 * mSeparator[i] is the list position of section i's header, and each section takes its
		 * count plus one header row. Example: sections of 3 and 2 apps give separators {0, 4} and
		 * 7 rows in total: header 0, items 1–3, header 4, items 5–6.
		 */
		ShareAdapter(DataContainer[] datas) {
			mDatas = datas;
			mSeparator = new int[datas.length];
			int tmpCount = 0;
			for (int i = 0; i < datas.length; i++) {
				mSeparator[i] = tmpCount;
				tmpCount = tmpCount + datas[i].count + 1;
			}
			mTotalCount = tmpCount;
		}

		@Override
		public int getCount() {
			return mTotalCount;
		}

		/**
		 * Returning false makes the list consult isEnabled, which disables header rows so they
		 * cannot be tapped.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return !isSeparator(position);
		}

		/**
		 * Entries are looked up through getMatchedIndex instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Two view types keep header and item rows in separate recycling pools, so a convertView
		 * handed in has the layout and tag type of its own row kind.
		 */
		@Override
		public int getItemViewType(int position) {
			return isSeparator(position) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!isSeparator(position)) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.resolve_list_item, parent, false);

					holder = new ViewHolder();
					holder.title = (TextView) convertView.findViewById(R.id.text1);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				if (holder != null) {
					ComparableResolveInfoEx info = getMatchedIndex(position);
					holder.title.setText(info.resolveInfo.loadLabel(mPackageMgr));
					holder.icon.setImageDrawable(info.resolveInfo.loadIcon(mPackageMgr));
				}
			} else {
				TextView textTitle;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.share_items_title, parent, false);

					textTitle = (TextView) convertView.findViewById(R.id.share_item_title);
					convertView.setTag(textTitle);
				} else {
					textTitle = (TextView) convertView.getTag();
				}
				textTitle.setText(getTitle(position));
			}
			return convertView;
		}

		/**
		 * A position is a header only if it equals one of the recorded header positions.
		 */
		private boolean isSeparator(int position) {
			boolean found = false;
			for (int i : mSeparator) {
				if (position == i) {
					found = true;
					break;
				}
			}
			return found;
		}

		/**
		 * Returns 0 when the position is not a header.
		 */
		private int getTitle(int position) {
			int title = 0;
			for (int i = 0; i < mSeparator.length; i++) {
				if (mSeparator[i] == position) {
					title = mDatas[i].title;
					break;
				}
			}
			return title;
		}

		/**
		 * Walks the sections, subtracting each one's count plus its header row until the remaining
		 * offset falls within a section; offset 1 is that section's first item because offset 0 is
		 * its header. With counts 3 and 2, position 5 is not <= 4, so it becomes 1 and returns the
		 * second section's data[0]. It expects an item position, not a header.
		 */
		public ComparableResolveInfoEx getMatchedIndex(int position) {
			ComparableResolveInfoEx ret = null;
			int checkedPos = position;
			for (DataContainer container : mDatas) {
				if (checkedPos <= container.count + 1) {
					ret = container.data[checkedPos - 1];
					break;
				} else {
					checkedPos = checkedPos - (container.count + 1);
				}
			}
			return ret;
		}
	}
}
