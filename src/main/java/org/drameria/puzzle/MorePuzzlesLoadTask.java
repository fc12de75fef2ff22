/*
 * Loads the more-puzzles list off the UI thread through activity.loadPuzzles. It then hides the
 * progress indicator and either refreshes the grid or shows a database error toast.
 */
package org.drameria.puzzle;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import org.aa.puzzle.cars.R;

final class MorePuzzlesLoadTask extends AsyncTask
{     
    final MorePuzzlesActivity activity; 
    
    MorePuzzlesLoadTask(MorePuzzlesActivity activity)
    { 
        this.activity = activity; 
    } 
	
    @Override
	protected final Object doInBackground(Object... params) 
	{         
        // The boolean result is boxed here and unboxed in onPostExecute.
        return activity.loadPuzzles(); 
	}
	 
	@Override
	protected final void onPostExecute(Object result)
	{        
        Boolean loadResult = (Boolean)result;          
        // All UI work is skipped once the activity is finishing, since its views may be gone.
        if(activity != null && !activity.isFinishing())
        { 
            activity.progress.setVisibility(View.INVISIBLE);
            if (!loadResult)
            {
                //error
                Toast.makeText(activity, R.string.ERR_DATABASE,
                               Toast.LENGTH_LONG).show();
            } 
            else
            {                 
                activity.adapter.notifyDataSetChanged();
            }
        }
	}
    
}
