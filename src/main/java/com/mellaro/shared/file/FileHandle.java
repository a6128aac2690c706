/*
 * Runs the app's file actions for the UI: sharing, opening, new folder, rename, delete and queued
 * copy or move between storage back ends picked by URI scheme. Public entry points record the
 * calling fragment in mBaseFragment, show a dialog, and on confirmation hand work to an AsyncTask
 * or a thread whose result reaches registered OnFileChangedListener or TransferringTaskListener
 * objects. Local transfers queue in tasks and are drained by downloadRunnable on its own thread,
 * which posts every UI step to uiHandler and blocks on a semaphore while the user answers an
 * overwrite question. Opening remote files first downloads local copies, through openRunnable or a
 * camera download task, then re-enters doActionWithFiles with those copies to launch an intent or
 * a composer fragment.
 */
package com.mellaro.shared.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.mellaro.shared.R;
import com.mellaro.shared.backup.BackupCenter;
import com.mellaro.shared.common.FileItem;
import com.mellaro.shared.common.MessageCenter;
import com.mellaro.shared.common.MimeTypes;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.ListOption;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.dialog.OptionDialog;
import com.mellaro.shared.dialog.ProgressDialog;
import com.mellaro.shared.dialog.SingleInputDialog;
import com.mellaro.shared.dslr.core.CommandItem;
import com.mellaro.shared.dslr.core.DSLRClient;
import com.mellaro.shared.dslr.core.OnCommandExecutedListener;
import com.mellaro.shared.explorer.ActionDialog;
import com.mellaro.shared.explorer.FileInfoFragment;
import com.mellaro.shared.explorer.StorageFragment;
import com.mellaro.shared.home.BaseFragment;
import com.mellaro.shared.http.HttpFs;
import com.mellaro.shared.http.ServerTransfer;
import com.mellaro.shared.photo.FocusStackComposerFragment;
import com.mellaro.shared.photo.FocusStackComposerView;
import com.mellaro.shared.photo.HDRComposerFragment;
import com.mellaro.shared.photo.TimelapseComposerFragment;
import com.mellaro.shared.settings.Setting;
import com.mellaro.shared.transfer.TransferFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Used as one shared object from sharedInstance(). Its fields are read and written by UI
 * callbacks, AsyncTasks and the transfer thread, so the order in which entry points set them
 * matters more than in a per-screen object.
 */
public class FileHandle {

	/**
	 * Answer from the overwrite dialog. The One values are reset to None after they apply to a
	 * single file, while the All values stay set for the rest of the current task, because run()
	 * resets overwrite to None only at the start of each task.
	 */
	enum OverwriteType{
		None,
		OverwriteOne,
		OverwriteAll,
		SkipOne,
		SkipAll,
	}

	/**
	 * First argument of OnFileChangedListener.onFileChanged. NEW and RENAMED pass the affected URL
	 * and the new FileItem; DELETE passes a list instead, holding URIs after a local delete or
	 * integer handles after a camera delete.
	 */
	public static final int FILE_CHANGED_NEW=100;
	public static final int FILE_CHANGED_DELETE=101;
	public static final int FILE_CHANGED_RENAMED=102;

	/**
	 * What codes for messages handled by uiHandler. They share numbers with the FILE_CHANGED codes
	 * above, but the two sets never meet: one goes to the handler, the other to listeners.
	 */
	private static final int MSG_LIST_CHANGED = 100;
	private static final int MSG_STATUS_CHANGED = 200;
	private static final int MSG_TRANSFERRING_START = 300;
	private static final int MSG_TRANSFERRING_STOP = 400;
	private static final int MSG_NOT_ENOUGH_SPACE = 500;
	private static final int MSG_FOLDER_CHANGED = 600;
	private static final int MSG_CONFIRM_OVERWRITE = 700;
	private static final int MSG_SPACE_IS_NOT_ENOUGH = 800;

	/**
	 * Codes posted by openRunnable while it downloads files to open; for the progress message arg1
	 * carries a value from 0 to 10000.
	 */
	private static final int MSG_OPEN_UPDATE_PROGRESS = 1000;
	private static final int MSG_OPEN_CANCELED = 1001;
	private static final int MSG_OPEN_DONE = 1002;

	private static final int NT_TRANSFERRING = 1024;

	public interface ICancellable {
		void cancel();
	}

	/**
	 * Notification id taken once when the class loads; doActionWithFiles observes it to follow a
	 * camera download and stops observing when the download ends.
	 */
	public static int NOTIFICATION_FILE_TRANSFER_IN_PROGRESS = MessageCenter.ObtainMessage();

	private static final String TAG = "FileHandle";

	/**
	 * Fragment whose FragmentManager shows dialogs. Each public entry point overwrites it, so a
	 * dialog raised later by a task callback uses whichever fragment called last.
	 */
	private BaseFragment mBaseFragment;
	private static FileHandle _instance;

	private boolean fileSizeChecking;

	/**
	 * Cancel flags set from the UI and polled by worker loops between items or chunks; each worker
	 * resets its own flag before it starts so a stale cancel does not stop a new job.
	 */
	private boolean cancelTransferring;
	private boolean cancelDeleting;
	private boolean cancelDownloading;

	/**
	 * Guarded by locking the list itself, the same lock held while listeners are notified, so
	 * adding or removing during a notification waits for it to finish.
	 */
	private List<OnFileChangedListener> fileChangedListeners =new ArrayList<>();

	public void addOnFileChangedListener(OnFileChangedListener onFileChangedListener){
		synchronized (this.fileChangedListeners) {
			this.fileChangedListeners.add(onFileChangedListener);
		}
	}

	public void removeOnFileChangedListener(OnFileChangedListener onFileChangedListener){
		synchronized (this.fileChangedListeners){
			this.fileChangedListeners.remove(onFileChangedListener);
		}
	}


	/**
	 * Picks the stream by URI scheme: "file" gives an OSFileStream, "hfs" gives an HttpFs, and any
	 * other scheme gives null. A new object comes back on every call, so two callers never share
	 * open state.
	 */
	public static IFileStream fileStreamForURL(Uri url) {
		String scheme = url.getScheme();

		if (TextUtils.equals(scheme, "file")) {
			return new OSFileStream();
		}

		if (TextUtils.equals(scheme, "hfs")) {
			return new HttpFs();
		}

		return null;
	}

	/**
	 * Ignores a null or empty list or a missing fragment. The ActionDialog hands back the chosen
	 * action id with the list, which then runs through doActionWithFiles.
	 */
	public void shareFiles(final List<Uri> urls, BaseFragment baseFragment){

		if(urls==null||urls.size()==0||baseFragment==null){
			return;
		}
		if (mBaseFragment != baseFragment) {
			mBaseFragment = baseFragment;
		}
		ActionDialog actionDialog = new ActionDialog(baseFragment.getContext());
		actionDialog.urls = urls;
		actionDialog.setOnActionDialogConfirmListener(
				new ActionDialog.OnActionDialogConfirmListener() {
					@Override
					public void onActionConfirm(int actionId, List<Uri> urls) {
						doActionWithFiles(urls, actionId);
					}
				}
		);
		actionDialog.show(baseFragment);
	}

	/**
	 * Wraps a single URL in a one-item list so the multi-file path handles it.
	 */
	public void shareFile(Uri url, BaseFragment baseFragment) {
		if (url == null) {
			return;
		}
		List<Uri> items =new ArrayList<>();
		items.add(url);
		shareFiles(items, baseFragment);
	}

	public void newFolder(Uri url, BaseFragment baseFragment){
		if(mBaseFragment!=baseFragment){
			mBaseFragment=baseFragment;
		}

		newFolderInternal(url);
	}

