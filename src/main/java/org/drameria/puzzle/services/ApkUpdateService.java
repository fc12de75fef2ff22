/*
 * Runs on the IntentService worker thread, one request at a time. Any network or parse failure is
 * logged, and then nothing is stored or sent.
 */
package org.drameria.puzzle.services;

import android.app.IntentService;
import android.content.Intent;

import org.apache.http.util.EntityUtils;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.MyApp;

/**
 * Reads the newest app version code from the content server (version.txt) into
 * "apk.newversion.code", saves the settings and tells ActMain, which offers the update when the
 * code is above its own.
 */
public class ApkUpdateService extends IntentService {

	public ApkUpdateService() {
		super("ApkUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyApp app = (MyApp) getApplication();
		try {
			// parseInt accepts only an integer after trimming, so a malformed reply ends in the
			// catch before the setting changes.
			int newVersionCode = Integer.parseInt(EntityUtils.toString(
					UpdatePuzzlesXmlService.getServerFile(app, "version.txt"), "UTF-8").trim());
			AppProperties.properties.setProperty("apk.newversion.code", String.valueOf(newVersionCode));
			app.saveSettings();
			// Sent after saveSettings, so the listener reads the stored code.
			sendBroadcast(new Intent(getPackageName() + ApkUpdateReceiver.appsUpdateAction));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
