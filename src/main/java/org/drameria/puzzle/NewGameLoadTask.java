/*
 * Loads the puzzle list off the UI thread, then records in activity.positions the index of each
 * puzzle whose status is not notinstall, in list order. On completion it hides the progress bar.
 * It then either refreshes the grid or shows a database error toast and reports the error to
 * Flurry.
 */
package org.drameria.puzzle;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.aa.puzzle.cars.R;

final class NewGameLoadTask extends AsyncTask
{     
    final NewGameActivity activity; 
    
    NewGameLoadTask(NewGameActivity activity)
    { 
        this.activity = activity;
    }
	
    @Override
	protected final Object doInBackground(Object... params) 
	{    
        boolean loadResult = activity.loadPuzzles();
       
        if (loadResult)
        { 
            //set positions
            for (int i=0;i<activity.puzzles.size();i++)
            {    
                if (!((PuzzleInfo) activity.puzzles.get(i)).installStatus.equalsIgnoreCase("notinstall"))
                {
                    // Entries are appended to the existing list rather than replacing it; statuses
                    // installed, notinstall, scheduled yield positions 0 and 2.
                    activity.positions.add(i);
                }    
            } 
        }
        
         return loadResult;  
        
	}
		
    
	@Override
	protected final void onPostExecute(Object result)
	{        
        Boolean loadResult = (Boolean)result;          
        if(activity != null && !activity.isFinishing())
        { 
            activity.progressBar.setVisibility(View.INVISIBLE);
            if (!loadResult)
            {
                //error
                Toast.makeText(activity, R.string.ERR_DATABASE,
                               Toast.LENGTH_LONG).show();
                //flurry error
                FlurryAgent.onError("ERR.DATABASE", activity.getString(R.string.ERR_DATABASE), 
                                    NewGameActivity.class.getName());
            } 
            else
            { 
                activity.adapter.notifyDataSetChanged();
            }
        }
	}
    
}
