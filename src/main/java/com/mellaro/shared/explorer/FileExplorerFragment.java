/*
 * Lists one folder's files in a grid or list and lets the user open, select, copy, move, delete,
 * share and paste them. Folders with a "ptp" URL are filtered from DSLRClient's per-host cache of
 * camera files, with a camera command queued when that cache is empty; every other scheme is
 * listed by FileHandle on an AsyncTask. Both paths fill the shared items list that the adapter
 * draws. Selections are stored as row numbers into items, so any change that reorders or removes
 * rows leaves edit mode first. When a load ends or scrolling stops, visible cells queue thumbnail
 * or metadata fetches, and their callbacks update only the matching visible cell.
 */
package com.mellaro.shared.explorer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.mellaro.shared.KActivity;
import com.mellaro.shared.R;
import com.mellaro.shared.backup.BackupCenter;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.IndexPath;
import com.mellaro.shared.common.MessageCenter;
import com.mellaro.shared.common.MimeTypes;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.ListOption;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.OptionDialog;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.dslr.core.PTPObjectInfo;
import com.mellaro.shared.file.FileHandle;
import com.mellaro.shared.file.FileTask;
import com.mellaro.shared.file.OnFileChangedListener;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.image.tiff.ImageDecoder;
import com.mellaro.shared.media.MediaCenter;
import com.mellaro.shared.media.MediaMetadata;
import com.mellaro.shared.pdf.PDFViewerFragment;
import com.mellaro.shared.photo.PhotoFragment;
import com.mellaro.shared.photo.PhotoItem;
import com.mellaro.shared.player.AudioPlayer;
import com.mellaro.shared.player.MusicFragment;
import com.mellaro.shared.player.VideoFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.view.BarButton;
import com.mellaro.shared.view.DensityImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 文件浏览器,显示本地和远程文件


