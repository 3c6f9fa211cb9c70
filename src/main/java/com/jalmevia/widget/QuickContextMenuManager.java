/*
 * Shows a popup menu that anchors to a view and is built from an Android Menu. The menu's rows are
 * inflated into a QuickContextWindow, and clicks are routed back to either the menu item or a
 * listener. The window is created with this object as its OnFlowCallback. onAddItem fills the row
 * container and onReset empties it, so onReset must run between two fills. A row whose select mode
 * is 0 invokes its item and then dismisses the window. Mode 1 fills the window's list with
 * activities that resolve an intent, and mode 2 fills it with sub-items. Either way, onItemClick
 * reports the chosen entry to the OnListItemClickListener.
 */
package com.jalmevia.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmevia.photography.R;
import com.jalmevia.photography.activity.UploadEditorActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class QuickContextMenuManager implements
		QuickContextWindow.OnFlowCallback, View.OnClickListener,
        AdapterView.OnItemClickListener {

	public interface OnListItemClickListener {
	    
	    /**
	     * For a mode 1 pick, intent is an explicit intent for the chosen activity. For a mode 2
	     * pick, menuItem is the SubMenuItem and intent is null.
	     */
	    void onListItemClick(MenuItem menuItem, Intent intent);
	    
	}

	private LayoutInflater mInflater;
	private Context mContext;
	private QuickContextWindow mWindow;
	/**
	 * Holds the items whose rows are in the container. onAddItem appends to it and only onReset
	 * clears it.
	 */
	private ArrayList<QuickContextMenuItem> mList = new ArrayList<QuickContextMenuItem>(5);
	private OnListItemClickListener mOnItemClickListener;
	private PackageManager mPackageMgr;
	/**
	 * Row views that onReset removed, reused by obtainView so that refills skip inflation.
	 */
	private LinkedList<View> mActionPool = new LinkedList<View>();
	
	/**
	 * Caches a mode 1 list row's child views in the row's tag so that recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		ImageView icon;
		TextView title;
	}

	public QuickContextMenuManager(Context context, OnListItemClickListener listener) {

		this.mContext = context;
		this.mWindow = new QuickContextWindow(context, this);
		this.mInflater = LayoutInflater.from(context);
		this.mPackageMgr = context.getPackageManager();
		
		this.mOnItemClickListener = listener;
	}

	public void show(View targetView, Menu menu) {

		mWindow.show(targetView, menu);
	}

	/**
	 * Takes a pooled row if one exists, otherwise inflates a new one. The same text is set on both
	 * the label and its shadow view. The tag carries the QuickContextMenuItem, which onClick casts
	 * back, so the tag must be of that type.
	 */
	private synchronized View obtainView(ViewGroup parent, Drawable drawable, String item,
			Object tag) {
		View view = mActionPool.poll();
		if (view == null) {
			view = mInflater.inflate(R.layout.quickcontact_item, parent, false);
		}

		ImageView image = (ImageView) view.findViewById(R.id.option_icon);
		image.setImageDrawable(drawable);

		TextView text = (TextView) view.findViewById(R.id.desc);
		TextView shadow = (TextView) view.findViewById(R.id.desc_shadow);

		text.setText(item);
		shadow.setText(item);

		view.setOnClickListener(this);
		view.setTag(tag);
		return view;
	}

	@Override
	public void onShow() {

	}

	@Override
	public void onAddItem(ViewGroup parent, Menu menu) {

		// Rows go before the container's last child. For example, a container holding 2 children
		// gives index 1, so three items land at 1, 2 and 3 and the last child stays at the end.
		int index = parent.getChildCount() - 1;
		boolean addSuccess = false;
		if (menu != null) {
			// A QuickContextMenu supplies its visible items directly. Any other Menu is copied
			// item by item, keeping group, id, order, title, icon and menu info.
			if (menu instanceof QuickContextMenu) {
				mList.addAll(((QuickContextMenu) menu).getVisibleItems());
			} else {
				int menuSize = menu.size();
				for (int i = 0; i < menuSize; i++) {
					MenuItem item = menu.getItem(i);
					QuickContextMenuItem actionMenuItem = new QuickContextMenuItem(
							menu, item.getGroupId(), item.getItemId(), 0, item.getOrder(),
							item.getTitle());

					actionMenuItem.setIcon(item.getIcon());
					actionMenuItem.setMenuInfo(item.getMenuInfo());
					mList.add(actionMenuItem);
				}
			}
			
			for (QuickContextMenuItem item : mList) {
				View actionView = obtainView(parent, item.getIcon(), item.getTitle()
						.toString(), item);
				addSuccess = true;
				parent.addView(actionView, index++);
			}
		}
		
		// Covers a null menu as well as a menu with no items. Either way, a single no-data row is
		// shown.
		if (!addSuccess) {
			View view = mInflater.inflate(R.layout.quickcontact_item_nodata, parent, false);
			parent.addView(view, index++);
		}
	}

	@Override
	public void onDismiss() {

	}

	@Override
	public void onReset(ViewGroup parent) {
		mList.clear();
		
		// Keep the first and last child; recycle everything between them.
		while (parent.getChildCount() > 2) {
			View child = parent.getChildAt(1);
			releaseView(child);
			parent.removeViewAt(1);
		}
	}
	
	private synchronized void releaseView(View view) {
		mActionPool.offer(view);
	}

	private List<ComparableResolveInfoEx> resolvedActionMode(String action, String mimeType, boolean isAddNativeUploader) {
		List<ComparableResolveInfoEx> readyToShowResolveInfo = null;
		if (action != null) {
			Intent sendMultipleIntent = new Intent(action);
			sendMultipleIntent.setType(mimeType != null ? mimeType : "image/*");
			PackageManager pm = mPackageMgr;
			if (pm != null) {
				List<ResolveInfo> multiShareApps = pm.queryIntentActivities(sendMultipleIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				readyToShowResolveInfo = transResolveInfoToShareResolveInfo(multiShareApps);
				if (readyToShowResolveInfo != null && !readyToShowResolveInfo.isEmpty()) {
					Collections.sort(readyToShowResolveInfo);
				}
			}
		}
		
		return readyToShowResolveInfo;
	}
	
	/**
	 * Returns null rather than an empty list for null or empty input, so callers must check for
	 * both.
	 */
	private List<ComparableResolveInfoEx> transResolveInfoToShareResolveInfo(List<ResolveInfo> list) {
		List<ComparableResolveInfoEx> transList = null;
		if (list != null && !list.isEmpty()) {
			PackageManager pm = mPackageMgr;
			if (pm != null) {
				transList = new ArrayList<ComparableResolveInfoEx>(list.size());
				Iterator<ResolveInfo> itr = list.iterator();
				while (itr.hasNext()) {
					ResolveInfo resolveInfo = itr.next();
					ComparableResolveInfoEx shareResolveInfo = new ComparableResolveInfoEx(resolveInfo, 0, pm);
					transList.add(shareResolveInfo);
				}
			}
		}
		
		return transList;
	}

	private void addPrivilegeApp(List<ResolveInfo> list) {
		if (list != null) {
			PackageManager pm = mPackageMgr;
			Intent intent = new Intent(mContext, UploadEditorActivity.class);

			List<ResolveInfo> privilegeApps = pm.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			Iterator<ResolveInfo> itr = privilegeApps.iterator();
			while (itr.hasNext()) {
				ResolveInfo app = itr.next();
				if (app != null) {
					list.add(app);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		QuickContextMenuItem item = (QuickContextMenuItem) v.getTag();
		// Mode 0 runs the item. Any other mode marks the row checked and opens a secondary list in
		// the window.
		boolean callbackExecution = item.getSelectMode() == 0;

		if (callbackExecution) {
			// The Activity is asked only when the item's own invoke() returns false.
			if (!item.invoke() && (this.mContext instanceof Activity)) {
				((Activity) this.mContext).onMenuItemSelected(Window.FEATURE_CONTEXT_MENU,
						item);
			}
			mWindow.dismiss();

		} else {
			if (v instanceof Checkable) {
				Checkable checkedView = (Checkable) v;
				checkedView.setChecked(true);
				mWindow.setCheckedView(checkedView);
			}

			if (item.getSelectMode() == 1) {
				String actionStr = item.mResolvedAction;
				String mimeType = item.mResolveMimeType;
				// Reads the action and MIME type that the item carries to find which activities
				// can handle it.
				final List<ComparableResolveInfoEx> list = resolvedActionMode(actionStr, mimeType, item.mAddNativeUploader);

				// Returning here leaves the row marked checked but opens no list.
				if (list == null || list.isEmpty()) {
					return;
				}

				// onItemClick reads this item back through the AdapterView's tag to decide how to
				// treat a pick.
				mWindow.setListViewTag(item);
				mWindow.setListViewAdapter(new BaseAdapter() {

					@Override
					public int getCount() {
						return list.size();
					}

					@Override
					public Object getItem(int position) {
						return list.get(position);
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public View getView(int pos, View convertView,
							ViewGroup parent) {
						ViewHolder holder;
						if (convertView == null) {
							convertView = mInflater.inflate(
									R.layout.quickcontact_resolve_list_item,
									parent, false);
							holder = new ViewHolder();
							holder.title = (TextView) convertView
									.findViewById(R.id.text1);
							holder.icon = (ImageView) convertView
									.findViewById(R.id.icon);
							convertView.setTag(holder);
						} else {
							holder = (ViewHolder) convertView.getTag();
						}

						ComparableResolveInfoEx info = (ComparableResolveInfoEx) getItem(pos);
						// The label and icon are loaded through the PackageManager each time a row
						// is bound.
						holder.title.setText(info.resolveInfo.loadLabel(mPackageMgr));
						holder.icon.setImageDrawable(info.resolveInfo.loadIcon(mPackageMgr));
						return convertView;
					}
				});

			} else if (item.getSelectMode() == 2) {
				final ArrayList<QuickContextMenuItem.SubMenuItem> list = item.getSubMenuList();

				if (list == null || list.isEmpty()) {
					return;
				}

				mWindow.setListViewTag(item);
				mWindow.setListViewAdapter(new BaseAdapter() {

					@Override
					public int getCount() {
						return list.size();
					}

					@Override
					public Object getItem(int position) {
						return list.get(position);
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public View getView(int pos, View convertView,
							ViewGroup parent) {
						if (convertView == null) {
							convertView = mInflater.inflate(
									R.layout.quickcontact_resolve_list_item,
									parent, false);
						}

						TextView title = (TextView) convertView.findViewById(R.id.text1);
						ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
						// Sub-items have no icons, so the icon view shared with the mode 1 row
						// layout is hidden.
						icon.setVisibility(View.GONE);

						QuickContextMenuItem.SubMenuItem subMenu = (QuickContextMenuItem.SubMenuItem) getItem(pos);
						title.setText(subMenu.mTitle);
						// onItemClick reads the sub-item from the row's tag, not from the adapter.
						convertView.setTag(subMenu);
						return convertView;
					}
				});
			}

			// Runs for both list modes once an adapter has been set, then shows the list and
			// refreshes the window.
			mWindow.setOnListItemClickListener(this);
			mWindow.setResolveVisible(true);
			mWindow.forceUpdateScreen();
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Intent retIntent = null;
        QuickContextMenuItem tag = (QuickContextMenuItem) parent.getTag();
        Adapter adapter = parent.getAdapter();
        // The tag is the item that onClick set, so its mode matches the adapter that is shown.
        // Mode 1 builds an intent with the item's action aimed at the picked activity's package
        // and class.
        if (tag.getSelectMode() == 1) {
            ComparableResolveInfoEx shareResolveInfo = (ComparableResolveInfoEx) adapter.getItem(pos);
            ResolveInfo appResolveInfo = shareResolveInfo.resolveInfo;
            retIntent = new Intent(tag.mResolvedAction);
            retIntent.setComponent(new ComponentName(appResolveInfo.activityInfo.packageName, appResolveInfo.activityInfo.name));
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onListItemClick(tag, retIntent);
            }
            
        } else if (tag.getSelectMode() == 2) {
            QuickContextMenuItem.SubMenuItem itemTag = (QuickContextMenuItem.SubMenuItem) view.getTag();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onListItemClick(itemTag, retIntent);
            }
        }
        
    }

    public boolean isShown() {
        // Treats a missing window as not shown.
        return mWindow == null ? false : mWindow.isShown();
    }
    
    public void dismiss() {
        if (mWindow != null) {
            mWindow.dismiss();
        }
    }
}