	/**
	 * Asks for a name, validates it, and on success creates the folder on a pool thread. Each
	 * error dialog reopens this same input dialog when confirmed, so the user loops until a valid
	 * name or cancel.
	 */
	private void newFolderInternal(final Uri url){
		SingleInputDialog inputDialog = new SingleInputDialog();
		inputDialog.title = UiUtils.getString(R.string.new_folder);
		inputDialog.message = UiUtils.getString(R.string.please_enter_folder_name);
		inputDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
			@Override
			public void onConfirm(MessageDialog dialog, Object result) {
				String errorMsg = null;
				String name = (String) result;
				// The checks run in order and a later failure overwrites the earlier message. An
				// empty name passes filenameIsValid, so it keeps the empty-name message, while
				// "a/b" ends with the invalid-name message.
				if (TextUtils.isEmpty(name)) {
					errorMsg = UiUtils.getString(R.string.file_name_cannot_be_empty);
				}
				if (!filenameIsValid(name)) {
					errorMsg = UiUtils.getString(R.string.file_name_is_invalid);
				}
				if (!TextUtils.isEmpty(errorMsg)) {
					// The dialog is built with the empty-name text and then given errorMsg, so the
					// shown text is whichever error was found last.
					MessageDialog messageDialog = MessageDialog.dialogInfoMessage(R.string.file_name_cannot_be_empty, R.string.information);
					messageDialog.message = errorMsg;
					messageDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
						@Override
						public void onConfirm(MessageDialog dialog, Object result) {
							newFolderInternal(url);
						}

						@Override
						public void onCancel(MessageDialog dialog) {

						}
					});
					messageDialog.show(mBaseFragment.getFragmentManager(), "MessageDialogEmpty");

					return;
				}
				NewFolderTask folderTask =new NewFolderTask();
				// The child URL is built from the current folder plus the name with the folder
				// flag set, and NewFolderTask receives it as params[0].
				folderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Utils.urlWithFullPath(url, name, true));
			}

			@Override
			public void onCancel(MessageDialog dialog) {

			}
		});
		inputDialog.show(mBaseFragment.getFragmentManager(), "MessageDialog");
	}

	/**
	 * Deleting starts only when the warning dialog is confirmed; cancelling leaves everything
	 * untouched.
	 */
	public void deleteFiles(final List<Uri> urls,BaseFragment baseFragment){
		if(mBaseFragment!=baseFragment){
			mBaseFragment=baseFragment;
		}
		MessageDialog messageDialog = MessageDialog.dialogWarnMessage(UiUtils.getString(R.string.are_you_sure_to_delete), UiUtils.getString(R.string.delete));
		messageDialog.cancelButtonHidden = false;
		messageDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
			@Override
			public void onConfirm(MessageDialog dialog, Object result) {
				showCancelProgressDialog(urls);
			}

			@Override
			public void onCancel(MessageDialog dialog) {
			}
		});
		messageDialog.show(mBaseFragment.getFragmentManager(), "MessageDialog.delete");
	}

	/**
	 * The scheme of the first URL decides the route. For "ptp" one camera command carries a handle
	 * per ptp URL, non-ptp URLs in the list are left out, and the result arrives through
	 * onFilesDeleted with no progress dialog. For other schemes a cancellable progress dialog is
	 * shown and TrashTask does the work.
	 */
	private void showCancelProgressDialog(final List<Uri> urls) {
		if (urls.size() == 0) {
			return;
		}

		if (TextUtils.equals(urls.get(0).getScheme(), "ptp")) {
			CommandItem command = new CommandItem((byte) 0x75, this, onFilesDeleted);
			for (Uri url : urls) {
				if (TextUtils.equals(url.getScheme(), "ptp")) {
					// The last path segment of a camera URL is parsed as a number; the cast to int
					// keeps its low 32 bits, so 4294967297 becomes 1. A non-numeric segment throws
					// here.
					Long fileHandle = Long.valueOf(Long.parseLong(url.getLastPathSegment()));
					int handle = (int) (fileHandle & 0xFFFFFFFF);
					command.parameters.add(Integer.valueOf(handle));
				}
			}

			// The command is queued only when at least one handle was added.
			if (command.parameters.size() > 0) {
				DSLRClient.instance().addCommand(command);
			}

			return;
		}

		progressDlg = new ProgressDialog();
		progressDlg.confirmButtonHidden = true;
		progressDlg.title = UiUtils.getString(R.string.deleting);

		progressDlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {

			@Override
			public void onConfirm(MessageDialog dialog, Object result) {

			}

			@Override
			public void onCancel(MessageDialog dialog) {
				cancelDeleting = true;
			}
		});
		progressDlg.allowDismiss = false;
		cancelDeleting = false;
		// The task starts 200 ms later on the pool, after show() below has already been requested,
		// so the first progress update arrives after the dialog was asked to appear.
		uiHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				TrashTask task = new TrashTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
			}
		}, 200);

		progressDlg.show(mBaseFragment.getFragmentManager(), "ProgressDialog");
	}

	/**
	 * Called when the camera delete command finishes. Only the success code notifies listeners,
	 * and they receive the command's integer handles rather than URIs as the list argument.
	 */
	private OnCommandExecutedListener onFilesDeleted = new OnCommandExecutedListener() {

		@Override
		public void onCommandExecuted(CommandItem command) {
			// 0x2001: PTP response "OK"
			if (command.resultCode != 0x2001) {
				return;
			}
			synchronized (fileChangedListeners){
				for(OnFileChangedListener onFileChangedListener:fileChangedListeners){
					onFileChangedListener.onFileChanged(FILE_CHANGED_DELETE,null,null, (List) command.parameters);
				}
			}
		}
	};

	/**
	 * Wraps a single URL so the same confirmation and progress flow applies.
	 */
	public void deleteFile(Uri url, BaseFragment baseFragment) {
		List<Uri> items = new ArrayList<Uri>();
		items.add(url);
		deleteFiles(items, baseFragment);
	}

	/**
	 * Shared by the delete, open and camera download flows. Each flow assigns it, and the matching
	 * completion path dismisses it and sets it to null, so starting a second flow while one runs
	 * replaces the reference the first will later dismiss.
	 */
	private ProgressDialog progressDlg;

	/**
	 * Uses the activity's support FragmentManager instead of mBaseFragment, so it can be shown
	 * from the handler without a current fragment.
	 */
	private void showNotEnoughSpaceAlert() {
		MessageDialog.dialogErrorMessage(R.string.dont_have_enough_space_on_disk, R.string.error)
				.show(Setting.getActivity().getSupportFragmentManager(), "DiskFull.Dialog");
	}

	/**
	 * Head of the queue while run() works on it and null between tasks; it is set and cleared
	 * under the lock on _instance.
	 */
	private FileTask mTransferringTask;
	
	public FileTask getTransferringTask(){
		return mTransferringTask;
	}
	
	/**
	 * Rejects a name holding any character with a code above 0xD830 or any of the characters
	 * backslash, slash, colon, star, less-than, greater-than and bar. An empty string contains
	 * none of them and returns true. Example: "photo:1" fails on the colon, "photo_1" passes.
	 */
	private boolean filenameIsValid(String s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch > 0xD830) {
				return false;
			}
		}

		if (s.indexOf("\\") > -1) {
			return false;
		}
		if (s.indexOf("/") > -1) {
			return false;
		}
		if (s.indexOf(":") > -1) {
			return false;
		}
		if (s.indexOf("*") > -1) {
			return false;
		}
		if (s.indexOf("<") > -1) {
			return false;
		}
		if (s.indexOf(">") > -1) {
			return false;
		}
		if (s.indexOf("|") > -1) {
			return false;
		}

		return true;
	}

	/**
	 * Offers the current name for editing. With renameFileExtension off the field shows only the
	 * base name, and the original extension is put back on confirm, so the user cannot change the
	 * extension by accident.
	 */
	private void renameInternal(final Uri url){
		final SingleInputDialog inputDialog=new SingleInputDialog();
		inputDialog.title=UiUtils.getString(R.string.rename);
		inputDialog.origin_text=url.getLastPathSegment();
		inputDialog.hint=UiUtils.getString(R.string.file_name);
		if(Setting.instance().renameFileExtension){
			inputDialog.origin_text= Utils.getLastPathComponent(url.getPath());
		}
		else{
			inputDialog.origin_text=Utils.getLastPathComponentWithoutExtension(url.getPath());
		}

		inputDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
			@Override
			public void onConfirm(MessageDialog dialog, Object result) {
				String name = (String) result;
				String errorMsg = null;

				String originName=url.getLastPathSegment();
				// The same-name test compares with the last path segment, ignoring case; the empty
				// and validity checks that follow overwrite its message when they also fail.
				if(TextUtils.equals(name.toLowerCase(),originName.toLowerCase())){
					errorMsg=UiUtils.getString(R.string.please_use_a_different_name);
				}
				if(TextUtils.isEmpty(name)){
					errorMsg=UiUtils.getString(R.string.new_name_could_not_be_empty);
				}
				if(!filenameIsValid(name)){
					errorMsg=UiUtils.getString(R.string.file_name_is_invalid);
				}

				// On an error the info dialog's confirm reopens the rename dialog for the same
				// URL, so the user can retry.
				if(!TextUtils.isEmpty(errorMsg)){
					MessageDialog warningDialog=MessageDialog.dialogInfoMessage(
							errorMsg,
							UiUtils.getString(R.string.information));
					warningDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
						@Override
						public void onConfirm(MessageDialog dialog, Object result) {
							renameInternal(url);
						}

						@Override
						public void onCancel(MessageDialog dialog) {

						}
					});
					warningDialog.show(mBaseFragment.getFragmentManager(), "MessageDialogEmpty");
					return;
				}

				// Re-appends the original extension. Example: "IMG_1.JPG" shown as "IMG_1",
				// renamed to "trip", becomes "trip" plus "." plus the extension from
				// getPathExtension.
				if(!Setting.instance().renameFileExtension){
					String extension=Utils.getPathExtension(url.getPath());
					if(!TextUtils.isEmpty(extension)){
						name=name+"."+extension;
					}
				}

				// The task keeps the source URL, since the destination is built later from its
				// parent folder and the new name.
				RenameTask renameTask =new RenameTask(url);
				renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,name);
			}

			@Override
			public void onCancel(MessageDialog dialog) {

			}
		});
		inputDialog.show(mBaseFragment.getFragmentManager(), "RenameDialog");
	}

	public void rename(Uri url, BaseFragment baseFragment){
		if(mBaseFragment!=baseFragment){
			mBaseFragment=baseFragment;
		}
		renameInternal(url);
	}

	/**
	 * Creates a folder off the UI thread and reports it to listeners. An existing item at the URL
	 * is an error with its own dialog; any other failure, including an exception, returns null
	 * with errorCode 0 and shows nothing.
	 */
	private class NewFolderTask extends AsyncTask<Uri,Void,FileItem>{
		private Uri url;
		private static final int ERROR_FILE_EXISTS = 100;
		private int errorCode = 0;
		@Override
		protected FileItem doInBackground(Uri... params) {
			url=params[0];
			try{
				IFileStream fileStream=fileStreamForURL(url);
				// A second lookup after createFolder returns the created item, so listeners
				// receive a FileItem read back from the stream rather than one built here.
				if (fileStream.getFileItem(url)!=null) {
					errorCode = ERROR_FILE_EXISTS;
					return null;
				}

				if (fileStream.createFolder(url)){
					return fileStream.getFileItem(url);
				}
				return null;
			}catch (Exception ex){

			}
			return null;
		}

		@Override
		public void onPostExecute(FileItem fileItem){
			super.onPostExecute(fileItem);

			// Runs on the UI thread. On an existing name the error dialog's confirm reopens the
			// name dialog for the parent folder, found by removing the last component from the
			// attempted URL.
			if(fileItem!=null){
				synchronized (fileChangedListeners){
					for(OnFileChangedListener onFileChangedListener:fileChangedListeners){
						onFileChangedListener.onFileChanged(FILE_CHANGED_NEW,url,fileItem,null);
					}
				}
			}
			else{
				if(errorCode==ERROR_FILE_EXISTS){
					MessageDialog messageDialog= MessageDialog.dialogErrorMessage(
							R.string.file_already_exists,
							R.string.error);
					messageDialog.cancelButtonHidden=false;
					messageDialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
						@Override
						public void onConfirm(MessageDialog dialog, Object result) {
							newFolderInternal(Utils.urlByDeleteLastPathComponent(url));
						}

						@Override
						public void onCancel(MessageDialog dialog) {

						}
					});
					messageDialog.show(mBaseFragment.getFragmentManager(), "MessageDialog");
				}
			}
		}
	}

	/**
	 * Renames by moving the item to a sibling URL in the same parent. An existing destination, a
	 * failed move or an exception all return null, which shows the cannot-rename dialog whose
	 * confirm reopens the rename input.
	 */
	private class RenameTask extends AsyncTask<String, Void, FileItem> {
		private Uri srcUrl;

		public RenameTask(Uri srcUrl) {
			this.srcUrl = srcUrl;
		}

		@Override
		protected FileItem doInBackground(String... params) {
			String name = params[0];
			try {
				IFileStream fileStream = fileStreamForURL(srcUrl);
				// The destination keeps the folder form of the source: a source URL ending in "/"
				// gives a destination ending in "/" too.
				Uri destUrl = Utils.urlWithFullPath(Utils.urlByDeleteLastPathComponent(srcUrl), name, srcUrl
						.toString().endsWith("/"));

				if (fileStream.getFileItem(destUrl) != null) {
					return null;
				}
				if (fileStream.moveFile(srcUrl, destUrl)) {
					return fileStream.getFileItem(destUrl);
				}
			} catch (Exception ex) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(FileItem fileItem) {
			super.onPostExecute(fileItem);
			if (fileItem != null) {
				synchronized (fileChangedListeners) {
					for (OnFileChangedListener onFileChangedListener : fileChangedListeners) {
						onFileChangedListener.onFileChanged(FILE_CHANGED_RENAMED, srcUrl, fileItem, null);
					}
				}
			}
			else{
				MessageDialog errorDlg=MessageDialog.dialogErrorMessage(
						R.string.cannot_rename_file,
						R.string.error);
				errorDlg.cancelButtonHidden=false;
				errorDlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {
					@Override
					public void onConfirm(MessageDialog dialog, Object result) {
						renameInternal(srcUrl);
					}

					@Override
					public void onCancel(MessageDialog dialog) {

					}
				});
				errorDlg.show(mBaseFragment.getFragmentManager(),"MessageDialog");
			}
		}
	}

	/**
	 * Deletes in three phases: gather the selected items plus, for folders, their recursive
	 * contents; sort them; then delete one by one until the end, a failed delete or a cancel. Only
	 * the URLs the user selected, not their contents, come back to listeners.
	 */
	private class TrashTask extends AsyncTask<List<Uri>, TrashTask.TrashProgress, List<Uri>> {

		public class TrashProgress {
			private int deletedNum;
			private int totalNum;
			private Uri url;

			public TrashProgress(int deletedNum, int totalNum, Uri url) {
				this.deletedNum = deletedNum;
				this.totalNum = totalNum;
				this.url = url;
			}
		};

		@Override
		protected List<Uri> doInBackground(List<Uri>... params) {
			List<Uri> urls = params[0];
			List<FileItem> listAll = new ArrayList<FileItem>();
			List<Uri> trashedItems = new ArrayList<Uri>();
			for (Uri url : urls) {
				IFileStream stream = fileStreamForURL(url);
				FileItem fileItem;
				try {
					fileItem = stream.getFileItem(url);
					if (fileItem != null) {
						listAll.add(fileItem);

						// Marks the items selected by the user, as opposed to their contents
						fileItem.createdDate=new Date(1234567);

						if (fileItem.isDirectory) {
							// The recursive listing appends every nested entry to listAll, so one
							// selected folder can add many items after itself.
							stream.listFiles(fileItem.url, listAll, true);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			// Items on different hosts are ordered by scheme. Within one host, a path with more
			// segments sorts ahead of a shorter one once the compared segments match, so
			// "/a/b/c.jpg" (four parts after the split, the first empty) comes before "/a/b"
			// (three parts), and a folder's contents are deleted before the folder.
			Collections.sort(listAll, new Comparator<FileItem>() {

				@Override
				public int compare(FileItem lhs, FileItem rhs) {
					if (Utils.uriHostEquals(lhs.url, rhs.url)) {
						String[] lhsParts = lhs.url.getPath().split("/");
						String[] rhsParts = rhs.url.getPath().split("/");
						int l = Math.min(lhsParts.length, rhsParts.length);
						for (int i = 0; i < l; i++) {
							int c = lhsParts[0].compareTo(rhsParts[0]);
							if (c != 0) {
								return c;
							}
						}
					
						if (lhsParts.length > rhsParts.length) {
							return -1;
						}
						if (lhsParts.length < rhsParts.length) {
							return 1;
						}
						return 0;
					}
					return lhs.url.getScheme().compareTo(rhs.url.getScheme());
				}
			});

			// cancelDeleting was reset when the dialog was shown, so a cancel tapped while the
			// folders were listed stops the deletion here.
			int total = listAll.size();
			int deleted = 0;
			float progress = 0.0f;
			// A progress update is sent only when the deleted fraction rises by more than 0.005.
			// With 1000 items the first update comes at 6 deleted, since 5/1000 equals 0.005 and
			// does not exceed it.
			double section = 0.005;
			String schema = null;
			IFileStream stream = null;
			for (FileItem f : listAll) {
				if (cancelDeleting) {
					break;
				}
				// The stream is reused while consecutive items share a scheme and replaced when
				// the scheme changes, so one stream serves a run of same-scheme items.
				if (!TextUtils.equals(f.url.getScheme(), schema)) {
					stream = fileStreamForURL(f.url);
					schema = f.url.getScheme();
				}
				// The first failed delete stops the loop. Items already deleted stay deleted, and
				// those that were selected by the user are still returned.
				if (!stream.deleteFile(f.url)) {
					break;
				} else {
					// Only items carrying the marker date set while gathering go into the result;
					// entries found by listing a folder do not.
					if (f.createdDate!=null&&f.createdDate.getTime() == 1234567) {
						trashedItems.add(f.url);
					}
					deleted++;
				}
				float p = (float) deleted / total;

				if (p > progress + section) {
                    TrashProgress progress1=new TrashProgress(deleted, total, f.url);
					publishProgress(progress1);
					progress = p;
				}
			}

			return trashedItems;
		}

		@Override
		protected void onProgressUpdate(TrashProgress... values) {
			super.onProgressUpdate(values);
			TrashProgress progress;
			progress = values[0];

			// Scales the fraction to the 0 to 10000 range the dialog's bar uses: 3 of 8 deleted
			// gives 3750.
			float p = (float) progress.deletedNum / progress.totalNum * 10000;
			progressDlg.dlg_progress.setProgress((int) p);
			progressDlg.setMessage(String.format("(%d/%d)%s", progress.deletedNum, progress.totalNum, progress.url
					.getLastPathSegment()));
		}

		/**
		 * Runs after a full run, a failure or a cancel alike: listeners get the list of removed
		 * selected URLs, possibly empty, and the dialog is dismissed and cleared.
		 */
		@Override
		protected void onPostExecute(List<Uri> result) {
			super.onPostExecute(result);


			synchronized (fileChangedListeners){
				for(OnFileChangedListener onFileChangedListener:fileChangedListeners){
					onFileChangedListener.onFileChanged(FILE_CHANGED_DELETE,null,null,result);
				}
			}
			progressDlg.dismiss();
			progressDlg = null;

		}
	}

	/**
	 * The last requested action. openRunnable reads actionUrls, and both the open-done message and
	 * the camera download completion reuse actionType when they re-enter doActionWithFiles.
	 */
	private List<Uri> actionUrls;

	private int actionType;

	private static final int OPT_SHARE_OPEN = 1;
	private static final int OPT_SHARE_Email = 2;
	private static final int OPT_SHARE_Facebook = 3;
	private static final int OPT_SHARE_Tweet = 4;

	/**
	 * Private so that sharedInstance() is the only way to get an instance.
	 */
	private FileHandle() {
	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards; its fields
	 * therefore persist across screens.
	 */
	public static FileHandle sharedInstance() {
		if (_instance == null) {
			_instance = new FileHandle();
		}
		return _instance;
	}

	/**
	 * tasks is the pending queue drained by run(), which removes each task when done. allTasks
	 * receives every queued task, and run() does not remove from it.
	 */
	private List<FileTask> tasks = new ArrayList<FileTask>();
	private List<FileTask> allTasks = new ArrayList<FileTask>();

	/**
	 * Returns the live queue, not a copy, so callers see run() removing tasks.
	 */
	public List<FileTask> getTasks() {
		return tasks;
	}

	/**
	 * Returns a copy made under the lock on _instance, the same lock used when tasks are queued,
	 * so callers can iterate it while the queue changes.
	 */
	public List<FileTask> getAllTasks() {
		List<FileTask> tasks = new ArrayList<FileTask>();
		synchronized (_instance) {
			tasks.addAll(this.allTasks);
		}
		return tasks;
	}

	/**
	 * True while a downloadRunnable thread runs; processFileTask checks it so a second thread is
	 * not started, and run() sets it false after the queue empties.
	 */
	public boolean transferring = false;

	private List<TransferringTaskListener> listeners = new ArrayList<TransferringTaskListener>();

	public void addTransferringTaskListener(TransferringTaskListener l) {
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeTransferringTaskListener(TransferringTaskListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/**
	 * Called only from uiHandler, so listeners are notified on the handler's thread and not the
	 * transfer thread.
	 */
	private void onTransferringListChanged() {
		synchronized (listeners) {
			for (TransferringTaskListener l : listeners) {
				l.transferringListChanged();
			}
		}
	}

	private void onTransferringStatusChanged(FileTask task) {
		synchronized (listeners) {
			for (TransferringTaskListener l : listeners) {
				l.transferringStatusChanged(task);
			}
		}
	}

	/**
	 * Handshake between the transfer thread and the overwrite dialog: the thread waits on the
	 * semaphore, the dialog stores the answer in overwrite and then releases it.
	 */
	private OverwriteType overwrite = OverwriteType.None;
	private Semaphore semaphoreOverwrite = null;

	/**
	 * Shows four choices for an existing destination. Options 1 to 4 map to OverwriteOne,
	 * OverwriteAll, SkipOne and SkipAll; cancelling stores None, which the transfer treats as a
	 * cancel. Both paths release the semaphore so the waiting thread resumes.
	 */
	private void showConfirmDialog(Uri url) {

		boolean isFolder = url.toString().endsWith("/");
		String name = url.getLastPathSegment();

		String scheme = url.getScheme();
		String message = String.format(
				UiUtils.getString(R.string.overwrite_existing_item)
				, name);
		ListOption.OnOptionListener listener = new ListOption.OnOptionListener() {

			@Override
			public void optionSelected(int optionIndex) {
				switch (optionIndex) {
				case 1:
					overwrite = OverwriteType.OverwriteOne;
					break;
				case 2:
					overwrite = OverwriteType.OverwriteAll;
					break;
				case 3:
					overwrite = OverwriteType.SkipOne;
					break;
				case 4:
					overwrite = OverwriteType.SkipAll;
					break;
				default:
					overwrite = OverwriteType.None;
					break;
				}
				semaphoreOverwrite.release();
			}
		};
		List<ListOption> items = new ArrayList<ListOption>();
		items.add(new ListOption(1, UiUtils.getString(R.string.overwrite_one), false, listener));
		items.add(new ListOption(2, UiUtils.getString(R.string.overwrite_all), false, listener));
		items.add(new ListOption(3, UiUtils.getString(R.string.skip_one), false, listener));
		items.add(new ListOption(4, UiUtils.getString(R.string.skip_all), false, listener));
		OptionDialog dialog = new OptionDialog();
		dialog.message = message;
		dialog.setItems(items);
		dialog.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {

			@Override
			public void onConfirm(MessageDialog dialog, Object result) {

			}

			@Override
			public void onCancel(MessageDialog dialog) {
				overwrite = OverwriteType.None;
				semaphoreOverwrite.release();
			}
		});

		dialog.show(Setting.getActivity().getSupportFragmentManager(), "Overwrite.Dialog");
	}

	
	/**
	 * Worker run on its own thread that drains the tasks queue one task at a time, copying or
	 * moving each item and posting progress and dialogs through uiHandler.
	 */
	private Runnable downloadRunnable = new Runnable() {
		private DecimalFormat formatter;

		// Posts the task to uiHandler rather than calling listeners here, so they run on the
		// handler's thread.
		private void transferringStatusChanged(FileTask task) {
			Message msg = new Message();
			msg.obj = task;
			msg.what = MSG_STATUS_CHANGED;
			uiHandler.sendMessage(msg);
		}

		private void cleanFolder(Uri url) {
		}

		// Returns the second element of the path split on "/": "/sd/DCIM/a.jpg" gives "sd", while
		// "/" splits to no elements and gives "".
		private String getFirstPathComponent(Uri url) {
			String[] ps = url.getPath().split("/");
			if (ps.length > 1) {
				return ps[1];
			}
			return "";
		}

		private boolean checkDestinationSpace(Uri folderUri, long size) {
			String schema = folderUri.getScheme();
		
			Message msg = new Message();
			msg.what=MSG_SPACE_IS_NOT_ENOUGH;
			msg.obj=folderUri;
			uiHandler.sendMessage(msg);
			return false;
		}

		// Resets the answer, creates a semaphore with no permits, asks the handler to show the
		// dialog, and blocks until the dialog releases it. It is called only from the transfer
		// thread; blocking the thread that runs uiHandler would keep the dialog from ever
		// appearing.
		private void waitForOverwriteConfirmation(Uri folderUri) {
			overwrite = OverwriteType.None;

			semaphoreOverwrite = new Semaphore(0);

			Message msg = new Message();
			msg.what = MSG_CONFIRM_OVERWRITE;
			msg.obj = folderUri;
			uiHandler.sendMessage(msg);
			try {
				semaphoreOverwrite.acquire();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Copies or moves one item into a folder, recursing into directories. Returning true means
		// the item was handled, including a skipped file; false makes run() stop the rest of the
		// task.
		private boolean transferFiles(Uri src, Uri folder, FileTask task) {
			boolean completed = false;
			// Each item handled (folder or file, as totalFiles counts them) counts as transferred.
			task.totalTransferedFiles++;

			boolean isFolder = src.getPath().endsWith("/");

			// The destination name is the source's last component, keeping folder form: source
			// "/a/pics/" into "/b/" gives "/b/pics/".
			Uri destUrl = Utils.urlWithFullPath(folder, Utils.getLastPathComponent(src.getPath()), isFolder);

			IFileStream srcStream = fileStreamForURL(src);
			FileItem srcItem = srcStream.getFileItem(src);
			if (srcItem == null) return false;

			// A move within one host is a single moveFile call with no byte copy and no overwrite
			// question.
			if (task.action == FileTask.ActionType.Move && Utils.uriHostEquals(src, folder)) {
				completed = srcStream.moveFile(src, destUrl);
			} else {
				IFileStream dstStream = fileStreamForURL(folder);
				FileItem dstItem = dstStream.getFileItem(destUrl);

				// A folder is created at the destination only if missing, then each child is
				// transferred into it; the first failing child stops the whole folder.
				if (srcItem.isDirectory) {
					if (dstItem == null) {
						if (!dstStream.createFolder(destUrl)) {
							return false;
						}
					}

					List<FileItem> items = new ArrayList<FileItem>();
					srcStream.listFiles(src, items);
					for (FileItem item : items) {
						if (!transferFiles(Utils.urlWithFullPath(src, item), destUrl, task)) {
							return false;
						}
					}
					// A move between hosts removes the source folder once nothing (no skipped
					// file) is left in it.
					items.clear();
					if (task.action == FileTask.ActionType.Move && srcStream.listFiles(src, items) && items.isEmpty()) {
						return srcStream.deleteFile(src);
					}
					return true;
				} else {
					// Trace of the existing-file cases: SkipAll skips silently; OverwriteAll falls
					// through to replace; any other state asks the user. After the answer, None
					// sets the cancel flag and fails, SkipOne resets and skips, SkipAll skips, and
					// OverwriteOne resets and continues to replace.
					if (dstItem != null) {
						if (overwrite == OverwriteType.SkipAll) {
							return true;
						}
						if (overwrite == OverwriteType.OverwriteAll) {

						} else {
							waitForOverwriteConfirmation(destUrl);
							if (overwrite == OverwriteType.None) {
								cancelTransferring = true;
								return false;
							} else if (overwrite == OverwriteType.SkipOne) {
								overwrite = OverwriteType.None;
								return true;
							} else if (overwrite == OverwriteType.SkipAll) {
								return true;
							} else if (overwrite == OverwriteType.OverwriteOne) {
								overwrite = OverwriteType.None;
							}
						}
					}

					// The existing destination is deleted before writing; if that delete fails the
					// file is left as it was and the task stops.
					if (dstItem != null) {
						if (!dstStream.deleteFile(destUrl)) {
							return false;
						}
					}

					transferringUri = destUrl;
					transferringStatusChanged(task);

					String oppositeSite = getFirstPathComponent(src);
					String localSite = getFirstPathComponent(destUrl);

					long fileSize = srcItem.fileSize;

					// The source opens for reading from offset 0; the destination opens for
					// writing with the expected total size.
					if (!srcStream.open(src, false, 0, 0)) {
						return false;
					}
					if (!dstStream.open(destUrl, true, 0, fileSize)) {
						return false;
					}

					// Using the smaller recommended size keeps every chunk within what both
					// streams accept in one call.
					int bufferSize = Math.min(srcStream.recommendedBufferSize(), dstStream.recommendedBufferSize());

					byte[] buffer = new byte[bufferSize];
					long offset = 0;
					int nread;
					int nwrite;
					double stepValue = 0.005;
					double progress = 0;

					completed = false;
					// Each pass moves the remaining bytes or a full buffer, whichever is less: a
					// 10000-byte file with a 4096-byte buffer goes as 4096, 4096 and 1808.
					while (offset < fileSize) {
						if (cancelTransferring) {
							break;
						}
						int bytesToReadWrite = (fileSize - offset) < bufferSize ? (int) (fileSize - offset)
								: bufferSize;
						// The 10 ms pause is taken before every chunk, so a 1 MB file moved in 64
						// KB chunks spends at least 160 ms sleeping.
						Utils.sleep(10);

						nread = srcStream.read(buffer, 0, bytesToReadWrite);
						// A short read closes the source, reopens it at the current offset and
						// retries the chunk once; a second short read ends the loop with offset
						// short of the size.
						if (nread != bytesToReadWrite) {
							srcStream.close();
							if (!(srcStream.open(src, false, offset, 0))) {
								break;
							}
							nread = srcStream.read(buffer, 0, bytesToReadWrite);
							if (nread != bytesToReadWrite) {
								break;
							}
						}

						// A short write gets the same single retry, reopening the destination at
						// the current offset with the full size.
						nwrite = dstStream.write(buffer, 0, bytesToReadWrite);
						if (nwrite != bytesToReadWrite) {
							dstStream.close();
							if (!(dstStream.open(destUrl, true, offset, fileSize))) {
								break;
							}

							nwrite = dstStream.write(buffer, 0, bytesToReadWrite);
							if (nwrite != bytesToReadWrite) {
								break;
							}
						}

						offset += bytesToReadWrite;
						// Progress is task-wide: transferredSize over totalSize from run(). It is
						// reported when it rises by more than 0.005 since the last report within
						// this file, or reaches exactly 1.0.
						task.transferredSize += bytesToReadWrite;
						if (task.totalSize > 0) {

							double p = task.transferredSize / (double) task.totalSize;

							if (p > progress + stepValue || p == 1.0) {
								task.progress = p;

								transferringStatusChanged(task);

								progress = p;
							}
						}
					}

					srcStream.close();
					dstStream.close();

					// Only a file transferred to its full size counts. A cancel or a failed retry
					// leaves offset short. A move between hosts then deletes the source.
					completed = (offset == fileSize);
					if (completed && !cancelTransferring && task.action == FileTask.ActionType.Move) {
						completed = srcStream.deleteFile(src);
					}

					transferringStatusChanged(task);
				}
			}
			// Cancel wins over success: a completed file still returns false when the cancel flag
			// is set, so run() stops at that item.
			return completed && !cancelTransferring;
		}

		// Keeps the device awake from the first task until the queue is empty, and processes tasks
		// in queue order. Tasks added while it runs are picked up by the same loop.
		public void run() {
			formatter = new DecimalFormat("#.##");

			uiHandler.sendEmptyMessage(MSG_TRANSFERRING_START);
			Setting.setWake(true);

			while (tasks.size() > 0) {
				// Cleared per task, so a cancel stops only the task in progress and the next
				// queued task still runs.
				cancelTransferring = false;

				synchronized (_instance) {
					mTransferringTask = tasks.get(0);
				}
				FileTask task =mTransferringTask;
				task.state = FileTask.FileTaskState.Start;
				uiHandler.sendEmptyMessage(MSG_LIST_CHANGED);

				task.totalSize = 0;
				task.progress = 0;
				task.transferredSize = 0;

				// Reset per task so an OverwriteAll or SkipAll answer does not carry into the next
				// task.
				overwrite = OverwriteType.None;
				// Totals count every entry of a folder's recursive listing plus the folder itself,
				// matching the one count per item in transferFiles. A folder holding two files and
				// one empty subfolder adds 4 to totalFiles and the two file sizes to totalSize.
				for (Uri url : task.items) {
					IFileStream stream = fileStreamForURL(url);
					FileItem item = stream.getFileItem(url);
					// A source removed since it was queued is not counted; its transfer fails below.
					if (item == null) continue;
					if (item.isDirectory) {
						List<FileItem> list = new ArrayList<FileItem>();
						stream.listFiles(url, list, true);
						task.totalFiles += list.size();
						for (FileItem fileItem : list) {
							if (!fileItem.isDirectory) {
								task.totalSize += fileItem.fileSize;
							}
						}
					} else {
						task.totalSize += item.fileSize;
					}
					task.totalFiles++;
				}

				// Items go in order; a cancel or a failed item skips the rest. After each item a
				// folder-changed message is posted for the destination, and for a move also for
				// the source's parent.
				for (Uri url : task.items) {
					if (cancelTransferring) {
						break;
					}
					if (!transferFiles(url, task.destination, task)) {
						break;
					}
					if (task.action == FileTask.ActionType.Move) {
						Uri source = Uri.parse(Utils.pathByDeleteLastComponent(url.toString()));
						Message msg = new Message();
						msg.what = MSG_FOLDER_CHANGED;
						msg.obj = source;
						uiHandler.sendMessage(msg);
					}
					Uri destUrl = task.destination;
					Message msg = new Message();
					msg.what = MSG_FOLDER_CHANGED;
					msg.obj = destUrl;
					uiHandler.sendMessage(msg);
				}

				// The state becomes Done whether the task finished, failed or was cancelled; the
				// task then leaves the queue under the lock.
				task.state = FileTask.FileTaskState.Done;
				synchronized (_instance) {
					tasks.remove(task);
					mTransferringTask= null;
				}
			}
			Setting.setWake(false);

			uiHandler.sendEmptyMessage(MSG_TRANSFERRING_STOP);

			Log.d(TAG, "Transferring finished.");
			transferring = false;
			uiHandler.sendEmptyMessage(MSG_LIST_CHANGED);

		}
	};

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the shared instance; worker threads reach dialogs and listeners only through its messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST_CHANGED:

				onTransferringListChanged();
				break;
			case MSG_STATUS_CHANGED:
				FileTask task = (FileTask) msg.obj;

				onTransferringStatusChanged(task);
				break;
			case MSG_NOT_ENOUGH_SPACE:

				showNotEnoughSpaceAlert();
				break;
			case MSG_FOLDER_CHANGED:
				break;
			case MSG_CONFIRM_OVERWRITE:
				showConfirmDialog((Uri) msg.obj);
				break;
			case MSG_SPACE_IS_NOT_ENOUGH:
				showNotEnoughSpaceAlert();
				break;
			case MSG_TRANSFERRING_START:

				break;
			case MSG_TRANSFERRING_STOP:

				break;

			// arg1 is already scaled to 0 to 10000 by openRunnable; the null checks cover a dialog
			// that was dismissed or has no bar yet.
			case MSG_OPEN_UPDATE_PROGRESS:
				if (progressDlg != null && progressDlg.dlg_progress != null) {
					progressDlg.dlg_progress.setProgress(msg.arg1);
				}
				break;
			case MSG_OPEN_CANCELED:
				if (progressDlg != null) {

					progressDlg.dismiss();
				}
				progressDlg = null;
				break;
			case MSG_OPEN_DONE:

				if (progressDlg != null) {

					progressDlg.dismiss();
				}
				progressDlg = null;
				// The same action runs again on the local copies, as after a PTP download.
				doActionWithFiles((List<Uri>) msg.obj, actionType);
				break;
			default:
				break;
			}
		}
	};

	private Uri transferringUri;

	/**
	 * Only stores the task; nothing runs until processFileTask, and a second call before that
	 * replaces the first task.
	 */
	public void addFileTask(FileTask task){
		currentTask=task;
	}

    /**
     * Walks the back stack from the top to the first StorageFragment, pops back to the entry just
     * below it with animations turned off for the popped fragments, then shows a TransferFragment
     * from that entry. Without a StorageFragment on the stack nothing happens.
     */
    public void popupTransferView(BaseFragment baseFragment ){
        FragmentManager fm = baseFragment.getFragmentManager();
        int count = fm.getBackStackEntryCount();
        BaseFragment fragment = null;
        List<BaseFragment> fragments = new ArrayList<BaseFragment>();
        for (int i = count - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            BaseFragment entryFragment = (BaseFragment) fm.findFragmentByTag(entry.getName());
            fragments.add(entryFragment);
            if (entryFragment instanceof StorageFragment) {
                entry = fm.getBackStackEntryAt(i - 1);
                fragment = (BaseFragment) fm.findFragmentByTag(entry.getName());
                fragments.add(fragment);
                for (BaseFragment f : fragments) {
                    f.disablePopupAnimation = true;
                }
                // Flag 0 pops the entries above the named one and leaves the named fragment on
                // top, which then shows the transfer screen.
                fm.popBackStack(fragment.TAG, 0);
                break;
            }
        }
        if (fragment != null) {
            TransferFragment transferFragment = new TransferFragment();
            fragment.disablePopupAnimation = false;
            fragment.showNextFragment(transferFragment);
        }
    }

	public FileTask currentTask;

	/**
	 * Routes the stored task by action first, then by transfer type. Backup and restore actions go
	 * to BackupCenter, Zip and Unzip to zip(), and everything else becomes a transfer unless it
	 * would copy into its own source.
	 */
	public void processFileTask(BaseFragment baseFragment) {
		if(currentTask==null){
			return;
		}
		mBaseFragment=baseFragment;
        BackupCenter backupCenter = BackupCenter.instance();
        if (currentTask.action == FileTask.ActionType.BackupCamera) {
            backupCenter.backupCamera(currentTask.destination);
        } else if (currentTask.action == FileTask.ActionType.BackupContact) {
            backupCenter.backupContact(currentTask.destination);
        } else if (currentTask.action == FileTask.ActionType.BackupCalendar) {
            backupCenter.backupCalendar(currentTask.destination);
        } else if (currentTask.action == FileTask.ActionType.RestoreCamera) {
            backupCenter.restoreCamera(currentTask.destination);
        } else if (currentTask.action == FileTask.ActionType.RestoreContact) {
            backupCenter.restoreContact(currentTask.destination);
        } else if (currentTask.action == FileTask.ActionType.RestoreCalendar) {
            backupCenter.restoreCalendar(currentTask.destination);
        } else if (currentTask.action == FileTask.ActionType.Zip || currentTask.action == FileTask.ActionType.Unzip) {
            zip(currentTask);
        } else {
            // Imported photos skip the same-folder check
            if (currentTask.action != FileTask.ActionType.ImportPhotos) {
                // A task is refused when the destination path starts with a source path, or equals
                // a source's parent folder. Source "/a/b" into "/a/b/c" and source "/a/x.jpg" into
                // "/a" both return here without queueing, and currentTask is left set.
                boolean sameFolder = false;
                Uri destinationUrl = currentTask.destination;
                for (Uri src : currentTask.items) {
                    if (Utils.uriHostEquals(destinationUrl, src)) {
                        if (destinationUrl.getPath().startsWith(src.getPath())) {
                            sameFolder = true;
                            break;
                        }
                        Uri srcParentUrl = Utils.urlByDeleteLastPathComponent(src);
                        String srcPath = srcParentUrl.getPath();
                        String dstPath = destinationUrl.getPath();
                        if (!srcPath.endsWith("/")) {
                            srcPath = srcPath + "/";
                        }
                        if (!dstPath.endsWith("/")) {
                            dstPath = dstPath + "/";
                        }
                        if (TextUtils.equals(srcPath, dstPath)) {
                            sameFolder = true;
                            break;
                        }
                    }
                }
                if (sameFolder) {
                    return;
                }
            }

            // These transfer types run through ServerTransferTask on the pool, camera wireless
            // tasks go to DSLRClient, and all others join the local queue.
            if (currentTask.transferType == FileTask.TransferType.TransferServerCopy
                    || currentTask.transferType == FileTask.TransferType.TransferStorageClone
                    || currentTask.transferType == FileTask.TransferType.TransferPTP2USB
                    || currentTask.transferType == FileTask.TransferType.TransferUSB2PTP
                    || currentTask.transferType == FileTask.TransferType.TransferCameraBackup
                    || currentTask.transferType == FileTask.TransferType.TransferCameraRestore) {
                ServerTransferTask transferTask = new ServerTransferTask();
                transferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentTask);
            } else if (currentTask.transferType == FileTask.TransferType.TransferPTPWireless) {
                DSLRClient.instance().addFileTasks(currentTask);
                popupTransferView(baseFragment);
            } else {
                synchronized (_instance) {
                    tasks.add(currentTask);
                    allTasks.add(currentTask);
                    currentTask = null;
                }
                // When a thread is already running it picks up the new task from the queue, so the
                // method returns without starting another thread or showing the transfer screen.
                if (transferring) {
                    return;
                }
                transferring = true;
                new Thread(downloadRunnable).start();
                popupTransferView(baseFragment);
            }
            currentTask = null;
        }

	}


	private void zip(FileTask task) {

	}

	/**
	 * Runs a copy or move through ServerTransfer, built with argument 1 when either side uses the
	 * "ptp" scheme. Only Copy and Move are acted on, exceptions are dropped, and the transfer
	 * screen is shown afterwards on the UI thread.
	 */
	private class ServerTransferTask extends AsyncTask<FileTask, Void, Void> {

		@Override
		protected Void doInBackground(FileTask... params) {
			try {
				FileTask task = params[0];

				String sourceScheme = task.items.get(0).getScheme();
				String destScheme = task.destination.getScheme();

				ServerTransfer transfer = null;
				if (TextUtils.equals(sourceScheme, "ptp") || TextUtils.equals(destScheme, "ptp")) {
					transfer = new ServerTransfer(1);
				} else {
					transfer = new ServerTransfer();
				}

				if (task.action == FileTask.ActionType.Copy) {
					transfer.internalCopy(task);
				}
				if (task.action == FileTask.ActionType.Move) {
					transfer.internalMove(task);
				}
			} catch (Exception ex) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			popupTransferView(mBaseFragment);
		}

	}

	public void showFileInfo(Uri url, BaseFragment baseFragment) {

	}

	/**
	 * Takes effect at the next chunk or item check in the transfer thread, so the file in progress
	 * stops partway.
	 */
	public void cancelTransferring() {
		cancelTransferring = true;
	}

	/**
	 * Checked by openRunnable before each file and between chunks.
	 */
	public void cancelDownloading() {
		cancelDownloading = true;
	}

	/**
	 * Downloads each non-local URL into the cache folder before opening. Local "file" URLs pass
	 * through untouched. tempImages holds the local copies.
	 */
	private Runnable openRunnable = new Runnable() {
		@Override
		public void run() {
			Setting.setWake(true);
			try {

				List<Uri> tempImages = new ArrayList<Uri>();
				for (Uri url : actionUrls) {
					if (cancelDownloading) {
						break;
					}
					if (TextUtils.equals("file", url.getScheme())) {
						tempImages.add(url);
						continue;
					}
					String cacheFolder = Setting.instance().getFileCacheDir();
					File cacheDir = new File(cacheFolder);
					if (!cacheDir.exists()) {
						cacheDir.mkdirs();
					}

					// The cache path is the cache folder string plus the URL's last segment, so a
					// file with the same name from an earlier open is deleted and replaced.
					String localPath = cacheFolder + url.getLastPathSegment();

					File targetFile = new File(localPath);
					if (targetFile.exists()) {
						targetFile.delete();
					}
					targetFile.createNewFile();

					IFileStream fs = fileStreamForURL(url);
					// A failed open posts a cancel and returns at once, so copies already made for
					// earlier URLs are not opened.
					if (!fs.open(url, false, 0, 0)) {
						uiHandler.sendEmptyMessage(MSG_OPEN_CANCELED);
						return;
					}

					@SuppressWarnings("resource")
					FileOutputStream file = new FileOutputStream(targetFile);
					long totalSize = fs.getFileSize();
					byte[] buffer = new byte[fs.recommendedBufferSize()];
					long read = 0;
					int progress = 0;
					// Reads chunks of at most one buffer until the size is reached, a cancel, or a
					// negative read. Progress is posted in 0 to 10000 units only when it rises, so
					// a 3 MB file read in 1 MB chunks posts 3333, 6666 and 10000.
					while (!cancelDownloading && read < totalSize) {
						long bytesToWrite = totalSize - read > buffer.length ? buffer.length : totalSize - read;
						long nwrite = fs.read(buffer, 0, (int) bytesToWrite);
						if (nwrite < 0) {
							break;
						}
						read += nwrite;
						if (totalSize > 0) {
							double p = read / (double) totalSize;
							int percent = (int) (p * 10000);
							if (percent > progress) {
								progress = percent;
								Message progressMsg = Message.obtain();
								progressMsg.what = MSG_OPEN_UPDATE_PROGRESS;
								progressMsg.arg1 = progress;
								uiHandler.sendMessage(progressMsg);
							}
						}
						file.write(buffer, 0, (int) nwrite);
					}
					file.close();
					fs.close();

					// A partial copy is deleted so it is never opened; only complete copies go
					// into tempImages.
					if (read == totalSize) {
						tempImages.add(Uri.fromFile(targetFile));
					} else {
						targetFile.delete();
					}
				}

				// A cancel discards the whole batch even if some files were downloaded; otherwise
				// the local copies go back to the UI thread for the same action.
				if (cancelDownloading || tempImages.size() == 0) {
					uiHandler.sendEmptyMessage(MSG_OPEN_CANCELED);
				} else {
					Message msg = new Message();
					msg.what = MSG_OPEN_DONE;
					msg.obj = tempImages;
					uiHandler.sendMessage(msg);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Setting.setWake(false);
		}
	};

	/**
	 * Records the fragment first, because the overload below shows dialogs and fragments through
	 * mBaseFragment.
	 */
	public void doActionWithFiles(List<Uri> items, BaseFragment baseFragment, int actionId) {
		mBaseFragment = baseFragment;
		doActionWithFiles(items, actionId);
	}

	/**
	 * actionType codes (ActionDialog.ACTION_*): RENAME renames the first URL, PROPERTY shows info
	 * for the first URL, EXPORT_TO_CAMERA, ZIP and UNZIP do nothing, OPEN opens. The others are
	 * handled in doActionWithLocalFiles. urls and actionType are kept in fields because the PTP
	 * download path re-enters this method when it completes.
	 */
	public void doActionWithFiles(List<Uri> urls, int actionType) {
		this.actionUrls = urls;
		this.actionType = actionType;

		boolean remoteFile = false;

		// remoteFile is true when any URL has a scheme other than "file", so a mixed list takes
		// the download path.
		for (Uri url : urls) {
			if (!TextUtils.equals("file", url.getScheme())) {
				remoteFile = true;
				break;
			}
		}
		if (actionType == ActionDialog.ACTION_RENAME) {
			rename(urls.get(0), mBaseFragment);
			return;
		}
		if (actionType == ActionDialog.ACTION_PROPERTY) {
			FileInfoFragment attributeFragment = new FileInfoFragment();
			attributeFragment.url = urls.get(0);
			mBaseFragment.showNextFragment(attributeFragment);
			return;
		}
		if (actionType == ActionDialog.ACTION_ZIP) {
			return;
		}
		if (actionType == ActionDialog.ACTION_UNZIP) {
			return;
		}
		if (actionType == ActionDialog.ACTION_EXPORT_TO_CAMERA) {
			return;
		}

		if (actionType == ActionDialog.ACTION_OPEN) {
			// Open requests go straight to the viewer without a download step
			boolean openDirectly = false;
			// Any non-empty list sets openDirectly, so ACTION_OPEN never reaches the download steps
			// below. An empty list falls through.
			for (Uri uri : urls) {
				Setting.detectFileType(uri.getPath());
				openDirectly = true;
			}

			if (openDirectly) {
				doActionWithLocalFiles(urls);
				return;
			}
		}

		if (!remoteFile) {
			doActionWithLocalFiles(urls);
			return;
		}

		// The dialog's cancel sets the open-download flag and, for a camera download, marks the
		// FileTask stored in objectInfo as cancelled.
		progressDlg = new ProgressDialog();
		progressDlg.confirmButtonHidden = true;
		progressDlg.message = UiUtils.getString(R.string.opening);

		progressDlg.setOnDialogClickListner(new MessageDialog.OnDialogClickListener() {

			@Override
			public void onConfirm(MessageDialog dialog, Object result) {

			}

			@Override
			public void onCancel(MessageDialog dialog) {
				cancelDownloading = true;

				if (progressDlg.objectInfo instanceof FileTask) {
					((FileTask) progressDlg.objectInfo).cancelled = true;
				}
			}
		});

		// For camera URLs a timestamped folder under the documents path receives a copy task,
		// which DSLRClient downloads. The observer is registered before the task is queued, so no
		// progress notification is missed.
		if (actionUrls != null && actionUrls.size() > 0
				&& TextUtils.equals("ptp", actionUrls.get(0).getScheme())) {

			FileTask task = new FileTask();
			task.action = FileTask.ActionType.Copy;

			String downloadFolder = Setting.getDocumentPath() + "/Aurga/Downloads/";
			downloadFolder += new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			File downloadDir = new File(downloadFolder);
			downloadDir.mkdirs();

			progressDlg.title = UiUtils.getString(R.string.download);
			progressDlg.message = UiUtils.getString(R.string.download_files);

			task.destination = Uri.fromFile(downloadDir);
			task.items.addAll(this.actionUrls);
			task.transferType = FileTask.TransferType.TransferPTPWirelessOpen;

			progressDlg.objectInfo = task;

			MessageCenter.center().addObserver(this, NOTIFICATION_FILE_TRANSFER_IN_PROGRESS, onPTPTaskTransfered);
			DSLRClient.instance().addDownloadTask(task);
		} else {
			// Other remote schemes reset the cancel flag and start openRunnable on a new thread
			// one second later, after the dialog below has been shown.
			cancelDownloading = false;
			uiHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					new Thread(openRunnable).start();
				}
			}, 1000);
		}

		progressDlg.show(mBaseFragment.getFragmentManager(), "ProgressDialog");
	}
	
	
	/**
	 * Follows the camera download. Each notification updates the dialog bar in 0 to 10000 units
	 * and shows the current path. On Done the files in the download folder are run through the
	 * same action; on Done, cancel or error the observer is removed and the dialog dismissed.
	 */
	private MessageCenter.MessageNotification onPTPTaskTransfered = new MessageCenter.MessageNotification() {

		@Override
		public void messageNotified(Object sender, Object... args) {
			Object result = args[0];
			if (result instanceof FileTask) {
				FileTask task = (FileTask) result;

				if (progressDlg.dlg_progress != null) {
					progressDlg.dlg_progress.setProgress((int) (task.progress * 10000));
					String message = task.currentPath;
					if (!TextUtils.isEmpty(message)) {
						progressDlg.setMessage(message);
					}
				}

				if (task.state == FileTask.FileTaskState.Done) {
					File downloadFile = new File(task.destination.getPath());
					List<Uri> urls = new ArrayList<Uri>();
					File[] files = downloadFile.listFiles();
					for (File file : files) {
						Uri url = Uri.fromFile(file);
						urls.add(url);
					}
					// This re-entry happens before the dismiss below. With only "file" URLs
					// doActionWithFiles returns before assigning a new progressDlg, so the dialog
					// dismissed afterwards is still the download one.
					doActionWithFiles(urls, actionType);
				}
				if (task.state == FileTask.FileTaskState.Canecled || task.state == FileTask.FileTaskState.Error
						|| task.state == FileTask.FileTaskState.Done) {
					MessageCenter.center().removeObserver(_instance, NOTIFICATION_FILE_TRANSFER_IN_PROGRESS);
					try {
						if (progressDlg != null) {
							progressDlg.dismiss();
						}
					} catch (Exception ex) {

					}
					progressDlg = null;
				}
			}
		}
	};

	/**
	 * Builds an email or view intent, or opens a composer fragment, for local files according to
	 * actionType. An intent, if one was built, is started at the end; any exception is printed and
	 * the action is dropped.
	 */
	private void doActionWithLocalFiles(List<Uri> urls) {

		Activity activity = mBaseFragment.getActivity();
		try {
			Intent intent = null;

			// On Android M and later the files are passed to the media scanner before the chooser
			// starts.
			if (actionType == ActionDialog.ACTION_EMAIL) {
				// From Android M the streams are exposed URIs and the paths are also handed to the
				// media scanner, whose completion is not waited for; earlier versions send the raw
				// URLs.
				if (Utils.supportOsVersion(Build.VERSION_CODES.M)) {
					ArrayList<Uri> uriList = new ArrayList<Uri>();
					String[] paths = new String[urls.size()];
					for (int i = 0; i < urls.size(); i++) {
						paths[i] = urls.get(i).getPath();
						uriList.add(getExposedUrl(urls.get(i)));
					}
					MediaScannerConnection.scanFile(Setting.getApplication(), paths, null,
							new MediaScannerConnection.OnScanCompletedListener() {

								@Override
								public void onScanCompleted(String path, Uri uri) {

								}
							});
					intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setType("application/mail");
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

					intent = Intent.createChooser(intent, "Send Email");
				} else {
					intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setType("application/mail");
					intent.putExtra(Intent.EXTRA_STREAM, (ArrayList) urls);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					intent = Intent.createChooser(intent, "Send Email");
				}

			}

			// Only the first URL is opened. A path whose MIME type is unknown shows a warning and
			// builds no intent.
			if (actionType == ActionDialog.ACTION_OPEN) {
				Uri url = urls.get(0);
				Uri file = Setting.getFullUri(url);
				final String mime = MimeTypes.getMimeType(url.getPath());
				if (TextUtils.isEmpty(mime)) {
					MessageDialog.dialogWarnMessage(R.string.unknown_format, R.string.warning)
							.show(mBaseFragment.getFragmentManager(), "MessageDialog");
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(getExposedUrl(file), mime);
				}
			}

			// In each pair, the *_AUTO code opens the composer with autoRun set.
			if (actionType == ActionDialog.ACTION_COMPOSE_FOCUS_STACKING || actionType == ActionDialog.ACTION_COMPOSE_FOCUS_STACKING_AUTO) {
				FocusStackComposerFragment composerFragment = new FocusStackComposerFragment();
				composerFragment.stackType = FocusStackComposerView.StackType.FocusStack;
				composerFragment.autoRun = (actionType == ActionDialog.ACTION_COMPOSE_FOCUS_STACKING_AUTO);
				composerFragment.urls = urls;

				mBaseFragment.showNextFragment(composerFragment);

			}
			if (actionType == ActionDialog.ACTION_COMPOSE_HDR || actionType == ActionDialog.ACTION_COMPOSE_HDR_AUTO) {
				HDRComposerFragment composerFragment = new HDRComposerFragment();
				composerFragment.autoRun = (actionType == ActionDialog.ACTION_COMPOSE_HDR_AUTO);
				composerFragment.urls = urls;

				mBaseFragment.showNextFragment(composerFragment);

			}

			if (actionType == ActionDialog.ACTION_COMPOSE_DN_MAX || actionType == ActionDialog.ACTION_COMPOSE_DN_MAX_AUTO) {
				FocusStackComposerFragment composerFragment = new FocusStackComposerFragment();
				composerFragment.stackType = FocusStackComposerView.StackType.DenoiseMax;
				composerFragment.autoRun = (actionType == ActionDialog.ACTION_COMPOSE_DN_MAX_AUTO);
				composerFragment.urls = urls;

				mBaseFragment.showNextFragment(composerFragment);

			}

			if (actionType == ActionDialog.ACTION_COMPOSE_DN_MEAN || actionType == ActionDialog.ACTION_COMPOSE_DN_MEAN_AUTO) {
				FocusStackComposerFragment composerFragment = new FocusStackComposerFragment();
				composerFragment.stackType = FocusStackComposerView.StackType.DenoiseMean;
				composerFragment.autoRun = (actionType == ActionDialog.ACTION_COMPOSE_DN_MEAN_AUTO);
				composerFragment.urls = urls;

				mBaseFragment.showNextFragment(composerFragment);

			}

			if (actionType == ActionDialog.ACTION_COMPOSE_DEHAZE || actionType == ActionDialog.ACTION_COMPOSE_DEHAZE_AUTO) {
				FocusStackComposerFragment composerFragment = new FocusStackComposerFragment();
				composerFragment.stackType = FocusStackComposerView.StackType.Dehze;
				composerFragment.autoRun = (actionType == ActionDialog.ACTION_COMPOSE_DEHAZE_AUTO);
				composerFragment.urls = urls;

				mBaseFragment.showNextFragment(composerFragment);

			}

			if (actionType == ActionDialog.ACTION_COMPOSE_TIMELAPSE) {
				TimelapseComposerFragment composerFragment = new TimelapseComposerFragment();
				composerFragment.urls = urls;

				mBaseFragment.showNextFragment(composerFragment);
			}

			if (intent != null) {
				activity.startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * On Android N and later a "file" URI passed in an intent must be a content URI, so it is
	 * turned into one through FileProvider with the package name as authority. Other schemes and
	 * older versions return the URL unchanged.
	 */
	private Uri getExposedUrl(Uri url) {
		String scheme = url.getScheme();
		if (TextUtils.equals(scheme, "file")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return FileProvider.getUriForFile(
						Setting.getActivity(),
						Setting.getApplication().getPackageName(),
						new File(url.getPath()));
			}
		}

		return url;
	}

}
