/*
 * Deletes the puzzles selected in an ActCusGrid on a background thread. For each selected path it
 * removes the file, every CustomProperties key containing the file's base name, the last-played
 * keys when they name that file, the database row for the file name and the path in the app's
 * picture list. Settings are saved inside the loop, once per path. Afterwards it clears the
 * selection and flips selectMode, and onPostExecute pushes those into the action bar, menu and
 * adapter and hides the progress bar.
 */
package org.drameria.puzzle.custom;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.view.View;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;

import org.drameria.database.DatabaseHelper;
import org.drameria.puzzle.PuzzleUtils;

/**
 * This Class deletes selected puzzles for {@link ActCusGrid}
 * 
 */
final class DeleteSelectedTask extends AsyncTask {

	final ActCusGrid grid;
	
	DeleteSelectedTask(ActCusGrid grid){
		this.grid = grid;
	}
	
	
	private Void deleteFiles(){

		Iterator it = grid.selectedItems.iterator();
		
		// One writable database serves the whole batch and is closed after the loop.
		DatabaseHelper dbHelper = new DatabaseHelper(grid, grid.app.getCustomDataPath());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		while(it.hasNext()){
			// Each path has its own try, so a failure on one still leaves the remaining paths to
			// be processed.
			try{
			    String path = (String)it.next();
			   
			    File file = new File(path);
			    if(file.exists()==true)
			    	try{
			    		file.delete();
			    	}
			    	catch(Exception e){
			    		e.printStackTrace();
			    	}
				
				
			    String baseName = PuzzleUtils.getFileBaseName(path);
		
			    // Substring match: any key containing baseName anywhere in it is removed.
			    Enumeration<Object> enu = CustomProperties.properties.keys();
			    while(enu.hasMoreElements()){
					String key = (String) enu.nextElement();
					if(key.indexOf(baseName)!=-1){
						CustomProperties.properties.remove(key);
					}
				}
			    

				// lastplay.picdate holds a base name; when it equals the deleted one, ignoring
				// case, all the last-play keys are removed together.
				String saveDate = CustomProperties.properties.getProperty("lastplay.picdate", "");
				if(saveDate.equalsIgnoreCase(baseName)){
					CustomProperties.properties.remove("lastplay.picdate");
					CustomProperties.properties.remove("lastplay.pieces");
					CustomProperties.properties.remove("lastplay.cols");
					CustomProperties.properties.remove("lastplay.isfinished");
					CustomProperties.properties.remove("lastplay.movetimes");
					CustomProperties.properties.remove("lastplay.eyetimes");
					CustomProperties.properties.remove("lastplay.steps");
					CustomProperties.properties.remove("lastplay.rows");
					CustomProperties.properties.remove("lastplay.time");
				}
				
				grid.app.saveCustomSettings();

				
				DatabaseHelper.deleteByFileName(file.getName(), db);
			    grid.app.getPicPaths().remove(path);

			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		db.close();
		
		grid.selectedItems.clear();
		
		// Flips rather than sets selectMode; onPostExecute passes the new value to the adapter.
		grid.selectMode = !grid.selectMode;
		
		return null;
	}
	
	
	@Override
	protected void onPreExecute() {
		grid.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return deleteFiles();
	}

	@Override
	protected void onPostExecute(Object result) {
    	if(grid==null || grid.isFinishing())
    		return;

		// Standard navigation mode takes the selection spinner out of the action bar.
		grid.actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        grid.onPrepareOptionsMenu(grid.menu);
        
	    grid.adapter.setSelectMode(grid.selectMode);
	    grid.adapter.setSelectedItems(grid.selectedItems);
	    grid.adapter.notifyDataSetChanged();
	    grid.progressBar.setVisibility(View.INVISIBLE);
		
	}

}
