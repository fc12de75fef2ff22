/*
 * Shows the images of one gallery folder in a grid and lets the user toggle each one in or out of
 * the app-wide set of selected puzzles. onCreate reads the folder name from the launching intent,
 * counts how many already-selected paths lie in that folder, and shows that count in the first
 * entry of the action-bar list spinner. The folder's image paths come from the app's grouped
 * gallery map on a background task and are copied into the list the grid adapter holds. Taps and
 * SelectNavigationListener both update the shared set, selectedCount, the label and the adapters.
 * Back and Up both go to ActCusImagesFolder.
 */
package org.drameria.puzzle.custom;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.aa.puzzle.cars.R;
import org.drameria.adapter.ImageAdapter;
import org.drameria.adapter.OnItemSelectListener2;
import org.drameria.puzzle.AppProperties;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.PuzzleUtils;

/**
 * Display a grid of images for select
 * 
 */

public class ActCusImagesSelect extends ActionBarActivity {
	
	MyApp app;
	ActionBar actionBar;
	
	
	private GridView imagesGrid;
	private LinearLayout adLayout;
	private AdView adView;
	
	String folderName;
	
	String[] spinnerItems;
	ArrayAdapter spinnerAdapter;
	String spinnerLabel;
	/**
	 * Number of selected paths whose parent directory matches folderName; shown as the prefix of
	 * spinnerItems[0] and changed by taps here and by SelectNavigationListener.
	 */
	int selectedCount;
	
	ProgressBar progressBar;
	
	/**
	 * Shared with the grid adapter and refilled in place with clear and addAll, so the adapter
	 * keeps reading the same list object.
	 */
	List images = new ArrayList();
	ImageAdapter adapter;
	
	
    /**
     * Replaces the default back behavior: it starts the folder list explicitly and finishes this
     * activity.
     */
    @Override
    public void onBackPressed() {
    	Intent intent = new Intent();
    	intent.setClass(ActCusImagesSelect.this, ActCusImagesFolder.class);
    	startActivity(intent);
    	ActCusImagesSelect.this.finish();
    }    
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.custom_images_select);
        
        app = (MyApp) getApplicationContext();
        
        actionBar = getSupportActionBar();
	    actionBar.show();
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	    
        adLayout = (LinearLayout)findViewById(R.id.adLayout);
        // The ad area keeps this minimum height in adult mode too, where no ad view is added.
        adLayout.setMinimumHeight(app.getAdHeight());
        
        if(!app.isAdultMode()){
	    	
	    	adView = new AdView(this, app.getAdSize(), AppProperties.properties.getProperty("ad_unit_id"));
	        // Add the ad view to your activity layout
	        adLayout.addView(adView);
	      
	        // Initiate a generic request to load it with an ad
	        AdRequest request = new AdRequest();
	        request.setLocation(app.getLastLocation());
	        request.setKeywords(PuzzleUtils.getTagWords());
	        request.addTestDevice(AdRequest.TEST_EMULATOR);
	        adView.loadAd(request);
        }
	    
	    
	    // getExtras() is used directly, so the launching intent must carry a "folder" string
	    // extra.
	    folderName = getIntent().getExtras().getString("folder");

		imagesGrid = (GridView)findViewById(R.id.imagesGrid);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        
	    spinnerItems = getResources().getStringArray(R.array.custom_src_images_select_spinner);
	    // The bare label is kept because spinnerItems[0] is overwritten with a count prefix, e.g.
	    // 3 selected images turn label L into "3 L".
	    spinnerLabel = spinnerItems[0];
	    
	    // Only selections whose parent directory equals this folder, ignoring case, are counted.
	    for(String path : (HashSet<String>)app.getSelectedPuzzles()){
	    	if(PuzzleUtils.getParentDir(path).equalsIgnoreCase(folderName)){
	    		selectedCount++;
	    	}
	    }
    	
	    spinnerItems[0] = selectedCount+" "+spinnerLabel;
	    spinnerAdapter = new ArrayAdapter(this, R.layout.myspinner_custom_src_images_select_item, spinnerItems);
	    spinnerAdapter.setDropDownViewResource(R.layout.myspinner_custom_src_images_select_dropdown);
	    // Entries 1 and 2 of the spinner are handled by SelectNavigationListener, which writes
	    // back into this activity's fields.
	    actionBar.setListNavigationCallbacks(spinnerAdapter, new SelectNavigationListener(this));
        
        
        adapter = new ImageAdapter(ActCusImagesSelect.this, images);
        imagesGrid.setAdapter(adapter);
        
        
	    // Loads the folder's paths off the UI thread; the progress bar stays visible from
	    // onPreExecute until the results arrive.
	    new AsyncTask<Void, Void, List<String>>(){

			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				return (List<String>) app.getGalleryImagesGrouped().get(folderName);
			}

			@Override
			protected void onPostExecute(List<String> result) {
	        	// When the activity is finishing by the time the load ends, the grid is left
	        	// untouched.
	        	if(ActCusImagesSelect.this==null || isFinishing())
	        		return;

				progressBar.setVisibility(View.GONE);
				images.clear();
				images.addAll(result);
			    adapter.notifyDataSetChanged();
			}
	    	
	    }.execute();
    
	    
        adapter.setOnItemSelectListener(new OnItemSelectListener2() {
			
			@Override
			public void onItemSelected(int position) {
				// The bounds check ignores taps that arrive before the list is filled, yet the
				// label and both adapters are still refreshed.
				if(images!=null && images.size()>position){
					String path = (String)images.get(position);
					
					// Toggle: a path already in the shared set is removed, otherwise added, and
					// selectedCount moves by one to match, e.g. 2 selected, tapping a selected
					// image leaves 1.
					if(app.getSelectedPuzzles().contains(path)){
						app.getSelectedPuzzles().remove(path);
						selectedCount--;
					}
					else{
						app.getSelectedPuzzles().add(path);
						selectedCount++;
					}
				}
				
				spinnerItems[0] = selectedCount+" "+spinnerLabel;
				spinnerAdapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // The analytics session started here is ended in onStop.
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}	

	
	@Override
	public boolean onSupportNavigateUp() {

    	Intent intent = new Intent();
    	intent.setClass(ActCusImagesSelect.this, ActCusImagesFolder.class);
    	startActivity(intent);
    	ActCusImagesSelect.this.finish();
    	
    	// Returning true marks Up as handled after the same navigation as onBackPressed.
    	return true;
	}
	
	
}
