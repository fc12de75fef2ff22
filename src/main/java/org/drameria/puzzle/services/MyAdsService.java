/*
 * Runs once per start on the worker thread. A failed fetch is logged, and the stored id is kept.
 */
package org.drameria.puzzle.services;

import android.app.IntentService;
import android.content.Intent;

import org.apache.http.util.EntityUtils;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.MyApp;

/**
 * Refreshes the "ad_unit_id" setting from the content server (ad_unit_id.txt) and saves the
 * settings; the banners made after it use the new id.
 */
public class MyAdsService extends IntentService {

	public MyAdsService() {
		super("MyAdsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyApp app = (MyApp) getApplication();
		try {
			// trim drops any line ending or spaces around the id before it is stored.
			String adUnitId = EntityUtils.toString(
					UpdatePuzzlesXmlService.getServerFile(app, "ad_unit_id.txt"), "UTF-8").trim();
			AppProperties.properties.setProperty("ad_unit_id", adUnitId);
			app.saveSettings();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
