/*
 * Shows one album's photos in a full-screen gallery strip locked to a landscape orientation, with
 * per-photo and multi-photo actions such as share, set as, info, map, upload, delete, rotate,
 * crop, edit and slideshow. onCreate takes the album from IntentCache. Photos then come either
 * from retained configuration state or from message 1, posted after 500 ms, and showPhotos builds
 * a fresh PhotoGridAdapter when the album has photos. Menus lead into pick mode, where one tap
 * runs an action, or select mode, where confirm and cancel buttons end in performSelectAction;
 * exitSelectionMode returns the gallery to mode 0. Rotate, delete and thumbnail work runs with the
 * adapter's observer paused and is bracketed by dialog-request messages 6 and 7, while other
 * screens receive data through IntentCache and report back through request codes 200 and 1048577.
 */
package com.jalmevia.photography.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmevia.decode.Media;
import com.jalmevia.decode.MediaDecodeException;
import com.jalmevia.photography.R;
import com.jalmevia.photography.data.Album;
import com.jalmevia.photography.data.LocalPhoto;
import com.jalmevia.photography.data.Photo;
import com.jalmevia.photography.data.PhotoDataCenter;
import com.jalmevia.photography.data.PhotoOperations;
import com.jalmevia.photography.data.SortType;
import com.jalmevia.photography.data.UploadAlbum;
import com.jalmevia.photography.data.UploadPhoto;
import com.jalmevia.photography.slideshow.SlideshowActivity;
import com.jalmevia.util.AppLog;
import com.jalmevia.util.Analytics;
import com.jalmevia.util.SelectionUtil;
import com.jalmevia.widget.Gallery;
import com.jalmevia.widget.ContextMenuBuilder;
import com.jalmevia.widget.ContextMenuHelper;
import com.jalmevia.widget.MenuCallback;
import com.jalmevia.widget.MenuInflaterWrapper;
import com.jalmevia.widget.QuickMenuListener;
import com.jalmevia.widget.ShareMenuHelper;
import com.jalmevia.widget.WaitDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * One activity serves as the context-menu item listener, the gallery tap listener and the
 * quick-menu listener. gallery.getMode() is 0 normally, 1 in pick mode and 2 in select mode, and
 * several callbacks return early when it is not 0.
 */
