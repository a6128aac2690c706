/*
 * Runs firmware upgrades for the current device behind a progress dialog. upgradeFirmware shows an
 * UpgradeDialog whose first onResume starts UpgradeTask on a background pool; the task resolves
 * the device's IPv4 address, optionally copies a built-in firmware asset, and hands itself to the
 * native doUpgrade. Progress arrives as step and value pairs through updateProgress and drives the
 * dialog text, bar and button. After the finish step, TimeoutTask counts down the reboot seconds
 * on the confirm button and then confirms the dialog.
 */
package com.mellaro.shared.configuration;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.mellaro.shared.R;
import com.mellaro.shared.common.ByteUtils;
import com.mellaro.shared.common.UiUtils;
import com.mellaro.shared.common.Utils;
import com.mellaro.shared.dialog.ProgressDialog;
import com.mellaro.shared.image.util.AsyncTask;
import com.mellaro.shared.settings.Setting;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;

public class PackageManager {
	private static PackageManager _instance;
	public static final String MIN_VERSION = "4.4.14.10100";

	public static PackageManager instance() {
		if (_instance == null)
			_instance = new PackageManager();
		return _instance;
	}

	private PackageManager() {
	}

	private static native int executeCommand(Object task, int host,
			String command);

	private static native int doUpgrade(Object task, int host, String file);

	private static native int installPackage(Object task, int host,
			String path, String md5);

	public void executeCommand(String command) {

	}

	public void upgradeFirmware(FragmentManager manager, String binfile,
			boolean useBuiltin) {
		File f = new File(binfile);
		// Nothing is shown when the file is missing unless built-in firmware is requested, in
		// which case the task replaces the path anyway.
		if (!f.exists() && !useBuiltin) {
			return;
		}
		UpgradeDialog dialog = new UpgradeDialog();
		dialog.title = UiUtils.getString(R.string.upgrade);
		dialog.cancelButtonHidden = true;
		dialog.filename = binfile;
		dialog.confirmButtonText = UiUtils.getString(R.string.ok);
		dialog.useBuiltinFW = useBuiltin;
		dialog.show(manager, "Upgrade");
	}

	public void installPackage(final String path, final String md5) {

	}

	public static class UpgradeDialog extends ProgressDialog {
		public String filename;
		public boolean useBuiltinFW = false;
		public int timeout;

		@Override
		protected View initContentView(LayoutInflater inflator) {
			return super.initContentView(inflator);
		}

		private boolean started;

		@Override
		public void onResume() {
			// Starts the upgrade task on the first resume only.
			super.onResume();
			if (started)
				return;
			started = true;
			new UpgradeTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Counts down the reboot time on the confirm button, then confirms the dialog.
		private class TimeoutTask extends android.os.AsyncTask<Void, Integer, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				// One tick per second, publishing elapsed seconds; with timeout 5 the button reads
				// 4, 3, 2, 1, 0. An interrupt only cuts that second short.
				for (int i = 0; i < timeout; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignore) {
					}
					publishProgress(i + 1);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... progresses) {
				super.onProgressUpdate(progresses);
				Integer progress = progresses[0];
				dlg_confirm.setText(timeout - progress + "");
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Confirms with a null view, then dismisses only if allowDismiss; exceptions from
				// dismiss are printed and swallowed.
				onConfirm(null);
				try {
					if (allowDismiss) {
						dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		private class UpgradeTask extends AsyncTask<Void, Integer, Boolean> {

			/**
			 * Packs a step code and its value into one progress update, which onProgressUpdate
			 * reads as progresses[0] and progresses[1].
			 */
			public void updateProgress(int step, int progress) {
				publishProgress(step, progress);
			}

			@Override
			protected void onProgressUpdate(Integer... progresses) {
				super.onProgressUpdate(progresses);
				int step = progresses[0];
				int progress = progresses[1];
				// Step 1 is uploading, with progress as the bar value and a message formatted with
				// the app name.
				if (step == 1) {
					String uploading = UiUtils
							.getString(R.string.uploading_firmware_to);
					dlg_message.setText(String.format(uploading,
							Setting.appName()));
					dlg_progress.setProgress(progress);
				}
				// Step 2 is failure, also sent when doInBackground catches an exception; the
				// confirm button becomes an enabled exit that dismisses the dialog.
				if (step == 2) {
					dlg_message.setText(R.string.failed_to_upload_firmware);
					dlg_confirm.setText(R.string.dlg_exit);
					dlg_confirm.setEnabled(true);
					dlg_confirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
				}
				if (step == 3) {
					dlg_message.setText(R.string.upgrading_firmware_to_new_version);
					dlg_progress.setProgress(progress);
				}
				// Step 4 is finished; progress here is not a percentage but the reboot countdown
				// in seconds handed to TimeoutTask through timeout.
				if (step == 4) {
					dlg_confirm.setText(R.string.dlg_finish);
					String messageFormat = UiUtils
							.getString(R.string.upgrade_finished_device_is_rebooting);
					String message = String.format(messageFormat,
							Setting.appName(), Setting.appName());
					dlg_message.setText(message);
					timeout = progress;
					new TimeoutTask()
							.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Keeps the device awake for the whole task; both the asset-failure return and the
				// final path clear it, and exceptions are caught before the final path.
				Setting.setWake(true);
				try {
					InetAddress addr = Inet4Address.getByName(Setting
							.instance().currentDevice.ip);
					byte[] ipPayload = addr.getAddress();
					// Packs the four address bytes from offset 0 into one int for the native call.
					int ip = ByteUtils.bytesToInt(ipPayload, 0);
					if (useBuiltinFW) {
						// The built-in image is copied from the asset into the data directory and
						// filename is overwritten, so any path given to upgradeFirmware is
						// ignored.
						filename = Setting.getDataDir() + "/fw/buildin.bin";
						if (!Utils.copyAssetsFile(filename, "aurga.bin")) {
							Setting.setWake(false);
							return false;
						}
					}
					doUpgrade(this, ip, filename);
				} catch (Exception e) {
					e.printStackTrace();
					updateProgress(2, 0);
				}
				Setting.setWake(false);
				// Returns false only when the asset copy fails; every other path returns null.
				return null;
			}
		}
	}
}
