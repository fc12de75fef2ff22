/*
 * Shows the user's custom pictures in a grid, with an optional banner ad and action-bar controls
 * for selecting and deleting pictures or adding new ones. onCreate sets up the ad, the select-mode
 * spinner and the grid, then starts LoadGridTask to fill the grid in the background. The
 * package-private fields selectMode, selectedItems, menu and the spinner members are the state
 * that the helper listeners and tasks work on, since each of them is given this activity. While
 * the progress bar is visible, menu actions and Back are ignored, so nothing changes the grid
 * during loading or deleting.
 */
package org.drameria.puzzle.custom;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.aa.puzzle.cars.R;
import org.drameria.adapter.PictureGridAdapter;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.NewGameActivity;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.PuzzleUtils;

public class ActCusGrid extends ActionBarActivity {

	private static final String CLASS_NAME = ActCusGrid.class.getName();
	
	MyApp app;
	
	GridView gridView;
	PictureGridAdapter adapter;
	
	ProgressBar progressBar;

	private AdView adView;
	private LinearLayout adLayout;
	
	ActionBar actionBar;
	String[] spinnerItems;
	ArrayAdapter spinnerAdapter;
	String selectLabel;
	
	/**
	 * Decides which action-bar items onPrepareOptionsMenu shows: delete while true, add while
	 * false.
	 */
	boolean selectMode;
	Menu menu;
	/**
	 * Pictures currently marked in select mode; their count prefixes the first spinner entry, and
	 * delete asks for confirmation only when it is non-empty.
	 */
	Set selectedItems = new HashSet();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.custom_grid);
		
		app = (MyApp)getApplicationContext();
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
		
		actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        // A fresh empty set, so the count written into the spinner below starts at zero.
        selectedItems = new HashSet();
        spinnerItems = getResources().getStringArray(R.array.custom_src_images_select_spinner);
        // The resource's first entry is kept as selectLabel and then rewritten as count plus
        // label, so with nothing selected it reads "0 " followed by the label.
        selectLabel = spinnerItems[0];
		spinnerItems[0] = selectedItems.size() + " " + selectLabel;
        spinnerAdapter = new ArrayAdapter<>(this, R.layout.myspinner_custom_src_images_select_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(R.layout.myspinner_custom_src_images_select_dropdown);
        // The spinner is visible only in list navigation mode, which GridItemSelectListener switches
        // on when select mode starts.
        actionBar.setListNavigationCallbacks(spinnerAdapter, new GridNavigationListener(this));
        
		gridView = (GridView) findViewById(R.id.myGrid);
		progressBar = (ProgressBar)findViewById(R.id.progressbar);
		// The bar starts hidden and is shown only while background work runs; the visibility
		// checks in the menu and Back handlers depend on it.
		progressBar.setVisibility(View.GONE);
		new LoadGridTask(this).execute(new Void[0]);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// adView exists only when adult mode was off in onCreate.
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
		getMenuInflater().inflate(R.menu.custom_grid_menu, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete is offered only in select mode and add only outside it. GridItemSelectListener calls
		// this directly after each toggle.
		if (selectMode) {
			menu.findItem(R.id.actionbar_delete).setVisible(true);
			menu.findItem(R.id.actionbar_add).setVisible(false);
		}
		else {
			menu.findItem(R.id.actionbar_delete).setVisible(false);
			menu.findItem(R.id.actionbar_add).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false here drops the click, so no dialog or navigation can start mid-load.
		if (progressBar.getVisibility() == View.VISIBLE)
			return false;
	    switch (item.getItemId()) {
	        case R.id.actionbar_delete:
	        	// With an empty selection, delete does nothing and no dialog appears.
	        	if (selectedItems.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ActCusGrid.this);
					builder.setTitle(R.string.CUSTOM_GRID_ALERTDIALOG_DELETE_TITLE);
					builder.setMessage(R.string.CUSTOM_GRID_ALERTDIALOG_DELETE_MSG);
					builder.setPositiveButton(R.string.CUSTOM_GRID_ALERTDIALOG_DELETE_YES, new ConfirmDeleteListener(this));
					builder.setNegativeButton(R.string.CUSTOM_GRID_ALERTDIALOG_DELETE_NO, new CancelDeleteListener(this));
					builder.show();
				}
	        	break;
	        case R.id.actionbar_add_one:
	        	openEditActivity("gallery");
	        	break;
	        case R.id.actionbar_add_batch:
	        	// Empties the app-wide selection before the folder screen opens, so its title
	        	// count starts at 0.
	        	app.getSelectedPuzzles().clear();
	        	Intent intent = new Intent();
	        	intent.setClass(ActCusGrid.this, ActCusImagesFolder.class);
	        	startActivity(intent);
	        	// This screen finishes, and ActCusImagesFolder starts a new one when the user
	        	// returns.
	        	finish();
	        	break;
	        case R.id.actionbar_add_camera:
	        	openEditActivity("camera");
	        	break;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		if (progressBar.getVisibility() == View.VISIBLE)
			return;
		// Back always opens NewGameActivity explicitly and finishes, rather than popping to
		// whatever screen came before.
		Intent intent = new Intent();
		intent.setClass(ActCusGrid.this, NewGameActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Opens ActCusEditPic with a "from" extra ("gallery" or "camera") naming the picture source,
	 * and finishes this screen.
	 */
	private void openEditActivity(String from) {
		Intent editIntent = new Intent();
		editIntent.setClass(ActCusGrid.this, ActCusEditPic.class);
		Bundle mBundle1 = new Bundle();  
		mBundle1.putString("from", from);
		editIntent.putExtras(mBundle1);
        startActivity(editIntent);
		finish();
	}
	
	/**
	 * Deletes a directory tree depth-first and returns true only if every file, subdirectory and
	 * the directory itself were removed. A missing path or a plain file gives false. For dir
	 * holding a.txt and sub/b.txt, it deletes a.txt, recurses to delete b.txt and then sub, and
	 * finally deletes dir.
	 */
	public final boolean deleteDirectory(String path) {
		if (!path.endsWith(File.separator))
			path = path + File.separator;
		File dirFile = new File(path);
		if (!dirFile.exists() || !dirFile.isDirectory())
			return false;
		boolean deleted = true;
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				deleted = files[i].delete();
				// The first failed delete stops the loop, and the directory itself is left in
				// place.
				if (!deleted)
					break;
			} 
			else {
				deleted = deleteDirectory(files[i].getAbsolutePath());
				if (!deleted)
					break;
			}
		}
		if (!deleted) return false;
		if (dirFile.delete())
			return true;
		else
			return false;
	}
}