public class GalleryActivity extends CommonActivity implements
		OnMenuItemClickListener, OnItemClickListener, QuickMenuListener {

	Gallery gallery;

	/**
	 * Target Intents supplied by onQuickMenuItem. sharePhoto, setAsPhoto and performSelectAction
	 * only fill in data and start them, so they must already be set when those run.
	 */
	Intent setAsIntent;
	Intent shareIntent;

	/**
	 * The album on screen: taken from albums at the index in the start Intent, from retained
	 * state, or from IntentCache after a details result.
	 */
	Album album;
	/**
	 * Replaced by showPhotos, which releases the previous instance first, and by restoreState;
	 * onDestroy releases and closes the last one.
	 */
	PhotoGridAdapter adapter;

	/**
	 * Position to show once the view returns, or -1 for none. It is set from the start Intent, by
	 * openInformation before leaving and by a request-200 result, and it is cleared once onResume
	 * applies it.
	 */
	int pendingScrollPosition = -1;
	/**
	 * Default order until loadSortPreference reads the stored preference; openDetails passes its
	 * value on to DetailsActivity.
	 */
	SortType sortType = SortType.SORT_PHOTO_BY_LATEST;
	/**
	 * Read from the album in onCreate and handed to dataCenter.startSession on every resume.
	 */
	private long sessionKey;

	/**
	 * At resume with an album loaded, this makes onResume refresh the data center and post message
	 * 17 instead of message 1. In onActivityResult it also makes the album be taken back from
	 * IntentCache.
	 */
	boolean returningFromDetails;
	boolean needsReload; // Activity是否需要重新加载

	/**
	 * Shared PhotoDataCenter instance; the delete, rotate and recreate paths change it together
	 * with album so both handle the same positions.
	 */
	PhotoDataCenter dataCenter;
	/**
	 * Every album passed in through IntentCache, kept for onRetainNonConfigurationInstance; the
	 * handler operations stop early while it is null.
	 */
	private Album[] albums;

	/**
	 * Created on first use by showActionMenu or showMenu and released in onDestroy.
	 */
	private ShareMenuHelper shareMenu;

	private PhotoInfoHandler mapHelper;

	/**
	 * Position picked from a context or quick menu. While set, rotatePhotos rotates only that
	 * photo instead of entering select mode.
	 */
	private int[] rotateIndexes;

	/**
	 * Receives the numbered UI messages such as 1, 3, 6, 7, 8 and 17; the inherited mainHandler
	 * carries messages 9, 16 and 18.
	 */
	Handler handler = new MainHandlerCallback(this);

	/**
	 * Posted to mainHandler by reloadAfterScan, as reloadTask is by reloadPhotos; onDestroy
	 * removes both.
	 */
	private Runnable scanWaitTask = new LoadPhotosTask(this);

	private Runnable reloadTask = new RefreshTask(this);

	Runnable updateTask = new MediaScanTask(this);

	/**
	 * Registered in onCreate and unregistered in onDestroy; building it with handler makes its
	 * change callbacks arrive on that handler.
	 */
	private ContentObserver mediaObserver = new MediaContentObserver(this,
			handler);

	private Runnable unusedTask = new UnusedTask(this);

	/**
	 * Registered only between onPause and the next onResume, so it hears preference changes made
	 * while this activity is not in front.
	 */
	private OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(
			this);

	/**
	 * Re-read from Settings on each resume; in onCreateContextMenu it decides whether
	 * contextMenuHelper builds the menu.
	 */
	private boolean customMenuEnabled;

	private ContextMenuHelper contextMenuHelper;

	private View.OnClickListener leftClickListener = new LeftClickListener(
			this);
	private View.OnClickListener rightClickListener = new RightClickListener(
			this);

	/**
	 * Posted to handler 2000 ms after each resume and removed in onPause.
	 */
	private Runnable mediaScanCheckTask = new MediaScanCheckTask(this);

	/**
	 * Stays null if decoding the cover throws, and the header and cover image then get null.
	 */
	private Media coverMedia;

	TextView photoNameView;

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// UI State
	// //////////////////////////////////////////////////////////////////////////////////////////////

	final synchronized void reloadPhotos() {
		// The status text is set before reloadTask is queued, so it shows while the task waits;
		// reloadAfterScan uses the same lock on the activity.
		setBottomMessage(R.string.bottom_msg_get_photos);
		mainHandler.post(reloadTask);
	}

	final void loadSortPreference() {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
		// The order is stored as a string: "0" is latest, "1" oldest and "2" alphabetical. Any
		// other number, such as "7", or text that makes parseInt throw falls back to latest, while
		// a missing key keeps the current sortType.
		String sort = s.getString("photos_sort", null);
		try {
			if (sort != null) {
				int value = Integer.parseInt(sort);
				if (value == 0) {
					sortType = SortType.SORT_PHOTO_BY_LATEST;
				} else if (value == 1) {
					sortType = SortType.SORT_PHOTO_BY_OLDEST;
				} else if (value == 2) {
					sortType = SortType.SORT_PHOTO_BY_ALPHABETICAL;
				} else {
					sortType = SortType.SORT_PHOTO_BY_LATEST;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sortType = SortType.SORT_PHOTO_BY_LATEST;
		}
	}

	private void unregisterPreferenceListener() {
		// Undoes the registration made in onPause. Unregistering a listener that was never added,
		// as on the first resume, removes nothing.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}

	final void updateHeader() {
		// Does nothing until the superclass has a header. The summary is the localized label
		// followed directly by the count, so a count of 12 appends "12".
		if (header != null) {
			header.setCover(coverMedia != null ? coverMedia.cover : null);
			header.setTitle(album.getId());
			header.setLocation(album.getPath());
			header.setSummary(getString(R.string.local_header_summary)
					+ album.getCount());
			header.invalidate();
		}
	}

	final void switchToGridView() {
		// Copying the Intent gives PhotoActivity the same extras; only the start index is
		// replaced, with 0 when there is no gallery. Finishing this activity leaves just the grid
		// screen.
		Intent intent = new Intent(getIntent());
		intent.setClass(this, PhotoActivity.class);
		intent.putExtra("intent_start_view_index", gallery == null ? 0 : gallery.getSelectedItemPosition());
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.scale_alpha_out, 0);
	}

	final void exitSelectionMode() {
		// Undoes startPickMode and startSelectMode: setupViews puts back this activity's
		// item-click listener and normal buttons, which those modes replaced.
		SelectionUtil.stop(this, true);
		gallery.setMode(0);
		clearSelection();
		setupViews();
		adapter.notifyDataSetChanged();
	}

	final void startUpload() {
		Intent intent = new Intent();
		intent.setClass(this, UploadEditorActivity.class);
		ArrayList<Integer> selected = getSelectedPositions();
		ArrayList<UploadPhoto> list = new ArrayList<UploadPhoto>();
		// Positions with no photo are skipped, and each remaining photo must be a LocalPhoto for
		// the cast. The upload album travels through IntentCache, so UploadEditorActivity gets an
		// Intent without extras.
		for (int position : selected) {
			Photo photo = album.getPhoto(position);
			if (photo != null) {
				list.add(new UploadPhoto(position, (LocalPhoto) photo));
			}
		}
		UploadPhoto[] photos = new UploadPhoto[list.size()];
		list.toArray(photos);
		IntentCache.put("intent_upload_album", new UploadAlbum(album.getId(), album.getName(), photos));
		startActivity(intent);
	}

	private void clearSelection() {
		// The null checks let this run from onDestroy even when onCreate finished before gallery
		// and adapter were set.
		if (gallery != null) {
			gallery.setMode(0);
		}
		if (adapter != null) {
			adapter.clear();
		}
		refreshViews();
	}

	private void showActionMenu(int flag, MenuCallback menuCallback) {
		if (shareMenu == null) {
			shareMenu = new ShareMenuHelper(this);
		}
		// A null callback is replaced with EmptyShareCallback; flag picks which kind of menu
		// ShareMenuHelper shows.
		if (menuCallback == null) {
			menuCallback = new EmptyShareCallback(this);
		}
		shareMenu.show(flag, 0, menuCallback);
	}

	private void openInformation(int position, boolean intercept) {
		Photo photo = (Photo) adapter.getItem(position);
		Intent intent = new Intent();
		intent.setClass(this, InformationActivity.class);
		// intercept is passed as focus_input and is true only for rename. The current gallery
		// position is kept so the request-200 result can restore it.
		intent.putExtra("focus_input", intercept);
		IntentCache.put("intent_photo", photo);
		pendingScrollPosition = gallery.getSelectedItemPosition();
		startActivityForResult(intent, 200);
	}

	static void showPhotos(GalleryActivity activity, int position) {
		// Static so helper callbacks holding the activity can call it. For a non-empty album it
		// releases any old adapter, refreshes the data center, installs a new adapter that loads
		// from 0 and selects position when it is 0 or more. A null or empty photo array only shows
		// the no-photo message and leaves the old adapter in place.
		Photo[] photos = activity.album.getPhotos();
		if (photos != null && photos.length > 0) {
			activity.updateHeader();
			if (activity.adapter != null) {
				activity.adapter.release();
				activity.dataCenter.refresh();
			}
			activity.adapter = new PhotoGridAdapter(activity);
			activity.gallery.setAdapter(activity.adapter);
			activity.gallery.setOnItemSelectedListener(activity.adapter);
			activity.gallery.setCallbackDuringFling(false);
			activity.adapter.notifyDataSetChanged();
			activity.adapter.setLoadPosition(0);
			activity.adapter.ensureLoaded();
			if (position >= 0) {
				activity.gallery.setSelection(position);
			}
			activity.onDataLoaded();
		} else {
			AppLog.info("GalleryActivity", "there is no photos found");
			activity.showMessage(R.string.bottom_msg_no_photo);
		}
	}

	static void performPickAction(GalleryActivity activity, int action, int position) {
		// Action codes set by startPickMode: 1 share, 2 set as, 3 info, 6 map, 4 upload, 8 delete,
		// 11 crop and 12 external edit; any other code does nothing. Every path ends by leaving
		// selection mode.
		if (action == 1) {
			activity.sharePhoto(position);
		} else if (action == 2) {
			activity.setAsPhoto(position);
		} else if (action == 3) {
			activity.openInformation(position, false);
		} else if (action == 6) {
			activity.showOnMap(position);
		} else if (action == 4) {
			// startUpload reads the current selection, so the tapped position is selected first.
			activity.selectItem(position);
			activity.startUpload();
		} else if (action == 8) {
			activity.deletePhoto(position);
		} else if (action == 11) {
			activity.cropPhoto(position);
		} else if (action == 12) {
			Photo photo = (Photo) activity.adapter.getItem(position);
			Uri uri = photo.getUri();
			String path = photo.getPath();
			Intent intent = new Intent("com.jalmevia.photography.ACTION.EDIT");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(uri, "image/*");
			intent.putExtra(Intent.EXTRA_STREAM, path);
			// If no activity handles this action, the exception is swallowed and nothing is shown.
			try {
				activity.startActivityForResult(intent, 1010);
			} catch (Exception e) {
				// no editor available
			}
		}
		activity.exitSelectionMode();
	}

	static void performSelectAction(GalleryActivity activity, boolean confirmed, int action) {
		// A cancel skips every action, but selection mode is left either way. Action 1 shares all
		// selected photos in one Intent, 4 uploads them, 8 asks for delete confirmation, and 9 and
		// 10 rotate by -90 and 90 degrees.
		if (confirmed) {
			if (action == 1) {
				if (activity.album != null) {
					ArrayList<Integer> selected = activity.getSelectedPositions();
					if (selected != null && selected.size() > 0) {
						ArrayList<Uri> uris = new ArrayList<Uri>();
						for (int position : selected) {
							Photo photo = activity.album.getPhoto(position);
							if (photo != null) {
								Uri uri = photo.getUri();
								if (uri != null) {
									uris.add(uri);
								}
							}
						}
						// Null photos or URIs are skipped; if none remain, no share activity
						// starts.
						if (uris.size() > 0) {
							activity.shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							activity.shareIntent.setType("image/*");
							activity.startActivity(activity.shareIntent);
						}
					}
				}
			} else if (action == 4) {
				activity.startUpload();
			} else if (action == 8) {
				// Three selected photos, for example, give a message with count 3 and
				// delete_indexs holding their three positions, which setupDeleteDialog reads back.
				DialogRequest args = new DialogRequest(activity);
				args.code = 131072;
				ArrayList<Integer> selected = activity.getSelectedPositions();
				int[] positions = SelectionUtil.toIntArray(selected);
				args.args.putString("delete_message",
						activity.getString(R.string.alert_msg_confirm_delete_photos,
								Integer.valueOf(selected.size())));
				args.args.putIntArray("delete_indexs", positions);
				Message.obtain(activity.handler, 6, args).sendToTarget();
			} else if (action == 9) {
				activity.rotateSelected(-90);
			} else if (action == 10) {
				activity.rotateSelected(90);
			}
		}
		activity.exitSelectionMode();
	}

	private void setSortType(SortType newSortType) {
		// Choosing the order already in use posts nothing. A change posts message 1, the same one
		// onCreate posts when nothing was restored.
		if (newSortType != sortType) {
			String message = "Sort Type " + newSortType;
			sortType = newSortType;
			handler.sendEmptyMessage(1);
		}
	}

	private void showMenu(MenuCallback menuCallback) {
		if (shareMenu == null) {
			shareMenu = new ShareMenuHelper(this);
		}
		if (menuCallback == null) {
			// A null callback becomes SetAsMenuCallback; the ShareMenuHelper is shared with
			// showActionMenu.
			menuCallback = new SetAsMenuCallback(this);
		}
		shareMenu.show(menuCallback);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Action
	// //////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected final void onScanStarted() {
		super.onScanStarted();
		setBottomMessage(R.string.bottom_msg_wait_media_scanner);
	}

	@Override
	protected final void onLoadFinished() {
		super.onLoadFinished();
		setBottomMessage(R.string.bottom_msg_wait_for_finish);
		// The data center is refreshed before message 1 is queued, so that message is handled
		// against refreshed data.
		dataCenter.refresh();
		handler.sendEmptyMessage(1);
	}

	@Override
	public final void onQuickMenuItem(MenuItem item, Intent actionIntent) {
		// The item's menu info must be an AdapterContextMenuInfo; its position is the photo acted
		// on.
		int selected = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		if (item.getItemId() == R.id.menu_share) {
			if (isPickIntent(actionIntent)) {
				// upload
				String eventCode = "action-gallery-quick-menu-picasa";
				if (isFacebook(actionIntent)) {
					eventCode = "action-gallery-quick-menu-facebook";
				} else if (isTwitter(actionIntent)) {
					eventCode = "action-gallery-quick-menu-twitter";
				}
				Analytics.track(eventCode);
				uploadPhoto(selected);
			} else {
				// share
				Analytics.track("action-gallery-quick-menu-share");
				// The chosen Intent is stored so sharePhoto can add the stream and type to it.
				shareIntent = actionIntent;
				sharePhoto(selected);
			}
		} else if (item.getItemId() == R.id.menu_set_as) {
			Analytics.track("action-gallery-quick-menu-setas");
			setAsIntent = actionIntent;
			setAsPhoto(selected);
		} else if (item.getItemId() == R.id.sub_menu_rotate_left) {
			Analytics.track("action-gallery-quick-menu-rotate_left");
			// A one-element index array makes rotatePhotos rotate only this photo.
			rotateIndexes = new int[] { selected };
			rotatePhotos(-90);
		} else if (item.getItemId() == R.id.sub_menu_rotate_right) {
			Analytics.track("action-gallery-quick-menu-rotate_right");
			rotateIndexes = new int[] { selected };
			rotatePhotos(90);
		}
	}

	private void startSlideshow(Uri audio) {
		Intent intent = new Intent();
		intent.setClass(this, SlideshowActivity.class);
		intent.putExtra("play_all", false);
		// audio is null for the plain slideshow. The album goes as an Intent extra here, not
		// through IntentCache as it does for details.
		intent.putExtra("slideshow_music", audio);
		intent.putExtra("intent_album", album);
		startActivity(intent);
	}

	private void rotatePhotos(final int orientation) {
		// With stored indexes the rotation is queued on mainHandler as message 9, with the degrees
		// in arg1. Without them, select mode starts so the user can pick photos: 90 maps to action
		// 10 and -90 to action 9, which performSelectAction turns back into the same degrees.
		if (rotateIndexes != null) {
			Message.obtain(mainHandler, 9, orientation, 0,
					rotateIndexes).sendToTarget();
		} else {
			startSelectMode(orientation == 90 ? 10 : 9);
		}
		// Cleared in both cases so a later menu rotate is not tied to an old position.
		rotateIndexes = null;
	}

	final void sharePhoto(int currentPosition) {
		// Returns without an album; a missing photo skips the share but still leaves selection
		// mode.
		if (album == null) {
			return;
		}
		Photo p = album.getPhoto(currentPosition);
		if (p != null) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, p.getUri());
			shareIntent.setType(p.getMimeType());
			startActivity(shareIntent);
		}
		exitSelectionMode();
	}

	static void resetScrollPosition(GalleryActivity activity) {
		activity.pendingScrollPosition = -1;
	}

	final void rotateSelected(int orientation) {
		// All selected positions go in one message 9, and handleMessage rotates them together.
		int[] selected = SelectionUtil.toIntArray(getSelectedPositions());
		Message.obtain(mainHandler, 9, orientation, 0, selected)
				.sendToTarget();
	}

	final void setAsPhoto(int currentPosition) {
		Photo p = album.getPhoto(currentPosition);
		if (p != null) {
			// The photo's rotation goes along as photo_degrees, with its URI and MIME type.
			setAsIntent.putExtra("photo_degrees", p.getDegrees());
			setAsIntent.setDataAndType(p.getUri(), p.getMimeType());
			startActivity(setAsIntent);
		}
		exitSelectionMode();
	}

	final void startPickMode(final int action) {
		// In pick mode the next tap goes to PickItemClickListener with this action;
		// exitSelectionMode restores the normal listener.
		SelectionUtil.start(this);
		gallery.setMode(1);
		showMessage(R.string.bottom_msg_choose_photo);
		gallery.setOnItemClickListener(new PickItemClickListener(this, action));
		adapter.notifyDataSetChanged();
	}

	final void startSelectMode(final int action) {
		// In select mode taps go to ItemClickListener, and the left and right buttons become
		// confirm and cancel, each carrying this action.
		SelectionUtil.start(this);
		gallery.setMode(2);
		onSelectionChanged();
		setLeftButton(confirmText, new ConfirmDeleteListener(this, action));
		setRightButton(cancelText, new CancelDeleteListener(this, action));
		gallery.setOnItemClickListener(new ItemClickListener(this));
		adapter.notifyDataSetChanged();
	}

	private void openDetails(int currentPosition) {
		// The album goes through IntentCache, and request 200 lets onActivityResult read back the
		// position the user reached in details.
		Intent intent = new Intent();
		intent.setClass(this, DetailsActivity.class);
		IntentCache.put("intent_album", album);
		intent.putExtra("intent_start_view_index", currentPosition);
		intent.putExtra("sort_type", sortType.getValue());
		startActivityForResult(intent, 200);
		overridePendingTransition(R.anim.scale_alpha_in, 0);
		if (adapter != null) {
			adapter.prepareForDetails();
		}
	}

	final void showOnMap(final int currentPosition) {
		// Uses the adapter's item, not album.getPhoto; mapHelper was created in onCreate with
		// handler.
		Photo photo = (Photo) adapter.getItem(currentPosition);
		mapHelper.show(photo);
	}

	final void uploadPhoto(int currentPosition) {
		// Single-photo form of startUpload: nothing happens for a missing photo, and the photo
		// must be a LocalPhoto.
		Photo photo = album.getPhoto(currentPosition);
		if (photo != null) {
			UploadPhoto[] photos = new UploadPhoto[] { new UploadPhoto(currentPosition, (LocalPhoto) photo) };
			IntentCache.put("intent_upload_album", new UploadAlbum(album.getId(), album.getName(), photos));
			Intent intent = new Intent();
			intent.setClass(this, UploadEditorActivity.class);
			startActivity(intent);
		}
	}

	final void deletePhoto(int currentPosition) {
		// Only builds the confirmation request, dialog id 131072 with delete_index; the delete
		// runs after the user confirms.
		Photo photo = (Photo) adapter.getItem(currentPosition);
		DialogRequest args = new DialogRequest(this);
		args.code = 131072;
		args.args.putInt("delete_index", currentPosition);
		args.args.putString(
				"delete_message",
				this.getString(R.string.alert_msg_confirm_delete_photo,
						photo.getName()));
		Message.obtain(handler, 6, args).sendToTarget();
	}

	final void cropPhoto(int currentPosition) {
		Photo photo = album.getPhoto(currentPosition);
		// A missing photo is logged and ignored; the crop screen gets the photo's URI, MIME type
		// and rotation.
		if (photo == null) {
			AppLog.info("GalleryActivity", "changeToCrop: can not find photo for position " + currentPosition);
			return;
		}
		Intent intent = new Intent(this, CropImage.class);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		intent.setDataAndType(photo.getUri(), photo.getMimeType());
		intent.putExtra("photo_degrees", photo.getDegrees());
		startActivity(intent);
	}

	/**
	 * isMultiple selects the plural model update; otherwise only positions[0] is removed. The
	 * adapter observer stays paused until the adapter has been refreshed.
	 */
	private void deletePhotos(boolean isMultiple, int[] positions) {
		DialogRequest args = new DialogRequest(this);
		// Without the inherited operations or the albums array, nothing is deleted and no messages
		// are sent.
		if (operations == null || albums == null) {
			AppLog.info("GalleryActivity", "data center not created");
			return;
		}

		SelectionUtil.start(this);
		if (adapter != null) {
			adapter.pauseObserver();
		}

		boolean succeed = false;
		// Photos are looked up before anything is removed, so the positions still match album;
		// null positions leave succeed false.
		if (positions != null) {
			ArrayList<Photo> list = new ArrayList<Photo>();
			for (int position : positions) {
				Photo photo = album.getPhoto(position);
				if (photo != null) {
					list.add(photo);
				}
			}
			Photo[] photos = new Photo[list.size()];
			list.toArray(photos);
			succeed = PhotoOperations.delete(this, photos);
			if (succeed && adapter != null) {
				adapter.removePhotos(photos);
			}
		}
		// The view and both models change only when PhotoOperations.delete reports success.
		// Deleting position 4 alone, for example, calls dataCenter.removePhoto(4) and
		// album.removePhoto(4).
		if (succeed) {
			// update gallery
			if (adapter != null) {
				adapter.removePositions(positions);
			}

			// update data model
			if (isMultiple) {
				dataCenter.removePhotos(positions);
				album.removePhotos(positions);
			} else {
				dataCenter.removePhoto(positions[0]);
				album.removePhoto(positions[0]);
			}
		}

		// 65536 is one of the wait-dialog ids in createDialog; message 7 carries it whether or not
		// the delete succeeded.
		args.code = 65536;
		Message.obtain(handler, 7, args).sendToTarget();

		if (adapter != null) {
			adapter.refreshData();
			adapter.selectPosition(adapter.currentPosition());
			adapter.notifyUpdated();
		}
		if (adapter != null) {
			adapter.resumeObserver();
		}
		// Sent after the observer resumes. A details result also sends 8, and the rotate and
		// recreate paths send 3.
		handler.sendEmptyMessage(8);
		handler.sendEmptyMessage(3);

		SelectionUtil.stop(this, true);
	}

	private boolean applyPhotoOperation(int[] positions, int action) {
		// Positions with no photo are dropped. action is the rotation in degrees from message 9's
		// arg1, passed on to PhotoOperations.apply.
		ArrayList<Photo> list = new ArrayList<Photo>();
		for (int position : positions) {
			Photo photo = album.getPhoto(position);
			if (photo != null) {
				list.add(photo);
			}
		}
		Photo[] photos = new Photo[list.size()];
		list.toArray(photos);
		return PhotoOperations.apply(this, photos, action);
	}

	private boolean restoreState() {
		// Reads the ConfigState that onRetainNonConfigurationInstance built. It counts as restored
		// only when albums and an album with photos come back, and then a new adapter shows the
		// saved position without loading again. Any exception, such as a failed cast, also returns
		// false, and onCreate then posts message 1.
		Object data = getLastNonConfigurationInstance();
		boolean hasRestored = data != null;
		try {
			if (hasRestored) {
				ConfigState state = (ConfigState) data;
				int pos = (Integer) state.get("adapter_idx", 0);
				albums = (Album[]) state.get("adapter_data", null);
				album = (Album) state.get("current_album", null);
				if (albums == null || album == null || album.getSize() <= 0
						|| album.getPhotos() == null
						|| album.getPhotos().length <= 0) {
					hasRestored = false;
				} else {
					adapter = new PhotoGridAdapter(this);
					updateHeader();

					gallery.setAdapter(adapter);
					gallery.setSelection(pos);
					gallery.setOnItemSelectedListener(adapter);
					gallery.setCallbackDuringFling(false);
				}

				// Dialog data is taken back even when the album check failed.
				dialogData = (Bundle) state.get("dialog_data", null);
			}
		} catch (Exception e) {
			AppLog.error("GalleryActivity","restore data from non-config change object occur error", e);
			hasRestored = false;
		}
		return hasRestored;
	}

	final synchronized void reloadAfterScan() {
		// Shows the media-scanner text while a scan is running and the loading text otherwise,
		// then queues scanWaitTask.
		setBottomMessage(SelectionUtil.isMediaScanning(this) ? R.string.bottom_msg_wait_media_scanner : R.string.bottom_msg_get_photos);
		mainHandler.post(scanWaitTask);
	}

	@Override
	protected final void handleMessage(Message msg) {
		// Rotate (9) and recreate (16) follow one pattern. Request 196608 goes out as message 6,
		// the observer is paused, the work runs, then the adapter is refreshed and 3 is sent. The
		// finally block resumes the observer, stops selection and sends message 7 with the same
		// request even if the work throws.
		switch (msg.what) {
		case 9: {
			int[] indexes = null;
			// An obj that is not an int[] leaves indexes null.
			if (msg.obj != null && msg.obj instanceof int[]) {
				indexes = (int[]) msg.obj;
			}
			final int orientation = msg.arg1;
			if (operations == null || albums == null) {
				AppLog.info("GalleryActivity", "data center not created");
				return;
			}

			DialogRequest dialogRequest = new DialogRequest(this);
			dialogRequest.code = 196608;

			SelectionUtil.start(this);

			Message.obtain(handler, 6, dialogRequest).sendToTarget();
			try {
				if (adapter != null) {
					adapter.pauseObserver();
				}
				// The data center is updated only when PhotoOperations.apply succeeds.
				if (applyPhotoOperation(indexes, orientation)) {
					dataCenter.applyOperation(indexes);
				}
				if (adapter != null) {
					adapter.refreshData();
					adapter.selectPosition(adapter.currentPosition());
					adapter.notifyUpdated();
				}
				handler.sendEmptyMessage(3);
			} finally {
				if (adapter != null) {
					adapter.resumeObserver();
				}
				SelectionUtil.stop(this, true);
				Message.obtain(handler, 7, dialogRequest)
						.sendToTarget();
			}

			break;
		}
		case 4: {
			int pos = msg.arg1;
			AppLog.info("GalleryActivity", "deleted pos " + pos);
			// Single delete: the position arrives in arg1 and is wrapped in a one-element array.
			deletePhotos(false, new int[] { pos });
			break;
		}
		case 5: {
			int[] positions = null;
			if (msg.obj != null && msg.obj instanceof int[]) {
				positions = (int[]) msg.obj;
			}
			deletePhotos(true, positions);
			break;
		}
		case 16: {
			int position = msg.arg1;
			if (operations == null || albums == null) {
				AppLog.info("GalleryActivity", "data center not created");
				return;
			}
			// A negative position or a missing photo is rejected before any dialog request is
			// sent.
			if (position < 0) {
				AppLog.info("GalleryActivity", "recreate position " + position + " is not valide");
				return;
			}
			Photo pic = album.getPhoto(position);
			if (pic == null) {
				AppLog.info("GalleryActivity", "can not find photo for position " + position + " to recreate thumbnail");
				return;
			}

			DialogRequest dialogRequest = new DialogRequest(this);
			dialogRequest.code = 196608;
			SelectionUtil.start(this);
			Message.obtain(handler, 6, dialogRequest).sendToTarget();
			try {
				if (adapter != null) {
					adapter.pauseObserver();
				}
				// The thumbnail is recreated only when the photo reports it needs it, but the
				// adapter is refreshed and this position selected either way.
				if (pic.needsRecreate()) {
					dataCenter.recreateThumbnail(position);
				}
				if (adapter != null) {
					adapter.refreshData();
					adapter.selectPosition(position);
					adapter.notifyUpdated();
				}
				handler.sendEmptyMessage(3);
			} finally {
				if (adapter != null) {
					adapter.resumeObserver();
				}
				SelectionUtil.stop(this, true);
				Message.obtain(handler, 7, dialogRequest).sendToTarget();
			}
			break;
		}
		case 18: {
			// Queued by onResume 500 ms after each resume; message 19 is sent only while the media
			// scanner is running.
			boolean scanning = SelectionUtil.isMediaScanning(this);
			String message = "isMediaScanning " + scanning;
			if (scanning) {
				handler.sendEmptyMessage(19);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected final void setupViews() {
		super.setupViews();
		// Puts back the standard tap listener and buttons; while isPickMode() holds, both side
		// buttons get icon 0.
		gallery.setOnItemClickListener(this);
		setLeftButton(isPickMode() ? 0 : leftIcon, leftClickListener);
		setRightButton(isPickMode() ? 0 : rightIcon, rightClickListener);
		updateButtons();
	}

	@Override
	protected final void showParentFolder() {
		// Uses the folder of the album's first photo, so a path ending in /DCIM/a.jpg resolves its
		// DCIM folder. An empty album, a null path or a path with no parent falls back to the
		// superclass.
		Photo firstPhoto = album != null ? album.getPhoto(0) : null;
		String path = firstPhoto != null ? firstPhoto.getPath() : null;
		if (path == null) {
			super.showParentFolder();
		} else {
			File file = new File(path);
			String parent = file.getParent();
			if (parent == null) {
				super.showParentFolder();
			} else {
				dataPath = DataPathHelper.resolve(this, parent);
			}
		}
	}

	@Override
	protected final void onSelectionChanged() {
		super.onSelectionChanged();
		// The prompt shows only while a selection is in progress.
		if (isSelecting()) {
			showMessage(R.string.bottom_msg_choose_photos);
		}
	}

	@Override
	protected final Dialog createDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Built with an empty message and buttons that do nothing; setupDeleteDialog fills both
		// from the request's args.
		case 131072:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_delete)
					.setNegativeButton(R.string.btn_cancel, null)
					.setPositiveButton(R.string.btn_ok, null).setMessage("");
			dialog = builder.create();
			break;
		case 65536:
		// These three ids share one WaitDialog with the same wait text.
		case 196608:
		case 262144:
			dialog = new WaitDialog(this);
			((WaitDialog) dialog)
					.setMessage(getString(R.string.alert_msg_wait_for_delete));
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected final void setupDeleteDialog(final int id, Dialog dialog,
			Bundle args) {
		// Without args the dialog keeps its placeholder message and inert buttons.
		if (args == null) {
			return;
		}
		if (id == 131072) {
			AlertDialog alert = (AlertDialog) dialog;
			// A single delete sets delete_index and leaves delete_indexs null. A multiple delete
			// sets only delete_indexs, so getInt returns 0 here; DeleteConfirmCallback receives
			// both.
			int deleteIndex = args.getInt("delete_index");
			int[] selected = args.getIntArray("delete_indexs");
			alert.setMessage(args.getString("delete_message"));
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new CancelCallback(this));
			alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok), new DeleteConfirmCallback(this, selected, deleteIndex));
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// Core Callbacks
	// //////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// DataPathHelper sees every result first. dataPath is cleared in finally on every
			// path, including this early return.
			if (DataPathHelper.handleResult(this, requestCode, resultCode, data, dataPath)) {
				return;
			}

			// Request 200 comes from openDetails or openInformation; the returned index, -1 by
			// default, becomes pendingScrollPosition.
			if (requestCode == 200
					&& resultCode == RESULT_OK && data != null) {
				pendingScrollPosition = data.getIntExtra("intent_start_view_index", -1);
				String message = "onActivityResult, mDetailsBackPos" + pendingScrollPosition;
				if (returningFromDetails) {
					album = (Album) IntentCache.get("intent_album");
				}
				handler.sendEmptyMessage(8);
			} else if (requestCode == 1048577 && resultCode == RESULT_OK) {
				Uri music = data.getData();
				startSlideshow(music);
			}

		} finally {
			dataPath = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves pick or select mode; only in normal mode does it close the activity.
		if (gallery.getMode() != 0) {
			exitSelectionMode();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.init();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display d = getWindowManager().getDefaultDisplay();
		int rotation;
		// Older platform releases lack getRotation and throw NoSuchMethodError, so the deprecated
		// getOrientation is used instead.
		try {
			rotation = d.getRotation();
		} catch (NoSuchMethodError e) {
			AppLog.error("", "NoSuchMethod Display.getRotation()");
			rotation = d.getOrientation();
		}

		// Locks to one of the two landscape orientations: portrait at ROTATION_90 requests reverse
		// landscape, while landscape at ROTATION_90 requests plain landscape. Any other
		// configuration orientation leaves the request unchanged.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_90) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}

		boolean isPickMode = isPickMode();

		// A negative index, a missing array or a null entry ends the activity before any view is
		// set up.
		albums = (Album[]) IntentCache.get("intent_albums");
		int position = getIntent().getIntExtra("intent_album_index", -1);
		if (position < 0 || albums == null) {
			finish();
			return;
		}
		album = albums[position];
		if (album == null) {
			finish();
			return;
		}
		sessionKey = album.getSessionKey();

		dataCenter = PhotoDataCenter.getInstance();
		loadSortPreference();

		try {
			coverMedia = album.getCover();
		} catch (MediaDecodeException e) {
			e.printStackTrace();
		}
		// The start index is taken once and reset to -1 in the Intent, so later reads of this
		// Intent do not jump to it again.
		pendingScrollPosition = getIntent().getIntExtra("intent_start_view_index", -1);
		getIntent().putExtra("intent_start_view_index", -1);

		setLayout(R.layout.gallery_layout, new GalleryViewSetup(this, album.getId(), isPickMode ? 0 : leftIcon,
				isPickMode ? 0 : rightIcon, leftClickListener, rightClickListener), false);
		String coverMessage = "get album cover succeed? " + (coverMedia != null);

		setCoverImage(coverMedia != null ? coverMedia.cover : null);

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		gallery.setOnItemClickListener(this);
		gallery.setOnCreateContextMenuListener(this);
		gallery.setUnselectedAlpha(1f);

		ImageButton imgButton = (ImageButton) findViewById(R.id.back);
		if (imgButton != null) {
			imgButton.setOnClickListener(new BackClickListener(this));
		}

		imgButton = (ImageButton) findViewById(R.id.grid);
		if (imgButton != null) {
			imgButton.setImageResource(gridIcon);
			imgButton.setOnClickListener(new GridClickListener(this));
		}

		photoNameView = (TextView) findViewById(R.id.photo_name);

		mapHelper = new PhotoInfoHandler(this, handler);

		// Watches external image changes, descendant URIs included, until onDestroy.
		getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				mediaObserver);

		// With retained state nothing is loaded; otherwise message 1 follows after 500 ms.
		if (!restoreState()) {
			handler.sendEmptyMessageDelayed(1, 500);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// No photo menu in pick or select mode, or while isPickMode() holds.
		if (gallery.getMode() != 0 || isPickMode()) {
			return;
		}

		menu.clear();
		// With custom menus on, a ContextMenuBuilder filled from the single-photo menu replaces
		// the platform menu and is attached to the pressed item's view. Otherwise the options menu
		// is reused without the items that don't concern one photo.
		if (customMenuEnabled && contextMenuHelper != null) {
			View targetView = v;
			if (menuInfo instanceof AdapterContextMenuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				targetView = info.targetView;
			}
			MenuInflater inflater = new MenuInflaterWrapper(this);
			menu = new ContextMenuBuilder(this, menuInfo);
			inflater.inflate(R.menu.local_photos_menu_single, menu);
			contextMenuHelper.attach(targetView, menu);
		} else {
			onPrepareOptionsMenu(menu);
			menu.removeItem(R.id.menu_settings);
			menu.removeItem(R.id.menu_upload_list);
			menu.removeItem(R.id.menu_sort);
			menu.removeItem(R.id.menu_account_list);
			menu.removeItem(MENU_ORIENTATION);
		}

		// Every remaining item reports to onMenuItemClick; in the custom branch these are the new
		// builder menu's items.
		final int size = menu.size();
		for (int i = 0; i < size; i++) {
			menu.getItem(i).setOnMenuItemClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearSelection();

		// Both handlers are cleared of the messages and runnables this class queues, so none run
		// after destruction.
		handler.removeCallbacks(updateTask);
		handler.removeMessages(1);
		handler.removeMessages(3);
		handler.removeMessages(7);
		handler.removeMessages(2);
		handler.removeMessages(6);
		handler.removeMessages(8);
		handler.removeMessages(17);
		handler.removeMessages(19);

		mainHandler.removeCallbacks(scanWaitTask);
		mainHandler.removeCallbacks(reloadTask);
		mainHandler.removeMessages(9);
		mainHandler.removeMessages(16);
		mainHandler.removeMessages(18);

		if (mediaObserver != null) {
			getContentResolver().unregisterContentObserver(mediaObserver);
		}

		if (adapter != null) {
			adapter.release();
			adapter.close();
		}

		if (shareMenu != null) {
			shareMenu.release();
		}

		unregisterPreferenceListener();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// In pick mode a tap returns the photo's URI as the result and closes; otherwise the photo
		// opens in details.
		if (isPickMode()) {
			Photo p = (Photo) adapter.getItem(position);
			Uri result = p.getUri();
			Intent intent = new Intent();
			intent.setData(result);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			openDetails(position);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Share and set-as go through ShareMenuHelper with callbacks that hold this position.
		int currentPosition = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		if (item.getItemId() == R.id.menu_share) {
			showActionMenu(ShareMenuHelper.TYPE_SHARE,
					new ShareMenuCallback(this, currentPosition));
		} else if (item.getItemId() == R.id.menu_set_as) {
			showMenu(new SetAsPhotoCallback(this, currentPosition));
		} else if (item.getItemId() == R.id.menu_info) {
			Analytics.track("quick-gallery-info");
			openInformation(currentPosition, false);
		} else if (item.getItemId() == R.id.menu_show_on_map) {
			Analytics.track("quick-gallery-showonmap");
			showOnMap(currentPosition);
		} else if (item.getItemId() == R.id.menu_delete) {
			Analytics.track("quick-gallery-delete");
			deletePhoto(currentPosition);
		} else if (item.getItemId() == R.id.menu_rotate) {
			// The rotate parent item only stores the position. If the rotate submenu choice then
			// reaches onMenuItemSelected, rotatePhotos finds it and rotates just this photo.
			rotateIndexes = new int[] { currentPosition };
		} else if (item.getItemId() == R.id.sub_menu_rotate_left) {
			Analytics.track("quick-gallery-rotate_left");
			rotateIndexes = new int[] { currentPosition };
			rotatePhotos(-90);
		} else if (item.getItemId() == R.id.sub_menu_rotate_right) {
			Analytics.track("quick-gallery-rotate_right");
			rotateIndexes = new int[] { currentPosition };
			rotatePhotos(90);
		} else if (item.getItemId() == R.id.menu_recreate) {
			Analytics.track("quick-gallery-recreate");
			// Queued on mainHandler as message 16 with the position in arg1.
			Message.obtain(mainHandler, 16, currentPosition, -1).sendToTarget();
		} else if (item.getItemId() == R.id.menu_crop) {
			Analytics.track("quick-gallery-crop");
			cropPhoto(currentPosition);
		} else if (item.getItemId() == R.id.menu_view) {
			Analytics.track("quick-gallery-view");
			openDetails(currentPosition);
		} else if (item.getItemId() == R.id.menu_rename) {
			Analytics.track("quick-gallery-rename");
			openInformation(currentPosition, true);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Options that need a photo start pick mode (3 info, 6 map, 11 crop) or select mode (8
		// delete). Rotate starts select mode unless a context menu left rotateIndexes set, and the
		// superclass result is returned in every case.
		if (item.getItemId() == R.id.menu_share) {
			showActionMenu(ShareMenuHelper.TYPE_SHARE
					| ShareMenuHelper.TYPE_EXTRA, null);
		} else if (item.getItemId() == R.id.menu_set_as) {
			Analytics.track("menu-gallery-setas");
			showMenu(null);
		} else if (item.getItemId() == R.id.menu_info) {
			Analytics.track("menu-gallery-info");
			startPickMode(3);
		} else if (item.getItemId() == R.id.menu_settings) {
			Intent intent = new Intent();
			intent.setClass(this, Settings.class);
			// A GET_CONTENT or PICK action is forwarded, so Settings starts with the same action.
			String action = getIntent().getAction();
			if (Intent.ACTION_GET_CONTENT.equals(action)
					|| Intent.ACTION_PICK.equals(action)) {
				intent.setAction(action);
			}
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_show_on_map) {
			Analytics.track("menu-gallery-showonmap");
			startPickMode(6);
		} else if (item.getItemId() == R.id.menu_upload_list) {
			Analytics.track("menu-gallery-uploadlist");
			openUploadList();
		} else if (item.getItemId() == R.id.sub_menu_sort_alphabetical) {
			Analytics.track("menu-gallery-sort_alpha");
			setSortType(SortType.SORT_PHOTO_BY_ALPHABETICAL);
		} else if (item.getItemId() == R.id.sub_menu_sort_latest_date) {
			Analytics.track("menu-gallery-sort_latest");
			setSortType(SortType.SORT_PHOTO_BY_LATEST);
		} else if (item.getItemId() == R.id.sub_menu_sort_oldest_date) {
			Analytics.track("menu-gallery-sort_oldest");
			setSortType(SortType.SORT_PHOTO_BY_OLDEST);
		} else if (item.getItemId() == R.id.menu_account_list) {
			Analytics.track("menu-gallery-account");
			openAccountList();
		} else if (item.getItemId() == R.id.menu_delete) {
			Analytics.track("menu-gallery-delete");
			startSelectMode(8);
		} else if (item.getItemId() == R.id.sub_menu_rotate_left) {
			Analytics.track("menu-gallery-rotate_left");
			rotatePhotos(-90);
		} else if (item.getItemId() == R.id.sub_menu_rotate_right) {
			Analytics.track("menu-gallery-rotate_right");
			rotatePhotos(90);
		} else if (item.getItemId() == R.id.menu_crop) {
			Analytics.track("menu-gallery-crop");
			startPickMode(11);
		} else if (item.getItemId() == R.id.sub_menu_slideshow_only) {
			Analytics.track("menu-gallery-slideshow");
			startSlideshow(null);
		} else if (item.getItemId() == R.id.sub_menu_slideshow_pick_music) {
			Analytics.track("menu-gallery-slideshow_music");
			// The picked audio returns as request 1048577; if no app handles the request, a toast
			// says so.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("audio/*");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			try {
				startActivityForResult(intent, 1048577);
			} catch (Exception e) {
				Toast.makeText(this,
						getString(R.string.alert_msg_no_app_support),
						Toast.LENGTH_LONG).show();
			}
		} else if (item.getItemId() == R.id.menu_grid) {
			Analytics.track("menu-gallery-gridview");
			switchToGridView();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The adapter's observer is paused while the activity is not in front, and the pending
		// scan check is cancelled.
		if (adapter != null) {
			adapter.pauseObserver();
		}
		handler.removeCallbacks(mediaScanCheckTask);

		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(preferenceListener);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu hidden in pick or select mode.
		if (gallery.getMode() != 0 || isPickMode()) {
			return false;
		}

		menu.clear();
		super.onPrepareOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.local_photos_menu, menu);
		menu.removeItem(R.id.menu_gallery);
		if (isPickMode()) {
			menu.removeItem(R.id.menu_theme_setting);
		}
		return true;
	}

	@Override
	protected void onResume() {
		// wasResumed is read before super.onResume(), so the check below sees its value from
		// before this resume.
		boolean isResumed = wasResumed;
		super.onResume();

		String sessionMessage = "start session key " + sessionKey;
		dataCenter.startSession(sessionKey);
		startSession();

		unregisterPreferenceListener();

		// Applied here only when wasResumed was false beforehand, and then cleared; otherwise the
		// position stays for the adapter branch below.
		if (pendingScrollPosition >= 0 && gallery != null && !isResumed) {
			String scrollMessage = "gallery view scroll to " + pendingScrollPosition;
			gallery.setSelection(pendingScrollPosition);
			gallery.requestLayout();
			pendingScrollPosition = -1;
		}

		// A pending reload, a missing album or a return from details queues message 17 after a
		// data-center refresh, or else message 1, both after 500 ms. Otherwise the current adapter
		// is refreshed and moved to the pending position or reloaded, with message 3 after 150 ms.
		if (needsReload || album == null || returningFromDetails) {
			if (returningFromDetails && album != null) {
				dataCenter.refresh();
				handler.sendEmptyMessageDelayed(17, 500);
			} else {
				handler.sendEmptyMessageDelayed(1, 500);
			}
			needsReload = false;
			returningFromDetails = false;
		} else {
			if (adapter != null) {
				adapter.refreshData();
				if (pendingScrollPosition >= 0) {
					adapter.selectPosition(pendingScrollPosition);
				} else {
					adapter.reload();
				}
				adapter.ensureLoaded();
				handler.sendEmptyMessageDelayed(3, 150);
			}
		}

		// Read on each resume so a Settings change takes effect; the helper is created once and
		// kept.
		customMenuEnabled = Settings.isCustomMenuEnabled(this);
		if (customMenuEnabled && contextMenuHelper == null) {
			contextMenuHelper = new ContextMenuHelper(this, this);
		}

		// Message 18 on mainHandler does the first scan check, and mediaScanCheckTask follows on
		// handler after 2000 ms.
		mainHandler.sendEmptyMessageDelayed(18, 500);

		handler.postDelayed(mediaScanCheckTask, 2000);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		// These keys are the ones restoreState reads; the display index is 0 when there is no
		// gallery.
		int displayIndex = 0;
		if (gallery != null) {
			displayIndex = gallery.getSelectedItemPosition();
		}
		ConfigState state = new ConfigState(this);
		state.put("adapter_data", albums);
		state.put("adapter_idx", displayIndex);
		state.put("current_album", album);
		if (dialogData != null) {
			state.put("dialog_data", dialogData);
		}
		return state;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.track("activity-gallery");
		// Paired with stopLoading in onStop.
		if (adapter != null) {
			adapter.reload();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (adapter != null) {
			adapter.stopLoading();
		}
	}

}
