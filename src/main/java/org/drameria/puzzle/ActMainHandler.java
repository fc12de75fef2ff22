/*
 * Applies background results to the main screen. Message 1 shows the update button and clicks it
 * when a newer version is advertised. Message 2 advances the download progress dialog, and once
 * every byte has arrived it hands off to ApkInstallTask. The screen is held weakly, so messages
 * that are still pending never keep it alive.
 */
package org.drameria.puzzle;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Activity更新UI事件处理类
 * 
 */
final class ActMainHandler extends Handler {
	WeakReference activityRef;
	
	ActMainHandler(ActMain a) {
		activityRef = new WeakReference(a);
	}

	@Override
	public final void handleMessage(Message msg) {
		ActMain activity = (ActMain)activityRef.get();
		// The screen is gone: there is nothing left to update.
		if (activity == null)
			return;
		switch (msg.what) {
		case 1: {
			//有新版本时显示版本更新按钮并提示
			int newVersion = Integer.parseInt(AppProperties.properties.getProperty("apk.newversion.code", "0"));
			if (activity.versionCode < newVersion) {
				activity.apkUpdateButton.setVisibility(View.VISIBLE);
				activity.apkUpdateButton.performClick();
			}
			break;
		}
		case 2:
			//首次更新时设置进度条最大值
			if (activity.progressDialog.isIndeterminate()) {
				activity.progressDialog.setIndeterminate(false);
				// The maximum is set only once, on the first progress message, and is measured in
				// kilobytes. For example, a totalSize of 2,560,000 bytes gives a max of 2500.
				activity.progressDialog.setMax((int)(activity.totalSize / 1024));
			}
			//更新下载进度条
			activity.progressDialog.setProgress((int)(activity.downloadedSize / 1024));
			// Installation starts only when downloadedSize exactly equals totalSize.
			if (activity.downloadedSize == activity.totalSize) {
				//下载完成时，执行APK安装
				new ApkInstallTask(activity).execute();
			}
			break;
		default:
			break;
		}
	}
}
