/*
 * Also holds getServerFile, the shared HTTP fetch that every download service calls.
 * onHandleIntent fetches the list, walks it with a pull parser, and inserts or updates one row for
 * each package element through one database handle. Rows are written as they are parsed.
 */
package org.drameria.puzzle.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.drameria.database.DatabaseHelper2;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.PuzzleInfo;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the content server's package list (packages.xml) into the packages database. Each entry
 * is one element:
 * {@code <package code="sea" name="Sea" order="1" version="1" size="7590" icon="sea.png" file="sea.zip"/>}
 * A new package is added "notinstall" with its icon still to fetch; a newer version of an
 * installed one marks it "oldversion". Then the screens are told and the icons fetched.
 */
public class UpdatePuzzlesXmlService extends IntentService {

	/**
	 * Packages added since the More screen was last opened (the badge on its tile); that screen
	 * resets it.
	 */
	public static int newPackageCount = 0;

	public UpdatePuzzlesXmlService() {
		super("UpdatePuzzlesXmlService");
	}

	/**
	 * Fetches one file of the content server through the app's shared client. The server's
	 * address is the "server.host" setting. Any answer but 200 is read off and thrown.
	 */
	static HttpEntity getServerFile(MyApp app, String fileName) throws IOException {
		// A built-in host is used when the setting is absent. The URL is plain http, with the file
		// name appended after a slash.
		String host = AppProperties.properties.getProperty("server.host", "gamehost.example");
		HttpResponse response = app.getHttpClient().execute(new HttpGet("http://" + host + "/" + fileName));
		HttpEntity entity = response.getEntity();
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			if (entity != null) {
				// Reading off the body frees the connection back to the shared client before the
				// exception is thrown.
				entity.consumeContent();
			}
			throw new IOException(fileName + ": " + response.getStatusLine());
		}
		return entity;
	}

	// name, order, version, size and file names of the package element the parser is on
	private static void readPackage(XmlPullParser parser, PuzzleInfo puzzleInfo) {
		puzzleInfo.name = parser.getAttributeValue(null, "name");
		// A missing or non-numeric order, version or size makes the parse throw. That ends the
		// whole read in onHandleIntent's catch, and rows written before it stay.
		puzzleInfo.order = Integer.parseInt(parser.getAttributeValue(null, "order"));
		puzzleInfo.version = Integer.parseInt(parser.getAttributeValue(null, "version"));
		puzzleInfo.fileSize = Long.parseLong(parser.getAttributeValue(null, "size"));
		puzzleInfo.iconUrl = parser.getAttributeValue(null, "icon");
		puzzleInfo.packageUrl = parser.getAttributeValue(null, "file");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MyApp app = (MyApp) getApplication();
		SQLiteDatabase db = null;
		try {
			String xml = EntityUtils.toString(getServerFile(app, "packages.xml"), "UTF-8");
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			DatabaseHelper2 helper = new DatabaseHelper2(this, app.getMorePuzzlesDataPath());
			db = helper.getWritableDatabase();
			int eventType = parser.getEventType();
			// parser.next() moves one event at a time. Only start tags named package are acted on,
			// so other elements and text are passed over.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("package")) {
					String code = parser.getAttributeValue(null, "code");
					PuzzleInfo puzzleInfo = DatabaseHelper2.queryPuzzleInfo(code, db);
					if (puzzleInfo == null) {
						puzzleInfo = new PuzzleInfo();
						puzzleInfo.code = code;
						readPackage(parser, puzzleInfo);
						// Any status but downloaded makes DownloadIconService fetch the icon.
						puzzleInfo.iconStatus = "oldversion";
						puzzleInfo.installStatus = "notinstall";
						helper.insertPuzzleInfo(puzzleInfo, db);
						newPackageCount++;
					} else if (Integer.parseInt(parser.getAttributeValue(null, "version")) > puzzleInfo.version) {
						readPackage(parser, puzzleInfo);
						// Only installed packages become oldversion, and others keep their status.
						// iconStatus is not touched, so an icon already fetched is not fetched
						// again.
						if (puzzleInfo.installStatus.equalsIgnoreCase("installed")) {
							puzzleInfo.installStatus = "oldversion";
						}
						helper.updatePuzzle(puzzleInfo, db);
					}
				}
				eventType = parser.next();
			}
			// Reached only when the whole list parsed. The screens are told first, then the icon
			// fetch starts.
			sendBroadcast(new Intent(getPackageName() + DownloadIconReceiver.downloadIconAction));
			startService(new Intent(this, DownloadIconService.class));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
