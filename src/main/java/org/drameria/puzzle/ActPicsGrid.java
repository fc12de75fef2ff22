/*
 * Shows the built-in puzzle pictures as a scrollable grid and opens the chosen one in ActPreview.
 * onCreate attaches a PicsGridAdapter to an empty path list and starts an AsyncTask. The task
 * builds one path per zip entry of the app off the UI thread, then fills that list, notifies the
 * adapter and scrolls near the next level. A click passes the picture's index to ActPreview and
 * finishes this screen. Back leads to NewGameActivity, and Flurry sessions are opened and closed
 * in onStart and onStop.
 */
package org.drameria.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

import org.aa.puzzle.cars.R;
import org.drameria.adapter.OnPicClickListener;
import org.drameria.adapter.PicsGridAdapter;

public class ActPicsGrid extends Activity {
	private static final String TAG = ActPicsGrid.class.getName();

	MyApp app;
	GridView gridView;
	PicsGridAdapter adapter;
	/**
	 * The adapter is built on this list while it is still empty, so the grid starts blank until
	 * onPostExecute fills this same object.
	 */
	ArrayList picPaths = new ArrayList();
	ProgressBar progressBar;
	/**
	 * Grid index to scroll to, taken from the next level the player may play.
	 */
	int scrollPosition;

	private AdView adView;
	private LinearLayout adLayout;

	/**
	 * Starts NewGameActivity explicitly and finishes this one, rather than leaving it to the back
	 * stack.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(ActPicsGrid.this, NewGameActivity.class);
		startActivity(intent);
		ActPicsGrid.this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picgrid);
		app = (MyApp) this.getApplicationContext();
		
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		// Space for the banner is reserved even in adult mode, where no ad view is added, so the
		// grid's height does not depend on whether an ad loads.
		adLayout.setMinimumHeight(app.getAdHeight());
		if (!app.isAdultMode()) {
			// Create the adView
			String adUnitId = AppProperties.properties.getProperty("ad_unit_id");
			adView = new AdView(this, app.getAdSize(), adUnitId);
			adLayout.addView(adView);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
			adRequest.setLocation(app.getLastLocation());
			adRequest.setKeywords(PuzzleUtils.getTagWords());
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(adRequest);
		}
		scrollPosition = app.getNextLevel();
		// When the package name contains this marker, the scroll target is raised to at least 33;
		// for example, next level 5 becomes 33.
		if (app.getPackageName().contains("dreampuzzledev")) { // if this is dev version
			if (scrollPosition < 33) {
				scrollPosition = 33; // start from level 33
			}
		}

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressBar.setVisibility(View.GONE);

		gridView = (GridView) findViewById(R.id.myGrid);
		adapter = new PicsGridAdapter(this, picPaths, scrollPosition);
		gridView.setAdapter(adapter); // display the grid of pictures

		// load the preview pictures and scroll to position in a background thread
		AsyncTask task = new AsyncTask() {
			@Override
			protected final void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected final Object doInBackground(Object... params) {
				// Each path is the package code, a file separator and the entry name, in the order
				// getZipEntries returns them, so grid position i matches zip entry i.
				ArrayList paths = new ArrayList();
				ArrayList zipEntries = app.getZipEntries();
				for (int i = 0; i < zipEntries.size(); i++) {
					String fullPath = MyApp.getPackageCode() + File.separator + ((ZipEntry) zipEntries.get(i)).getName();
					paths.add(fullPath);
				}
				return paths;
			}

			@Override
			protected final void onPostExecute(Object paths) {
				// Skips all view updates if the user has already left while the entries were being
				// read.
				if (ActPicsGrid.this == null || ActPicsGrid.this.isFinishing()) {
					// activity is gone, nothing to update
				} else {
					progressBar.setVisibility(View.GONE);
					picPaths.clear();
					picPaths.addAll((ArrayList) paths);
					adapter.notifyDataSetChanged();

					if (picPaths != null && picPaths.size() > 0) {
						// Selects three items before the target so that it does not sit at the
						// very top; next level 10 selects item 7, and next level 1 gives -2, which
						// is clamped to 0.
						int pos = scrollPosition - 3;
						pos = pos < 0 ? 0 : pos;
						gridView.setSelection(pos);
					}
				}
			}
		};
		task.execute();

		// when click a picture, start the ActPreview activity
		adapter.setOnPicClickListener(new OnPicClickListener() {
			// pos is the grid position, which is also the zip-entry index that ActPreview reads as
			// currentPicIndex; isResume is false when coming from the grid.
			public final void onPicClick(final int pos) {
				Intent intent = new Intent();
				intent.setClass(ActPicsGrid.this, ActPreview.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isCustom", false);
				bundle.putInt("currentPicIndex", pos);
				bundle.putBoolean("isResume", false);
				intent.putExtras(bundle);
				startActivity(intent);
				ActPicsGrid.this.finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Must stay paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
