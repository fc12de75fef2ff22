/*
 * Lets the user pick image folders for a batch import into the custom puzzle set. onCreate sets
 * the action-bar title to the app-wide count of selected puzzles, adds the banner ad and an
 * invisible top frame, binds FolderGridAdapter to folderPaths and starts LoadFoldersTask. Folder
 * clicks go to FolderClickListener, and Save starts ImportImagesTask, with the progress dialog's
 * dismissal handled by FolderDismissListener. Back and Up both return to ActCusGrid and finish
 * this screen.
 */
package org.drameria.puzzle.custom;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.aa.puzzle.cars.R;
import org.drameria.adapter.FolderGridAdapter;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.PuzzleUtils;

public class ActCusImagesFolder extends ActionBarActivity {
	
	MyApp app;
	
	GridView folderGrid;
	FolderGridAdapter folderAdapter;
	/**
	 * The list given to FolderGridAdapter in onCreate.
	 */
	List folderPaths = new ArrayList();
	
	private FrameLayout topLayout;
	
	ProgressBar progressBar;
	
	private AdView adView;
	private LinearLayout adLayout;

	ProgressDialog progressDialog;
	private ActionBar actionBar;
	/**
	 * Both stay zero until the window first gains focus after layout, when onWindowFocusChanged
	 * sets them once.
	 */
	int itemHeight, itemWidth;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.custom_images_folder);
		
		app = (MyApp)getApplicationContext();
		
		actionBar = getSupportActionBar();
		// The count comes from the app's shared selection, so with 3 selected the title reads "3 "
		// followed by the title string.
		actionBar.setTitle(app.getSelectedPuzzles().size() + " " + getString(R.string.CUSTOM_SRC_IMAGES_FOLDER_TITLE));
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		adLayout.setMinimumHeight(app.getAdHeight());
		if (!app.isAdultMode()) {
			// banner ad
			adView = new AdView(this, app.getAdSize(), AppProperties.properties.getProperty("ad_unit_id"));
			adLayout.addView(adView);
			AdRequest request = new AdRequest();
			request.setLocation(app.getLastLocation());
			request.setKeywords(PuzzleUtils.getTagWords());
			request.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(request);
		}
		
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// The top frame is pinned to the parent's top with at least the ad's height. INVISIBLE
		// still takes up layout space, so its measured height is real when the item size is
		// computed.
		topLayout = (FrameLayout) View.inflate(this, R.layout.top_framelayout, null).findViewById(R.id.topFrameLayout);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		topLayout.setLayoutParams(lp);
		topLayout.setMinimumHeight(app.getAdHeight());
		rootLayout.addView(topLayout);
		topLayout.setVisibility(View.INVISIBLE);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnDismissListener(new FolderDismissListener(this));
		
		folderGrid = (GridView) findViewById(R.id.folderGrid);
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		progressBar.setVisibility(View.GONE);
		
		folderAdapter = new FolderGridAdapter(this, folderPaths);
		folderGrid.setAdapter(folderAdapter);
		
		new LoadFoldersTask(this).execute(new Void[0]);
		
		folderAdapter.setOnFolderClickListener(new FolderClickListener(this));
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.custom_folder_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.actionbar_save:
	        	// Save does nothing unless at least one picture is selected.
	        	if (app.getSelectedPuzzles().size() > 0)
	        		new ImportImagesTask(this).execute(new Void[0]);
	        	break;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(ActCusImagesFolder.this, ActCusGrid.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Up follows the same path as Back, to ActCusGrid.
		onBackPressed();
		return true;
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Runs once, on the first focus gain, because topLayout has a measured height only after
		// layout. For example, a 1280-pixel-high screen with a 100-pixel ad and a 100-pixel top
		// frame gives itemHeight 1080.
		if (hasFocus && itemHeight == 0) {
			itemHeight = app.displayMetrics.heightPixels - app.getAdHeight() - topLayout.getHeight();
			itemWidth = app.displayMetrics.widthPixels;
		}
	}
}
