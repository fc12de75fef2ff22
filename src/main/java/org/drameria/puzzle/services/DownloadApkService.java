/*
 * Streams the file to disk in 8 KB reads and reports sizes through sendSizes. A failure anywhere
 * is logged, and then no final report is sent.
 */
package org.drameria.puzzle.services;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.drameria.puzzle.MyApp;

/**
 * Downloads the new apk (dreampuzzle.apk) into "<data dir>dreampuzzle.apk", telling ActMain the
 * downloaded and total sizes as it goes. Only the last report, sent once the file is written,
 * has the two equal: ActMain installs the apk on it.
 */
public class DownloadApkService extends IntentService {

	public DownloadApkService() {
		super("DownloadApkService");
	}

	private void sendSizes(long downloadedSize, long totalSize) {
		Intent intent = new Intent(getPackageName() + DownloadApkReceiver.downloadApkAction);
		intent.putExtra("INTENT_EXTRA_LONG_DOWNLOADED_SIZE", downloadedSize);
		intent.putExtra("INTENT_EXTRA_LONG_TOTAL_SIZE", totalSize);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyApp app = (MyApp) getApplication();
		try {
			HttpEntity entity = UpdatePuzzlesXmlService.getServerFile(app, "dreampuzzle.apk");
			// getContentLength gives -1 when the server sends no length. Then no report is sent
			// during the loop, and the final one carries unequal values.
			long totalSize = entity.getContentLength();
			long downloadedSize = 0;
			InputStream is = entity.getContent();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(app.getStorageDirPath() + "dreampuzzle.apk");
				byte[] buffer = new byte[8192];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					downloadedSize += len;
					// E.g. for 20000 bytes read as 8192, 8192 and 3616, reports go out at 8192 and
					// 16384 only. The 20000 report is sent after the file is closed.
					if (downloadedSize < totalSize) {
						sendSizes(downloadedSize, totalSize);
					}
				}
			} finally {
				is.close();
				if (fos != null) {
					fos.close();
				}
			}
			sendSizes(downloadedSize, totalSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