public class FileExplorerFragment extends BaseFragment
implements OnFileChangedListener, MediaCenter.OnMediaCenterListener{
	
	/**
	 * The folder shown here, set through setUri. Its scheme picks the loading path: "ptp" goes
	 * through the camera cache and anything else through LoadTask.
	 */
	private Uri url;
	/**
	 * Recomputed by Utils.urlIsRoot each time setUri runs.
	 */
	public boolean urlIsRoot = false;
	/**
	 * Bit set of the VIEW_STATE_ flags below, tested with Utils.hasAttribute. A folder opened from
	 * here inherits it, except that SEARCH is replaced by plain FILE.
	 */
	public int viewState;
	/**
	 * Each flag is a distinct single bit, so modes combine by OR; for example FILE_PICKER |
	 * BackupContact is 0x202, and hasAttribute finds both bits in it.
	 */
	public final static int VIEW_STATE_FILE = 0x01;
	public final static int VIEW_STATE_FILE_PICKER = 0x02;
	public final static int VIEW_STATE_VIDEO = 0x04;
	public final static int VIEW_STATE_AUDIO = 0x08;
	public final static int VIEW_STATE_PHOTO = 0x10;
	public final static int VIEW_STATE_BackupCamera = 0x100;
	public final static int VIEW_STATE_RestoreCamera = 0x1000;
	public final static int VIEW_STATE_BackupContact = 0x200;
	public final static int VIEW_STATE_RestoreContact = 0x2000;
	public final static int VIEW_STATE_BackupCalendar = 0x400;
	public final static int VIEW_STATE_RestoreCalendar = 0x4000;
	public final static int VIEW_STATE_OneKeyBackupRestore = 0x8000;
	public final static int VIEW_STATE_NoAction = 0x010000;
	public final static int VIEW_STATE_SEARCH = 0x100000;
	/**
	 * Message id taken from MessageCenter once, when the class loads; filterMedia observes it
	 * between onResume and onPause.
	 */
	public static int NOTIFICATION_FILTER = MessageCenter.ObtainMessage();
	
	/**
	 * Stored in BarButton.id, so updateButtonState finds the edit-mode buttons by id and not by
	 * their position in the toolbar.
	 */
	public final static int BUTTON_SHARE = 102;
	public final static int BUTTON_TRASH = 103;
	public final static int BUTTON_COPY = 100;
	public final static int BUTTON_MOVE = 101;
	public final static int BUTTON_SORT = 104;
	public final static int BUTTON_NEW_FOLDER= 105;
	public final static int BUTTON_PASTE = 106;
	public final static int BUTTON_VIEW_MODE = 107;
	public final static int BUTTON_MENU = 108;
	
	/**
	 * When handler receives this message, it rebuilds the toolbar by calling setEditing with the
	 * current editing value, which also clears the selection.
	 */
	private final static int MSG_REFRESH_EDIT = 0x100;
	
	/**
	 * While editing, navBack is the select all / unselect all button, and its label shows the
	 * selection count.
	 */
	private BarButton navBack, navEdit;
	private SwipeGridView gridView;
	private FileExplorerAdapter adapter;
	private TextView navTitle;
	private LinearLayout toolbar;
	private SwipeRefreshLayout refreshCtrl;
	
	/**
	 * Rows in section 0 of items. setEditing clears it on every call, so the rows stay valid only
	 * while items keeps its order.
	 */
	private List<IndexPath> selectedItems = new ArrayList<IndexPath>();
	
	/**
	 * Passed as the last parameter of the camera listing command that load queues; its callback
	 * does nothing here.
	 */
	private DSLRClient.OnPTPFileListChangedListener fileListingProgressChanged =
		new DSLRClient.OnPTPFileListChangedListener() {
			@Override
			public void onFileListChanged(int storageId, int parentId) {
			}
		};
	
	/**
	 * Runs when the queued camera listing command finishes. It stores the result under the URL
	 * host so that scanCameraFiles can pick this folder's objects out of it. processCache then
	 * runs 500 ms later, so that the grid has laid out cells for the new rows first.
	 */
	private OnCommandExecutedListener cameraFileLoaded = new OnCommandExecutedListener() {
		@Override
		public void onCommandExecuted(final CommandItem command) {
			refreshCtrl.setRefreshing(false);
			loading = false;
			// The result is cast without a check. A null result leaves any earlier cache for this
			// host in place, and scanCameraFiles then works from that cache.
			List<FileItem> fileItems = (List<FileItem>)command.result;
			if (fileItems != null) {
				DSLRClient.instance().cachedFiles.put(url.getHost(), fileItems);
			}
			scanCameraFiles();
			fragmentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					processCache();
				}
			}, 500);
		}
	};
	
	/**
	 * Runs when a thumbnail command finishes. The command's first parameter is the item Uri. If
	 * the thumbnail file now exists, the visible cell whose item has the same URL string shows it
	 * at FIT_CENTER. Cells that are off screen are skipped, and getView finds the file when it
	 * binds them.
	 */
	private OnCommandExecutedListener thumbnailCached = new OnCommandExecutedListener() {
		@Override
		public void onCommandExecuted(final CommandItem command) {
			Uri itemUrl = (Uri)command.parameters.get(0);
			String thumbnailCache = Setting.instance().getMediaThumbnailPath(itemUrl);
			File thumbnailFile = new File(thumbnailCache);
			if (!thumbnailFile.exists()) return;
			
			int nCount = gridView.getChildCount();
			for (int nPos = 0; nPos < nCount; nPos++) {
				View cell = gridView.getChildAt(nPos);
				if (!(cell instanceof MenuListItemView)) continue;
				ViewHolder vHolder = (ViewHolder)((MenuListItemView)cell).info;
				// A cell can still hold a row from before items shrank; such a row is skipped
				// instead of indexing past the end of the list.
				if (vHolder.indexPath.row >= items.size()) continue;
				FileItem fileItem = items.get(vHolder.indexPath.row);
				if (TextUtils.equals(fileItem.url.toString(), itemUrl.toString())) {
					vHolder.ivIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
					vHolder.ivIcon.setImage(thumbnailFile);
					break;
				}
			}
		}
	};
	
	/**
	 * Keeps load from running twice at once. It is set when a load starts and cleared by
	 * LoadTask.onPostExecute, by cameraFileLoaded or by scanCameraFiles.
	 */
	private boolean loading = false;
	/**
	 * True while the grid is not idle; onItemSelected ignores taps during that time.
	 */
	private boolean scrolling = false;
	private MessageCenter.MessageNotification filterMedia = new MessageCenter.MessageNotification() {
		@Override
		public void messageNotified(Object sender, Object... params) {
			if (params.length == 0) return;
			// filterType is used as filterType - 1 to index both arrays, so only 1, 2 and 3 are
			// valid; any other value would index outside them.
			int filterType = (Integer)params[0];
			// 1 photos, 2 music, 3 videos (MenuFragment). Only files of that type or its _Ex stay
			// listed, until the next load lists the folder again.
			Setting.FileType[] types = {Setting.FileType.Picture, Setting.FileType.Audio, Setting.FileType.Video};
			Setting.FileType[] exTypes = {Setting.FileType.Picture_Ex, Setting.FileType.Audio_Ex, Setting.FileType.Video_Ex};
			List<FileItem> otherItems = new ArrayList<FileItem>();
			for (FileItem item : items) {
				Setting.FileType type = Setting.detectFileType(item.name);
				// Folders are removed as well, so only files of the chosen kind remain. For
				// example, filterType 2 keeps Audio and Audio_Ex files and drops everything else.
				if (item.isDirectory || (type != types[filterType - 1] && type != exTypes[filterType - 1])) {
					otherItems.add(item);
				}
			}
			// Items are removed after the loop, because removing from items inside the for-each
			// over it would throw ConcurrentModificationException.
			items.removeAll(otherItems);
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * The no-argument Handler is bound to the Looper of the thread that creates the fragment, so
	 * cacheRunnable and MSG_REFRESH_EDIT run on that thread in posting order.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_REFRESH_EDIT) {
				setEditing(editing);
			}
		}
	};
	
	private boolean editing = false;
	/**
	 * The single list that the adapter, the selection rows and all the callbacks read. It is
	 * refilled in place with clear and addAll, so the adapter always reads the same list object.
	 */
	private List<FileItem> items = new ArrayList<FileItem>();
	
	/**
	 * The grid has one section, so every row maps to section 0. Selection checks and ViewHolder
	 * lookups compare these objects with equals.
	 */
	public IndexPath indexPathFromRow(final int row) {
		IndexPath indexPath = new IndexPath(0, row);
		return indexPath;
	}
	
	/**
	 * Linear scan with equals, so the cost grows with the size of the selection, which is at most
	 * the size of items.
	 */
	private boolean itemIsSelected(final IndexPath indexPath) {
		for (IndexPath selectedItem : selectedItems) {
			if (indexPath.equals(selectedItem)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks only at cells attached to the grid right now and returns null for a row that is
	 * scrolled off. Callers then rely on getView to draw the selection state at the next bind.
	 */
	private ViewHolder viewHolderForIndexPath(final IndexPath indexPath) {
		for (int nPos=0; nPos<gridView.getChildCount(); nPos++) {
			View child = gridView.getChildAt(nPos);
			ViewHolder viewHolder = null;
			if (child instanceof FileGridItemView) {
				viewHolder = (ViewHolder)((FileGridItemView)child).info;
			}
			if (child instanceof FileListItemView) {
				viewHolder = (ViewHolder)((FileListItemView)child).info;
			}
			if (viewHolder == null) continue;
			if (indexPath.equals(viewHolder.indexPath)) {
				return viewHolder;
			}
		}
		return null;
	}
	
	/**
	 * A single shared instance, so handler.removeCallbacks can cancel a pending run before a new
	 * post, leaving at most one processCache queued.
	 */
	private Runnable cacheRunnable = new Runnable() {
		@Override
		public void run() {
			processCache();
		}
	};
	
	/**
	 * Looks only at visible cells. In a ptp folder, each item whose object info reports a
	 * compressed thumbnail size above zero, and whose thumbnail file is missing, gets a thumbnail
	 * command queued on DSLRClient; thumbnailCached handles the reply. For other schemes, items
	 * with metadata that is not yet updated are sent together in one MediaCenter download request,
	 * and onMediaProcessed handles the results.
	 */
	private void processCache() {
		int nCount = gridView.getChildCount();
		// url can be null before setUri; the empty scheme then selects the non-camera branch.
		boolean isDLSR = TextUtils.equals("ptp", url==null?"":url.getScheme());
		DSLRClient dslr = DSLRClient.instance();
		if (isDLSR) {
			for (int nPos = 0; nPos < nCount; nPos++) {
				View cell = gridView.getChildAt(nPos);
				if (!(cell instanceof MenuListItemView)) continue;
				ViewHolder vHolder = (ViewHolder)((MenuListItemView)cell).info;
				if (vHolder.indexPath.row >= items.size()) continue;
				FileItem fileItem = items.get(vHolder.indexPath.row);
				// In a ptp folder each FileItem's info is a PTPObjectInfo, as stored from the
				// camera listing.
				PTPObjectInfo objInfo = (PTPObjectInfo)fileItem.info;
				if (objInfo.thumbCompressedSize > 0) {
					String thumbnailCache = Setting.instance().getMediaThumbnailPath(fileItem.url);
					File thumbnailFile = new File(thumbnailCache);
					if (!thumbnailFile.exists()) {
						// The command carries this fragment and thumbnailCached, with the item URL
						// as its only parameter; thumbnailCached reads it back as
						// parameters.get(0).
						CommandItem command = new CommandItem((byte)-45,
								FileExplorerFragment.this, thumbnailCached);
						command.parameters.add(fileItem.url);
						dslr.addCommand(command, false);
					}
				}
			}
		} else {
			List<Uri> mediaURLs = new ArrayList<Uri>();
			for (int nPos = 0; nPos < nCount; nPos++) {
				View cell = gridView.getChildAt(nPos);
				if (!(cell instanceof MenuListItemView)) continue;
				ViewHolder vHolder = (ViewHolder)((MenuListItemView)cell).info;
				if (vHolder.indexPath.row >= items.size()) continue;
				FileItem fileItem = items.get(vHolder.indexPath.row);
				MediaMetadata metadata = MediaCenter.instance().metadataForURL(fileItem.url);
				if (metadata != null && !metadata.updated) {
					mediaURLs.add(fileItem.url);
				}
			}
			// No request is sent when no visible item is waiting for metadata.
			if (mediaURLs.size() > 0) {
				MediaCenter.instance().addMediaURLsToDownloadQueue(mediaURLs);
			}
		}
	}
	
	/**
	 * Rebuilds this folder's rows from the cached listing for the URL host and returns whether it
	 * could. It returns false if no camera is known (no camera info, or vendor id 0) or if the
	 * cache for this host is empty; load then queues a listing command. An object belongs to this
	 * folder when its storage id matches and its parent is this folder's id. At a storage root
	 * (parent id 0), objects whose parent equals the storage id also count: with storage 5, an
	 * object with parentObject 5 is listed and one with parentObject 9 is not.
	 */
	private boolean scanCameraFiles() {
		final DSLRClient dslr = DSLRClient.instance();
		if (dslr.cameraInfo == null || dslr.cameraInfo.vendorID == 0) {
			return false;
		}
		// Once a camera is known, the spinner and the loading flag are cleared before the cache is
		// checked, so load sets them again if this method then returns false.
		refreshCtrl.setRefreshing(false);
		loading = false;
		List<FileItem> newItems = new ArrayList<FileItem>();
		// filter all file items
		int nStorageId = DSLRClient.storageIdForURL(url);
		int nParentId = DSLRClient.fileIdForURL(url);
		List<FileItem> fileItems = dslr.cachedFiles.get(url.getHost());
		if (fileItems == null || fileItems.size() == 0) {
			return false;
		}
		for (FileItem fileItem : fileItems) {
			PTPObjectInfo objInfo = (PTPObjectInfo)fileItem.info;
			if (objInfo.storageId != nStorageId) continue;
			if (objInfo.parentObject == nParentId) {
				newItems.add(fileItem);
			} else {
				if (nParentId == 0) {
					if (objInfo.storageId == objInfo.parentObject) {
						newItems.add(fileItem);
					}
				}
			}
		}
		// compare items with the current list
		boolean isSame = false;
		// isSame ends true only when both lists have the same size and each old item has a new
		// item with an equal Id and name, in any order.
		if (items.size() == newItems.size()) {
			isSame = true;
			for (FileItem oldItem : items) {
				PTPObjectInfo oldInfo = (PTPObjectInfo)oldItem.info;
				boolean containsSame = false;
				for (FileItem newItem : newItems) {
					PTPObjectInfo newInfo = (PTPObjectInfo)newItem.info;
					if (oldInfo.Id == newInfo.Id && TextUtils.equals(oldInfo.name, newInfo.name)) {
						containsSame = true;
						break;
					}
				}
				if (!containsSame) {
					isSame = false;
					break;
				}
			}
		}
		// Uses the same natural sort as LoadTask, then refills items in place so the adapter keeps
		// reading the same list.
		Collections.sort(newItems);
		items.clear();
		items.addAll(newItems);
		newItems.clear();
		adapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * Lists non-camera folders off the UI thread. An exception or a false return from listFiles
	 * gives null; onPostExecute then shows an empty list and, for file: URLs only, a
	 * storage-permission error. In every case processCache is scheduled 300 ms later, after any
	 * earlier pending run has been cancelled.
	 */
	private class LoadTask extends AsyncTask<Void, Void, List<FileItem>> {
		@Override
		protected List<FileItem> doInBackground(final Void... args) {
			List<FileItem> fileItems = new ArrayList<FileItem>();
			boolean success = false;
			try {
				// FileHandle picks the stream for the URL, and listFiles fills fileItems and
				// reports whether it succeeded.
				success = FileHandle.fileStreamForURL(url).listFiles(url, fileItems);
			} catch (Exception e) {
			}
			if (!success) return null;
			// Sorting here keeps the comparisons off the UI thread, so the list reaches
			// onPostExecute already in display order.
			Collections.sort(fileItems);
			return fileItems;
		}
		@Override
		protected void onPostExecute(List<FileItem> fileItems) {
			super.onPostExecute(fileItems);
			loading = false;
			refreshCtrl.setRefreshing(false);
			// The list is cleared even when loading failed, so an error shows empty rows and not
			// the rows of an older listing.
			items.clear();
			if (fileItems != null) {
				items.addAll(fileItems);
			} else {
				if (TextUtils.equals(url.getScheme(), "file")) {
					MessageDialog.dialogErrorMessage(R.string.make_sure_the_app_has_storage_permissions,
							R.string.error).show(getFragmentManager(), "MessageDialog");
				}
			}
			adapter.notifyDataSetChanged();
			handler.removeCallbacks(cacheRunnable);
			handler.postDelayed(cacheRunnable, 300);
		}
	};
	
	/**
	 * Starts one listing of url. It is skipped while another load is running, or while the
	 * inherited disablePopupAnimation is set. A ptp URL first tries the cached camera listing; if
	 * that yields nothing, a camera command is queued and cameraFileLoaded finishes the load.
	 * Every other URL gets a new LoadTask.
	 */
	@Override
	public void load() {
		if (loading) return;
		if (disablePopupAnimation) return;
		
		if (!refreshCtrl.isRefreshing()) {
			refreshCtrl.setRefreshing(true);
		}
		loading = true;
		if (url != null && TextUtils.equals("ptp", url.getScheme())) {
			boolean gotFiles = scanCameraFiles();
			if (gotFiles) {
				fragmentView.postDelayed(new Runnable() {
					@Override
					public void run() {
						processCache();
					}
				}, 500);
			} else {
				// scanCameraFiles may have cleared both before it returned false, so they are set
				// again for as long as the queued command runs.
				loading = true;
				refreshCtrl.setRefreshing(true);
				CommandItem command = new CommandItem((byte)113,
						FileExplorerFragment.this, cameraFileLoaded);
				// Four parameters in a fixed order: three integers, then the listener for listing
				// progress.
				command.parameters.add(-1);
				command.parameters.add(0);
				command.parameters.add(0);
				command.parameters.add(fileListingProgressChanged);
				DSLRClient.instance().addCommand(command);
			}
		} else {
			new LoadTask().execute();
		}
	}
	
	/**
	 * Chooses the tag passed to BaseFragment.hashTag, checking in this order. Video and audio
	 * modes each use one fixed tag. Picker mode puts "PICKER:" before the URL, so a picker and a
	 * browser on the same folder get different tags. Otherwise the tag is the URL when one is set,
	 * and empty when none is.
	 */
	@Override
	public void hashTag() {
		String tag = "";
		if (Utils.hasAttribute(viewState, VIEW_STATE_VIDEO)) {
			tag = "FileExplorerFragment.VIDEO";
		} else if (Utils.hasAttribute(viewState, VIEW_STATE_AUDIO)) {
			tag = "FileExplorerFragment.AUDIO";
		} else if (Utils.hasAttribute(viewState, VIEW_STATE_FILE_PICKER)) {
			tag = "PICKER:" + url.toString();
		} else if (url != null) {
			tag = url.toString();
		}
		super.hashTag(tag);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// The view is built once per instance and returned again when the fragment is shown again,
		// so the fields and listeners below are also set up only once.
		if (fragmentView != null) return fragmentView;
		
		RelativeLayout containerView = (RelativeLayout)inflater.inflate(R.layout.view_file_explorer, null);
		navBack = (BarButton)containerView.findViewById(R.id.nav_back);
		navBack.setMaxWidth(UiUtils.getPixel(120));
		navBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// While editing, the back button selects or unselects all, matching the label that
				// updateButtonState gives it.
				if (editing) {
					selectAll();
				} else {
					goback();
				}
			}
		});
		navEdit = (BarButton)containerView.findViewById(R.id.nav_edit);
		navEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				setEditing(!editing);
			}
		});
		
		refreshCtrl = (SwipeRefreshLayout)containerView.findViewById(R.id.refresh_ctrl);
		refreshCtrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull during a running load only hides the spinner, since load would return at
				// once anyway.
				if (loading) {
					refreshCtrl.setRefreshing(false);
				} else {
					load();
				}
			}
		});
		
		navTitle = (TextView)containerView.findViewById(R.id.nav_title);
		toolbar = (LinearLayout)containerView.findViewById(R.id.tool_bar);
		gridView = (SwipeGridView)containerView.findViewById(R.id.grid_view);
		
		navBack.setText(getPreviousFragmentTitle());
		navTitle.setText(title);
		
		adapter = new FileExplorerAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				onItemSelected(position);
			}
		});
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView listView, final int newState) {
				// Thumbnail and metadata requests are made only when scrolling stops, and only for
				// the cells visible at that moment; removeCallbacks keeps a single run pending.
				if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					handler.removeCallbacks(cacheRunnable);
					handler.post(cacheRunnable);
					scrolling = false;
				} else {
					scrolling = true;
				}
			}
			@Override
			public void onScroll(final AbsListView listView, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {
			}
		});
		
		// setEditing fills the toolbar before setGridMode runs, because setGridMode reads toolbar
		// child 1 as the view-mode button; in the other order the toolbar would still be empty.
		setEditing(false);
		setGridMode(Setting.viewMode == 1);
		
		fragmentView = containerView;
		return fragmentView;
	}
	
	/**
	 * Taps are ignored while scrolling. In edit mode a tap toggles the row and restyles its
	 * visible cell directly. Otherwise a folder opens a new explorer, and a file opens by type:
	 * audio, video and picture viewers get every file in this folder of the same detected type,
	 * with selectedIndex giving the tapped file's place among them. For example, with items
	 * [a.jpg, dir, b.mp3, c.jpg], tapping c.jpg gives mediaUrls [a.jpg, c.jpg] and selectedIndex
	 * 1.
	 */
	private void onItemSelected(final int row) {
		if (scrolling) return;
		IndexPath indexPath = indexPathFromRow(row);
		if (editing) {
			boolean select = itemIsSelected(indexPath);
			if (select) {
				for (int nPos=0; nPos<selectedItems.size(); nPos++) {
					IndexPath item = selectedItems.get(nPos);
					if (item.equals(indexPath)) {
						selectedItems.remove(nPos);
						break;
					}
				}
			} else {
				selectedItems.add(indexPath);
			}
			// select now holds the row's state after the toggle.
			select = !select;
			ViewHolder viewHolder = viewHolderForIndexPath(indexPath);
			if (viewHolder != null) {
				// Walks up from the check icon to the enclosing MenuListItemView, so that the tint
				// covers the whole cell.
				View containView = (View)viewHolder.ivCheck.getParent();
				while (containView != null && !(containView instanceof MenuListItemView)) {
					containView = (View)containView.getParent();
				}
				if (select) {
					viewHolder.ivCheck.setImageResource(R.drawable.file_check_on);
					// Selected cells get black at alpha 30 of 255, the same tint getView uses, so
					// the look survives the cell being bound again.
					containView.setBackgroundColor(Color.argb(30, 0, 0, 0));
				} else {
					viewHolder.ivCheck.setImageResource(R.drawable.file_check_off);
					containView.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
			}
			updateButtonState();
		} else {
			FileItem item = items.get(row);
			if (item.isDirectory) {
				// Search results open folders in plain file mode; every other flag, including the
				// picker and backup flags, passes to the child explorer.
				int nState = viewState;
				if (Utils.hasAttribute(viewState, VIEW_STATE_SEARCH)) {
					nState = VIEW_STATE_FILE;
				}
				if (Utils.hasAttribute(viewState, VIEW_STATE_RestoreContact)) {
				}
				if (Utils.hasAttribute(viewState, VIEW_STATE_RestoreCalendar)) {
				}
				FileExplorerFragment nextContainer = new FileExplorerFragment();
				nextContainer.viewState = nState;
				nextContainer.title = Utils.getLastPathComponent(item.name);
				nextContainer.setUri(item.url);
				showNextFragment(nextContainer);
			} else {
				int selectedIndex = 0;
				List<Uri> mediaUrls = new ArrayList<Uri>();
				Setting.FileType fileType = Setting.detectFileType(item.name);
				// In a restore picker, tapping a matching contacts or calendar file makes it the
				// single selection that onPasteFiles requires.
				if (Utils.hasAttribute(viewState, VIEW_STATE_RestoreContact)) {
					if (fileType == Setting.FileType.Contacts) {
						selectedItems.clear();
						selectedItems.add(indexPath);
					}
				}
				if (Utils.hasAttribute(viewState, VIEW_STATE_RestoreCalendar)) {
					if (fileType == Setting.FileType.Calendar) {
						selectedItems.clear();
						selectedItems.add(indexPath);
					}
				}
				// Picker mode stops here, so tapping a file in a picker never opens it.
				if (Utils.hasAttribute(viewState, VIEW_STATE_FILE_PICKER)) {
					return;
				}
				// nPos counts only files of the tapped type, so selectedIndex is a position in
				// mediaUrls and not in items.
				int nPos = 0;
				for (FileItem tmpItem : items) {
					if (tmpItem.isDirectory) continue;
					if (fileType != Setting.detectFileType(tmpItem.name)) continue;
					mediaUrls.add(tmpItem.url);
					if (TextUtils.equals(tmpItem.url.toString(), item.url.toString())) {
						selectedIndex = nPos;
					}
					nPos++;
				}
				if (fileType == Setting.FileType.Audio) {
					AudioPlayer.sharedInstance().playItems(mediaUrls, selectedIndex);
					MusicFragment nextContainer = new MusicFragment();
					showNextFragment(nextContainer);
					return;
				}
				if (fileType == Setting.FileType.Video) {
					VideoFragment nextContainer = new VideoFragment();
					nextContainer.urls.addAll(mediaUrls);
					nextContainer.playIndex = selectedIndex;
					showNextFragment(nextContainer);
					return;
				}
				if (fileType == Setting.FileType.Picture) {
					List<PhotoItem> photoItems = new ArrayList<PhotoItem>();
					for (Uri itemUrl : mediaUrls) {
						PhotoItem photoItem = new PhotoItem(itemUrl);
						photoItems.add(photoItem);
					}
					PhotoFragment nextContainer = new PhotoFragment();
					nextContainer.currentIndex = selectedIndex;
					nextContainer.setItems(photoItems);
					showNextFragment(nextContainer);
					return;
				}
				if (fileType == Setting.FileType.PDF) {
					PDFViewerFragment nextContainer = new PDFViewerFragment();
					nextContainer.url = item.url;
					showNextFragment(nextContainer);
					return;
				}
				// Files with no known MIME type get the info screen. Any others are handed to
				// FileHandle with the open action.
				String mimeType = MimeTypes.getMimeType(item.url.getPath());
				if (TextUtils.isEmpty(mimeType)) {
					FileInfoFragment nextContainer = new FileInfoFragment();
					nextContainer.url = item.url;
					showNextFragment(nextContainer);
				} else {
					List<Uri> urls = new ArrayList<Uri>();
					urls.add(item.url);
					FileHandle.sharedInstance().doActionWithFiles(urls, this, ActionDialog.ACTION_OPEN);
				}
			}
		}
	}
	
	/**
	 * URLs of all listed items, in display order.
	 */
	private List<Uri> allUrls() {
		List<Uri> urls = new ArrayList<Uri>();
		for (FileItem item : items) {
			urls.add(item.url);
		}
		return urls;
	}
	
	/**
	 * url must be set before hashTag runs, since hashTag reads it; in picker mode it calls
	 * url.toString() directly.
	 */
	public void setUri(Uri uri) {
		url = uri;
		hashTag();
		urlIsRoot = Utils.urlIsRoot(url);
	}
	
	/**
	 * Removes the three registrations made in onResume and onEntered, and passes this fragment to
	 * CommandItem.removeTarget; this fragment is the target of every camera command queued here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MessageCenter.center().removeObserver(this);
		FileHandle.sharedInstance().removeOnFileChangedListener(this);
		MediaCenter.instance().removeListener(this);
		CommandItem.removeTarget(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause. The filter observer and the media listener are active only while
		// the fragment is resumed.
		MessageCenter.center()
		.addObserver(this, NOTIFICATION_FILTER, filterMedia);
		MediaCenter.instance().addListener(this);
	}
	
	/**
	 * The view mode is applied again because Setting.viewMode is static and another explorer may
	 * have switched it; then the folder is reloaded.
	 */
	@Override
	protected void onEntered() {
		FileHandle.sharedInstance().addOnFileChangedListener(this);
		setGridMode(Setting.viewMode == 1);
		load();
	}
	
	private BarButton findToolbarButton(int buttonId) {
		BarButton barButton = null;
		if (toolbar.getChildCount() > 0) {
			barButton = (BarButton)toolbar.getChildAt(0);
		}
		return barButton;
	}
	
	/**
	 * Does nothing outside edit mode. The four action buttons are enabled exactly when at least
	 * one row is selected. The back button shows "select all" with no selection, a count such as
	 * select all(3/10) for a partial selection, and "unselect all" when every row is selected.
	 */
	private void updateButtonState() {
		if (!editing) return;
		boolean enableCopy = false;
		boolean enableMove = false;
		boolean enableTrash = false;
		boolean enableShare = false;
		if (selectedItems.size() > 0) {
			enableCopy = true;
			enableMove = true;
			enableTrash = true;
			enableShare = true;
		}
		if (selectedItems.size() > 0) {
			if (selectedItems.size() == items.size()) {
				navBack.setText(R.string.unselect_all);
			} else {
				navBack.setText(String.format("%s(%d/%d)", getResources().getString(R.string.select_all),
						selectedItems.size(), items.size()));
			}
		} else {
			navBack.setText(R.string.select_all);
		}
		
		for (int nPos=0; nPos<toolbar.getChildCount(); nPos++) {
			BarButton barButton = (BarButton)toolbar.getChildAt(nPos);
			if (barButton.id == BUTTON_COPY) {
				barButton.setEnabled(enableCopy);
			}
			if (barButton.id == BUTTON_MOVE) {
				barButton.setEnabled(enableMove);
			}
			if (barButton.id == BUTTON_TRASH) {
				barButton.setEnabled(enableTrash);
			}
			if (barButton.id == BUTTON_SHARE) {
				barButton.setEnabled(enableShare);
			}
		}
	}
	
	/**
	 * Each call clears the selection and rebuilds the toolbar from scratch. Edit mode shows copy,
	 * move, trash and share. Browse mode shows menu, view mode, sort and new folder, plus paste in
	 * picker mode only. notifyDataSetChanged at the end makes every cell redraw its check icon and
	 * background for the new mode.
	 */
	public void setEditing(boolean state) {
		editing = state;
		selectedItems.clear();
		toolbar.removeAllViews();
		if (editing) {
			navBack.getImageView().setVisibility(View.GONE);
			navBack.setText(R.string.select_all);
			navEdit.setText(R.string.done);
			
			BarButton btnCopy = new BarButton(getContext());
			btnCopy.id = BUTTON_COPY;
			btnCopy.setTintColor(R.color.theme);
			btnCopy.setImage(R.drawable.action_copy);
			btnCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					copy();
				}
			});
			toolbar.addView(btnCopy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			BarButton btnMove = new BarButton(getContext());
			btnMove.id = BUTTON_MOVE;
			btnMove.setTintColor(R.color.theme);
			btnMove.setImage(R.drawable.action_move);
			btnMove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					move();
				}
			});
			toolbar.addView(btnMove, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			BarButton btnTrash = new BarButton(getContext());
			btnTrash.id = BUTTON_TRASH;
			btnTrash.setTintColor(R.color.theme);
			btnTrash.setImage(R.drawable.action_trash);
			btnTrash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					trash();
				}
			});
			toolbar.addView(btnTrash, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			BarButton btnShare = new BarButton(getContext());
			btnShare.id = BUTTON_SHARE;
			btnShare.setImage(R.drawable.action_share);
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					share();
				}
			});
			toolbar.addView(btnShare, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			updateButtonState();
		} else {
			navBack.getImageView().setVisibility(View.VISIBLE);
			navBack.setText(getPreviousFragmentTitle());
			navEdit.setText(R.string.edit);
			
			BarButton btnMenu = new BarButton(getContext());
			btnMenu.id = BUTTON_MENU;
			btnMenu.setTintColor(R.color.theme);
			// In picker mode the first button shows the exit icon and its click does nothing; in
			// other modes it opens the sliding menu.
			if (Utils.hasAttribute(viewState, VIEW_STATE_FILE_PICKER)) {
				btnMenu.setImage(R.drawable.action_exit);
			} else {
				btnMenu.setImage(R.drawable.action_menu);
			}
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (!Utils.hasAttribute(viewState, VIEW_STATE_FILE_PICKER)) {
						onShowMenu();
					}
				}
			});
			toolbar.addView(btnMenu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			BarButton btnViewMode = new BarButton(getContext());
			btnViewMode.id = BUTTON_VIEW_MODE;
			btnViewMode.setTintColor(R.color.theme);
			// The icon shows the mode a tap switches to: list mode (0) shows the grid icon.
			if (Setting.viewMode == 0) {
				btnViewMode.setImage(R.drawable.action_grid);
			} else {
				btnViewMode.setImage(R.drawable.action_list);
			}
			btnViewMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onSwitchViewMode();
				}
			});
			toolbar.addView(btnViewMode, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			BarButton btnSort = new BarButton(getContext());
			btnSort.id = BUTTON_SORT;
			btnSort.setTintColor(R.color.theme);
			btnSort.setImage(R.drawable.action_sort);
			btnSort.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onSortFiles();
				}
			});
			toolbar.addView(btnSort, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			BarButton btnNewFolder = new BarButton(getContext());
			btnNewFolder.id = BUTTON_NEW_FOLDER;
			btnNewFolder.setTintColor(R.color.theme);
			btnNewFolder.setImage(R.drawable.action_new_folder);
			btnNewFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onNewFolder();
				}
			});
			toolbar.addView(btnNewFolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			if (Utils.hasAttribute(viewState, VIEW_STATE_FILE_PICKER)) {
				BarButton btnPaste = new BarButton(getContext());
				btnPaste.id = BUTTON_PASTE;
				btnPaste.setTintColor(R.color.theme);
				btnPaste.setImage(R.drawable.action_paste);
				btnPaste.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						onPasteFiles();
					}
				});
				toolbar.addView(btnPaste, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * If every row is selected, the selection is cleared. Otherwise it is cleared and refilled
	 * with rows 0 to count - 1, so a partial selection becomes a full one with no duplicate rows.
	 */
	private void selectAll() {
		if (adapter.getCount() == selectedItems.size()) {
			selectedItems.clear();
		} else {
			int nCount = adapter.getCount();
			selectedItems.clear();
			for (int nPos=0; nPos<nCount; nPos++) {
				IndexPath indexPath = indexPathFromRow(nPos);
				selectedItems.add(indexPath);
			}
		}
		updateButtonState();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Walks the back stack from the top, looking up each entry's fragment by the entry name, and
	 * pops to the nearest FileExplorerFragment with flag 0, which leaves that entry on top. An
	 * explorer that is not itself a picker has its edit mode turned off first. Other fragments are
	 * passed over; if no explorer is found, nothing is popped.
	 */
	private void dismissPicker() {
		FragmentManager fm = getFragmentManager();
		int nPos = fm.getBackStackEntryCount() - 1;
		while (nPos >= 0) {
			FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(nPos);
			BaseFragment prevContainer = (BaseFragment)fm.findFragmentByTag(backEntry.getName());
			if (prevContainer instanceof FileExplorerFragment) {
				FileExplorerFragment prevExplorer = (FileExplorerFragment)prevContainer;
				if (!Utils.hasAttribute(prevExplorer.viewState, VIEW_STATE_FILE_PICKER)) {
					prevExplorer.setEditing(false);
					fm.popBackStack(prevContainer.TAG, 0);
				} else {
					fm.popBackStack(prevContainer.TAG, 0);
				}
				break;
			}
			nPos--;
		}
	}
	
	/**
	 * The backup and restore flags are checked in a fixed order, and the first match wins. Backups
	 * write into this folder's url. Restores need exactly one selected file and pass its URL. With
	 * no such flag set, FileHandle's current task gets this folder as its destination, and a
	 * transfer type chosen from the source and target schemes, and is then processed.
	 */
	private void onPasteFiles() {
		if (Utils.hasAttribute(viewState, VIEW_STATE_BackupCamera)) {
			dismissPicker();
			BackupCenter.instance().backupCamera(url);
			return;
		}
		if (Utils.hasAttribute(viewState, VIEW_STATE_RestoreCamera)) {
			dismissPicker();
			BackupCenter.instance().restoreCamera(url);
			return;
		}
		if (Utils.hasAttribute(viewState, VIEW_STATE_BackupContact)) {
			dismissPicker();
			BackupCenter.instance().backupContact(url);
			return;
		}
		if (Utils.hasAttribute(viewState, VIEW_STATE_RestoreContact)) {
			// A restore reads one file, so a selection of zero rows, of several rows, or of a
			// folder makes the paste button do nothing.
			if (selectedItems.size() != 1) return;
			int nPos = selectedItems.get(0).row;
			FileItem item = items.get(nPos);
			if (item.isDirectory) return;
			dismissPicker();
			BackupCenter.instance().restoreContact(item.url);
			return;
		}
		if (Utils.hasAttribute(viewState, VIEW_STATE_BackupCalendar)) {
			dismissPicker();
			BackupCenter.instance().backupCalendar(url);
			return;
		}
		if (Utils.hasAttribute(viewState, VIEW_STATE_RestoreCalendar)) {
			if (selectedItems.size() != 1) return;
			int nPos = selectedItems.get(0).row;
			FileItem item = items.get(nPos);
			if (item.isDirectory) return;
			dismissPicker();
			BackupCenter.instance().restoreCalendar(item.url);
			return;
		}
		
		// default paste behavior
		FileHandle fh = FileHandle.sharedInstance();
		// The destination is always this folder. The transfer type starts as TransferNormal and
		// changes only for the scheme pairs below.
		fh.currentTask.destination = url;
		fh.currentTask.transferType = FileTask.TransferType.TransferNormal;
		// A photo import keeps TransferNormal whatever the schemes are.
		if (fh.currentTask.action != FileTask.ActionType.ImportPhotos) {
			String sourceScheme = null;
			String targetScheme = url.getScheme();
			// The first item's scheme stands for the whole task; an empty task leaves sourceScheme
			// null, which matches no pair. For example, ptp items pasted into a file: folder get
			// TransferPTPWireless, and file into file stays TransferNormal.
			if (fh.currentTask.items.size() > 0) {
				sourceScheme = fh.currentTask.items.get(0).getScheme();
			}
			if ((TextUtils.equals(sourceScheme, "ptp") && TextUtils.equals(targetScheme, "file")) ||
					(TextUtils.equals(sourceScheme, "file") && TextUtils.equals(targetScheme, "ptp"))) {
				// copy ptp->local file or copy local file->ptp server
				fh.currentTask.transferType = FileTask.TransferType.TransferPTPWireless;
			} else if (TextUtils.equals(sourceScheme, "ptp") &&
					TextUtils.equals(sourceScheme, targetScheme)) {
				// copy ptp->ptp server
				fh.currentTask.transferType = FileTask.TransferType.TransferServerCopy;
			} else if (TextUtils.equals(sourceScheme, "ptp") &&
					TextUtils.equals(targetScheme, "hfs")) {
				// copy ptp->hfs server
				fh.currentTask.transferType = FileTask.TransferType.TransferPTP2USB;
			} else if (TextUtils.equals(sourceScheme, "hfs") &&
					TextUtils.equals(sourceScheme, targetScheme)) {
				// copy hfs->hfs
				fh.currentTask.transferType = FileTask.TransferType.TransferServerCopy;
			} else if (TextUtils.equals(sourceScheme, "hfs") &&
					TextUtils.equals(targetScheme, "ptp")) {
				// copy hfs->ptp
				fh.currentTask.transferType = FileTask.TransferType.TransferPTP2USB;
			}
		}
		fh.processFileTask(this);
		return;
	}
	
	/**
	 * The index matches the ListOption ids 0 to 3 built in onSortFiles. Any other value leaves the
	 * stored sort type as it was but still sorts the list again.
	 */
	private void sortFiles(int sortTypeIndex) {
		switch (sortTypeIndex) {
			case 0:
				Setting.instance().fileSortType = Setting.FileSortType.Name;
				break;
			case 1:
				Setting.instance().fileSortType = Setting.FileSortType.Date;
				break;
			case 2:
				Setting.instance().fileSortType = Setting.FileSortType.Size;
				break;
			case 3:
				Setting.instance().fileSortType = Setting.FileSortType.Type;
				break;
		}
		// Sorting happens in place while edit mode is off, since the sort button exists only in
		// the browse toolbar, so no selected rows are shifted.
		Collections.sort(items);
		adapter.notifyDataSetChanged();
	}
	
	private void onSortFiles() {
		OptionDialog optionDialog = new OptionDialog();
		optionDialog.title = UiUtils.getString(R.string.sort);
		optionDialog.message = UiUtils.getString(R.string.sort_type);
		List<ListOption> listOptions = new ArrayList<ListOption>();
		// One listener serves all four options and passes the chosen id on to sortFiles.
		ListOption.OnOptionListener optionListener = new ListOption.OnOptionListener() {
			@Override
			public void optionSelected(final int index) {
				sortFiles(index);
			}
		};
		listOptions.add(new ListOption(0, UiUtils.getString(R.string.file_name), true, optionListener));
		listOptions.add(new ListOption(1, UiUtils.getString(R.string.modified_date), false, optionListener));
		listOptions.add(new ListOption(2, UiUtils.getString(R.string.file_size), false, optionListener));
		listOptions.add(new ListOption(3, UiUtils.getString(R.string.type), false, optionListener));
		optionDialog.setItems(listOptions);
		optionDialog.show(getFragmentManager(), "OptionDialog");
	}
	
	private void onNewFolder() {
		FileHandle fh = FileHandle.sharedInstance();
		fh.newFolder(url, this);
	}
	
	/**
	 * Toggles the static viewMode between 0 (list) and 1 (grid). Every explorer and the adapter's
	 * getItemViewType read this same value.
	 */
	private void onSwitchViewMode() {
		if (Setting.viewMode == 0) {
			Setting.viewMode = 1;
		} else {
			Setting.viewMode = 0;
		}
		setGridMode(Setting.viewMode == 1);
	}
	
	private void onShowMenu() {
		// The host activity is cast to KActivity, so this menu works only inside that activity.
		KActivity activity = (KActivity)getActivity();
		activity.getSlidingMenu().showMenu(true);
	}
	
	/**
	 * In browse mode, toolbar child 1 is the view-mode button, and its icon follows
	 * Setting.viewMode rather than the argument. Grid mode sets 136-unit rows, a preferred width
	 * of 140 and numColumns -1, GridView's AUTO_FIT, so the column count follows the available
	 * width. List mode uses one column of 76-unit rows. Sizes are converted by UiUtils.getPixel.
	 */
	public void setGridMode(boolean gridMode) {
		if (!editing) {
			BarButton viewButton = (BarButton)toolbar.getChildAt(1);
			if (Setting.viewMode == 1) {
				viewButton.setImage(R.drawable.action_list);
			} else {
				viewButton.setImage(R.drawable.action_grid);
			}
		}
		
		if (gridMode) {
			gridView.rowHeight = UiUtils.getPixel(136);
			gridView.referredRowWidth = UiUtils.getPixel(140);
			gridView.setNumColumns(-1);
		} else {
			gridView.rowHeight = UiUtils.getPixel(76);
			gridView.setNumColumns(1);
		}
		adapter.notifyDataSetChanged();
		
		return;
	}
	
	/**
	 * Keeps items in step with FileHandle changes without a full reload. Each branch that adds,
	 * removes or reorders rows leaves edit mode first, because selections are row numbers. A new
	 * item is appended and the list sorted again. A delete matches items by URL string from
	 * params. A rename replaces the item listed under the changed URL.
	 */
	@Override
	public void onFileChanged(final int action, final Uri url, final FileItem fileItem,
			final Object params) {
		if (action == FileHandle.FILE_CHANGED_NEW) {
			if (editing) {
				setEditing(false);
			}
			items.add(fileItem);
			Collections.sort(items);
			adapter.notifyDataSetChanged();
		}
		if (action == FileHandle.FILE_CHANGED_DELETE) {
			if (editing) {
				setEditing(false);
			}
			List<FileItem> deletedItems = new ArrayList<FileItem>();
			// params is cast without a check; entries that are not Uris are skipped, and each URL
			// removes at most one matching item.
			List<Object> rmUrls = (List<Object>)params;
			for (Object obj : rmUrls) {
				if (!(obj instanceof Uri)) continue;
				Uri removeUrl = (Uri)obj;
				String removeKey = removeUrl.toString();
				for (FileItem item : items) {
					if (TextUtils.equals(removeKey, item.url.toString())) {
						deletedItems.add(item);
						break;
					}
				}
			}
			items.removeAll(deletedItems);
			adapter.notifyDataSetChanged();
		}
		if (action == FileHandle.FILE_CHANGED_RENAMED) {
			// replace the item of the changed url, if it is listed here; the re-sort shifts rows, so
			// edit mode is left as in the delete branch
			String changedKey = url.toString();
			for (FileItem item : items) {
				if (TextUtils.equals(changedKey, item.url.toString())) {
					if (editing) {
						setEditing(false);
					}
					items.remove(item);
					items.add(fileItem);
					Collections.sort(items);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Rows come straight from items. getItem returns null and every id is 0, so all the code here
	 * works by position.
	 */
	private final class FileExplorerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(final int position) {
			return null;
		}
		@Override
		public long getItemId(final int position) {
			return 0;
		}
		
		/**
		 * Two view types, so the grid only hands back a convertView of the type for the current
		 * mode.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		/**
		 * The type depends only on the global mode, so all rows share one type at a time: viewMode
		 * 1 gives type 0.
		 */
		@Override
		public int getItemViewType(final int position) {
			// 0: grid cell, 1: list cell
			if (Setting.viewMode == 1) {
				return 0;
			} else {
				return 1;
			}
		}
		
		/**
		 * For files of the photo, audio and video kinds, including their _Ex forms, it first looks
		 * up a cached thumbnail file and any metadata. It then binds a grid or list cell, reusing
		 * convertView only when it has the right class. Both cell kinds keep a ViewHolder in their
		 * info field, and indexPath is reset on every bind so that callbacks can map cells back to
		 * rows. updateMetadataInfo finally applies the thumbnail and any finished metadata.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			int modeType = getItemViewType(position);
			FileItem item = items.get(position);
			Setting.FileType fileType = Setting.detectFileType(item.name);
			File thumbnailFile = null;
			MediaMetadata mediaMetadata = null;
			if (!item.isDirectory && (fileType == Setting.FileType.Video || fileType == Setting.FileType.Video_Ex ||
					fileType == Setting.FileType.Audio || fileType == Setting.FileType.Audio_Ex ||
					fileType == Setting.FileType.Picture || fileType == Setting.FileType.Picture_Ex)) {
				String thumbnailCache = Setting.instance().getMediaThumbnailPath(item.url);
				thumbnailFile = new File(thumbnailCache);
				// A missing file becomes null, so later code only needs a null check.
				if (!thumbnailFile.exists()) {
					thumbnailFile = null;
				}
				mediaMetadata = MediaCenter.instance().metadataForURL(item.url);
			}
			
			if (modeType == 0) {
				if (!(convertView instanceof FileGridItemView)) {
					FileGridItemView gridItemView = new FileGridItemView(getContext());
					convertView = gridItemView;
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.ivIcon = (DensityImageView)gridItemView.findViewById(R.id.cell_iv_icon);
					viewHolder.lblTitle = (TextView)gridItemView.findViewById(R.id.cell_label_title);
					viewHolder.ivAction = (ImageView)gridItemView.findViewById(R.id.cell_iv_action);
					viewHolder.ivCheck = (ImageView)gridItemView.findViewById(R.id.cell_iv_check);
					gridItemView.info = viewHolder;
				}
				FileGridItemView itemView = (FileGridItemView)convertView;
				AbsListView.LayoutParams params = (AbsListView.LayoutParams)convertView.getLayoutParams();
				if (params == null) {
					params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT);
				}
				// Layout params are reassigned only when the height or column width differ, which
				// avoids a layout request on every bind.
				if (params.height != gridView.rowHeight || params.width != gridView.getColumnWidth()) {
					params.width = gridView.getColumnWidth();
					params.height = gridView.rowHeight;
					itemView.setLayoutParams(params);
				}
				ViewHolder viewHolder = (ViewHolder)itemView.info;
				viewHolder.indexPath = indexPathFromRow(position);
				// Reset to CENTER because a recycled cell may still carry the FIT_CENTER scale set
				// for a thumbnail.
				viewHolder.ivIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
				
				if (editing) {
					viewHolder.ivCheck.setVisibility(View.VISIBLE);
					viewHolder.ivAction.setVisibility(View.INVISIBLE);
					if (itemIsSelected(viewHolder.indexPath)) {
						viewHolder.ivCheck.setImageResource(R.drawable.file_check_on);
						itemView.setBackgroundColor(Color.argb(30, 0, 0, 0));
					} else {
						viewHolder.ivCheck.setImageResource(R.drawable.file_check_off);
						itemView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					}
				} else {
					viewHolder.ivCheck.setVisibility(View.INVISIBLE);
					itemView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					viewHolder.ivAction.setVisibility(View.VISIBLE);
				}
				
				if (item.isDirectory) {
					viewHolder.ivIcon.setImage(R.drawable.file_grid_folder);
				} else {
					// When a thumbnail file exists, the icon is left for updateMetadataInfo to
					// set.
					if (thumbnailFile == null) {
						switch (fileType) {
							case Picture:
							case Picture_Ex:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_photo);
								break;
							case Audio:
							case Audio_Ex:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_music);
								break;
							case Video:
							case Video_Ex:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_video);
								break;
							case PowerPoint:
							case Keynotes:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_ppt);
								break;
							case Word:
							case Pages:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_word);
								break;
							case Excel:
							case Numbers:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_excel);
								break;
							case Calendar:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_cal);
								break;
							case PDF:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_pdf);
								break;
							case Text:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_text);
								break;
							case Contacts:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_vcf);
								break;
							case Zip:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_zip);
								break;
							default:
								viewHolder.ivIcon.setImage(R.drawable.file_grid_unknown);
								break;
						}
					}
				}
			} else {
				if (!(convertView instanceof FileListItemView)) {
					FileListItemView listItemView = new FileListItemView(getContext());
					convertView = listItemView;
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.ivIcon = (DensityImageView)listItemView.findViewById(R.id.cell_iv_icon);
					viewHolder.lblTitle = (TextView)listItemView.findViewById(R.id.cell_label_title);
					viewHolder.lblSubtitle = (TextView)listItemView.findViewById(R.id.cell_label_subtitle);
					viewHolder.ivAction = (ImageView)listItemView.findViewById(R.id.cell_iv_action);
					viewHolder.ivCheck = (ImageView)listItemView.findViewById(R.id.cell_iv_check);
					listItemView.info = viewHolder;
				}
				FileListItemView itemView = (FileListItemView)convertView;
				itemView.swipeMenuType = 0x0f;
				AbsListView.LayoutParams params = (AbsListView.LayoutParams)convertView.getLayoutParams();
				if (params == null) {
					params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.MATCH_PARENT);
				}
				if (params.height != gridView.rowHeight || params.width != gridView.getWidth()) {
					// List rows are as wide as the whole grid, since list mode uses a single
					// column.
					params.width = gridView.getWidth();
					params.height = gridView.rowHeight;
					itemView.setLayoutParams(params);
				}
				ViewHolder viewHolder = (ViewHolder)itemView.info;
				viewHolder.indexPath = indexPathFromRow(position);
				viewHolder.ivIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER);
				
				if (editing) {
					viewHolder.ivCheck.setVisibility(View.VISIBLE);
					viewHolder.ivAction.setVisibility(View.INVISIBLE);
					if (itemIsSelected(viewHolder.indexPath)) {
						viewHolder.ivCheck.setImageResource(R.drawable.file_check_on);
						itemView.setBackgroundColor(Color.argb(30, 0, 0, 0));
					} else {
						viewHolder.ivCheck.setImageResource(R.drawable.file_check_off);
						itemView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					}
				} else {
					viewHolder.ivCheck.setVisibility(View.INVISIBLE);
					itemView.setBackgroundColor(Color.argb(0, 0, 0, 0));
					viewHolder.ivAction.setVisibility(View.VISIBLE);
				}
				
				// A reused row may switch between folder and file, so it lays out its subtitle again.
				itemView.setNeedLayout();
				if (item.isDirectory) {
					viewHolder.ivIcon.setImage(R.drawable.file_list_folder);
					viewHolder.lblSubtitle.setVisibility(View.GONE);
				} else {
					viewHolder.lblSubtitle.setVisibility(View.VISIBLE);
					String descText = "";
					switch (fileType) {
						case Picture:
						case Picture_Ex:
							// Media rows keep a thumbnail if there is one and fall back to a type
							// icon only without one; other types always get their type icon.
							if (thumbnailFile == null) {
								viewHolder.ivIcon.setImage(R.drawable.file_list_photo);
							}
							descText = UiUtils.getString(R.string.photo);
							break;
						case Audio:
						case Audio_Ex:
							if (thumbnailFile == null) {
								viewHolder.ivIcon.setImage(R.drawable.file_list_music);
							}
							descText = UiUtils.getString(R.string.music);
							break;
						case Video:
						case Video_Ex:
							if (thumbnailFile == null) {
								viewHolder.ivIcon.setImage(R.drawable.file_list_video);
							}
							descText = UiUtils.getString(R.string.video);
							break;
						case PowerPoint:
						case Keynotes:
							viewHolder.ivIcon.setImage(R.drawable.file_list_ppt);
							descText = UiUtils.getString(R.string.powerpoint);
							break;
						case Word:
						case Pages:
							viewHolder.ivIcon.setImage(R.drawable.file_list_word);
							descText = UiUtils.getString(R.string.word);
							break;
						case Excel:
						case Numbers:
							viewHolder.ivIcon.setImage(R.drawable.file_list_excel);
							descText = UiUtils.getString(R.string.excel);
							break;
						case Calendar:
							viewHolder.ivIcon.setImage(R.drawable.file_list_cal);
							descText = UiUtils.getString(R.string.calendar);
							break;
						case PDF:
							viewHolder.ivIcon.setImage(R.drawable.file_list_pdf);
							descText = UiUtils.getString(R.string.pdf);
							break;
						case Text:
							viewHolder.ivIcon.setImage(R.drawable.file_list_text);
							descText = UiUtils.getString(R.string.text);
							break;
						case Contacts:
							viewHolder.ivIcon.setImage(R.drawable.file_list_vcf);
							descText = UiUtils.getString(R.string.contact);
							break;
						case Zip:
							viewHolder.ivIcon.setImage(R.drawable.file_list_zip);
							descText = UiUtils.getString(R.string.zip);
							break;
						default:
							viewHolder.ivIcon.setImage(R.drawable.file_list_unknown);
							break;
					}
					String fileSize = Utils.getFileSizeText(item.fileSize);
					String subtitle;
					// Types that reach the default branch have no description, so their subtitle
					// is the size text alone; otherwise description and size are joined by one
					// space.
					if (TextUtils.isEmpty(descText)) {
						subtitle = fileSize;
					} else {
						subtitle = String.format("%s %s", descText, fileSize);
					}
					viewHolder.lblSubtitle.setText(subtitle);
				}
			}
			// Grid and list cells are both handled as MenuListItemView here, so the title and the
			// swipe-menu listener are set the same way in both modes.
			ViewHolder viewHolder = (ViewHolder)((MenuListItemView)convertView).info;
			viewHolder.lblTitle.setText(Utils.getLastPathComponent(item.name));
			
			MenuListItemView itemView = (MenuListItemView)convertView;
			// A new listener is set on every bind. onFileMenuClicked reads the holder's indexPath
			// when clicked, so it acts on the row the cell shows at that moment.
			itemView.setOnMenuClickListener(new MenuListItemView.OnMenuClickListener() {
				@Override
				public void onMenuClick(final MenuListItemView v, final int menuId) {
					onFileMenuClicked(v, menuId);
				}
			});
			updateMetadataInfo(itemView, mediaMetadata, thumbnailFile);
			return convertView;
		}
	}
	
	/**
	 * Any cell gets the thumbnail file, scaled FIT_CENTER. Metadata changes only list cells, and
	 * only once it is marked updated: photos show width x height, such as 4000x3000, audio shows
	 * mm:ss, and video shows h:mm:ss. A zero value falls back to the type name. Called from
	 * getView and from onMediaProcessed.
	 */
	private void updateMetadataInfo(final MenuListItemView itemView, final MediaMetadata metadata,
			final File thumbnailFile) {
		if (itemView == null) return;
		ViewHolder viewHolder = (ViewHolder)itemView.info;
		if (thumbnailFile != null) {
			viewHolder.ivIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
			viewHolder.ivIcon.setImage(thumbnailFile);
		}
		if (metadata == null) return;
		if (metadata.updated) {
			if (itemView instanceof FileListItemView) {
				// The row comes from the holder, so the cell must have been bound by getView
				// before this runs.
				FileItem item = items.get(viewHolder.indexPath.row);
				Setting.FileType fileType = Setting.detectFileType(item.url);
				String descText = "";
				String subtitle;
				String fileSize;
				switch (fileType) {
					case Picture:
					case Picture_Ex:
						if (thumbnailFile == null) {
							viewHolder.ivIcon.setImage(R.drawable.file_list_photo);
						}
						if (metadata.width > 0 && metadata.height > 0) {
							descText = String.format("%dx%d", metadata.width, metadata.height);
						} else {
							descText = UiUtils.getString(R.string.photo);
						}
						break;
					case Audio:
					case Audio_Ex:
						if (thumbnailFile == null) {
							viewHolder.ivIcon.setImage(R.drawable.file_list_music);
						}
						if (metadata.duration > 0) {
							// For example, 125 s gives mm 2 and ss 5, shown as "02:05"; minutes
							// have no upper limit, so 3725 s gives "62:05".
							int mm = (int)metadata.duration / 60;
							int ss = (int)metadata.duration % 60;
							descText = String.format("%02d:%02d", mm, ss);
						} else {
							descText = UiUtils.getString(R.string.music);
						}
						break;
					case Video:
					case Video_Ex:
						if (thumbnailFile == null) {
							viewHolder.ivIcon.setImage(R.drawable.file_list_video);
						}
						if (metadata.duration > 0) {
							// For example, 3725 s gives hh 1, mm 125 / 60 = 2 and ss 5, shown as
							// "1:02:05".
							int hh = (int)(metadata.duration / 3600);
							int mm = (int)metadata.duration % 3600 / 60;
							int ss = (int)metadata.duration % 60;
							descText = String.format("%d:%02d:%02d", hh, mm, ss);
						} else {
							descText = UiUtils.getString(R.string.video);
						}
						break;
					case PowerPoint:
					case Keynotes:
						viewHolder.ivIcon.setImage(R.drawable.file_list_ppt);
						descText = UiUtils.getString(R.string.powerpoint);
						break;
					case Word:
					case Pages:
						viewHolder.ivIcon.setImage(R.drawable.file_list_word);
						descText = UiUtils.getString(R.string.word);
						break;
					case Excel:
					case Numbers:
						viewHolder.ivIcon.setImage(R.drawable.file_list_excel);
						descText = UiUtils.getString(R.string.excel);
						break;
					case Calendar:
						viewHolder.ivIcon.setImage(R.drawable.file_list_cal);
						descText = UiUtils.getString(R.string.calendar);
						break;
					case PDF:
						viewHolder.ivIcon.setImage(R.drawable.file_list_pdf);
						descText = UiUtils.getString(R.string.pdf);
						break;
					case Text:
						viewHolder.ivIcon.setImage(R.drawable.file_list_text);
						descText = UiUtils.getString(R.string.text);
						break;
					case Contacts:
						viewHolder.ivIcon.setImage(R.drawable.file_list_vcf);
						descText = UiUtils.getString(R.string.contact);
						break;
					case Zip:
						viewHolder.ivIcon.setImage(R.drawable.file_list_zip);
						descText = UiUtils.getString(R.string.zip);
						break;
					default:
						viewHolder.ivIcon.setImage(R.drawable.file_list_unknown);
						break;
				}
				fileSize = Utils.getFileSizeText(item.fileSize);
				if (TextUtils.isEmpty(descText)) {
					subtitle = fileSize;
				} else {
					subtitle = String.format("%s %s", descText, fileSize);
				}
				viewHolder.lblSubtitle.setText(subtitle);
			}
		}
	}
	
	/**
	 * URLs come in the order rows were selected, not in display order, and every selected row must
	 * still be a valid index into items.
	 */
	public List<Uri> getSelectedUrls() {
		List<Uri> urls = new ArrayList<Uri>();
		for (IndexPath indexPath : selectedItems) {
			urls.add(items.get(indexPath.row).url);
		}
		return urls;
	}
	
	/**
	 * Swipe-menu actions act only on the swiped row: the selection is replaced with that row
	 * before the action reads getSelectedUrls, and it remains selected afterwards.
	 */
	private void onFileMenuClicked(final MenuListItemView itemView, final int menuId) {
		ViewHolder viewHolder = (ViewHolder)itemView.info;
		selectedItems.clear();
		selectedItems.add(viewHolder.indexPath);
		
		// swipe menu ids: 1 share, 2 copy, 4 move, 8 trash
		if (menuId == 1) {
			share();
		}
		if (menuId == 2) {
			copy();
		}
		if (menuId == 4) {
			move();
		}
		if (menuId == 8) {
			trash();
		}
		itemView.dismissMenu();
	}
	
	private void trash() {
		// The selected URLs go to FileHandle along with this fragment; the list changes only when
		// a delete change arrives through onFileChanged.
		FileHandle.sharedInstance().deleteFiles(getSelectedUrls(), this);
	}
	
	/**
	 * Queues a move task holding the selected URLs with no destination, then opens a storage
	 * picker in save mode; onPasteFiles later sets FileHandle's current task destination to the
	 * folder the user pastes into.
	 */
	private void move() {
		FileTask task = new FileTask();
		task.action = FileTask.ActionType.Move;
		for (Uri sourceUrl : getSelectedUrls()) {
			task.items.add(sourceUrl);
		}
		FileHandle.sharedInstance().addFileTask(task);
		StorageFragment nextContainer = new StorageFragment();
		nextContainer.pickerType = StorageFragment.StoragePickerType.Save;
		showNextFragment(nextContainer);
		return;
	}
	
	/**
	 * Same flow as move, with the Copy action.
	 */
	private void copy() {
		FileTask task = new FileTask();
		task.action = FileTask.ActionType.Copy;
		for (Uri sourceUrl : getSelectedUrls()) {
			task.items.add(sourceUrl);
		}
		FileHandle.sharedInstance().addFileTask(task);
		StorageFragment nextContainer = new StorageFragment();
		nextContainer.pickerType = StorageFragment.StoragePickerType.Save;
		showNextFragment(nextContainer);
		return;
	}
	
	private void share() {
		List<Uri> urls = getSelectedUrls();
		// With an empty selection, nothing is shared.
		if (urls.size() == 0) return;
		FileHandle.sharedInstance().shareFiles(urls, this);
	}
	
	@Override
	public void onMediaScanningFinished() {
	}
	
	/**
	 * Finds the visible cell bound to the processed URL and refreshes its thumbnail and metadata.
	 * A row that is off screen picks up the data from getView when it is next bound. Every grid
	 * child is cast to MenuListItemView.
	 */
	@Override
	public void onMediaProcessed(final Uri mediaUrl) {
		int nCount = gridView.getChildCount();
		MenuListItemView cell;
		ViewHolder viewHolder;
		for (int nPos=0; nPos<nCount; nPos++) {
			cell = (MenuListItemView)gridView.getChildAt(nPos);
			viewHolder = (ViewHolder)cell.info;
			if (viewHolder.indexPath.row >= items.size()) continue;
			FileItem fileItem = items.get(viewHolder.indexPath.row);
			Uri itemUrl = fileItem.url;
			if (!TextUtils.equals(mediaUrl.toString(), itemUrl.toString())) continue;
			MediaMetadata metadata = MediaCenter.instance().metadataForURL(mediaUrl);
			String thumbnailCache = Setting.instance().getMediaThumbnailPath(mediaUrl);
			File thumbnailFile = new File(thumbnailCache);
			if (!thumbnailFile.exists()) {
				thumbnailFile = null;
			}
			updateMetadataInfo(cell, metadata, thumbnailFile);
			break;
		}
	}
	
	/**
	 * Kept in each cell's info field. indexPath is rewritten on every bind, so it stays current as
	 * cells are recycled. lblSubtitle is set only for list cells and remains null in grid cells.
	 */
	class ViewHolder {
		View contentView;
		IndexPath indexPath;
		ImageView ivCheck;
		DensityImageView ivIcon;
		TextView lblTitle;
		TextView lblSubtitle;
		ImageView ivAction;
	}
	
	/**
	 * Decodes and then discards a thumbnail for the Uri in args[0]. Any exception, including one
	 * from a null bitmap, ends the task with no result.
	 */
	private class TestTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(final Object... args) {
			Uri url = (Uri)args[0];
			Bitmap bmp = null;
			try {
				ImageDecoder decoder = new ImageDecoder(url, null);
				bmp = decoder.getThumbnail();
				Log.d(TAG, "");
				bmp.recycle();
				decoder.close();
			} catch (Exception e) {
			}
			return null;
		}
	}
	
}
