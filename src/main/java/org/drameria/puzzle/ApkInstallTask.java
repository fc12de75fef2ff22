/*
 * Waits half a second off the main thread, then works on the main thread. It closes the download
 * dialog, opens the downloaded package with the system installer, clears the bitmap cache, closes
 * the HTTP client and ends this process. ActMainHandler starts it once a download is complete.
 */
package org.drameria.puzzle;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * 异步自动安装下载的新版本任务
 */
final class ApkInstallTask extends AsyncTask<Void, Void, Void> {
	final ActMain activity;
	
	ApkInstallTask(ActMain a) {
		activity = a;
	}

	@Override
	protected Void doInBackground(Void... nothing) {
		//等待片刻再安装
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (activity != null && !activity.isFinishing()) {
			//关闭下载进度条，启动安装
			activity.progressDialog.dismiss();
			File newApkFile = new File(activity.app.getStorageDirPath() + "dreampuzzle.apk");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + newApkFile.getPath()),
					"application/vnd.android.package-archive");
			activity.startActivity(intent);
			activity.app.bitmapCache.evictAll();
			activity.app.closeHttpClient();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
