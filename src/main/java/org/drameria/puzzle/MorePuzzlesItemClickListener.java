package org.drameria.puzzle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.drameria.puzzle.services.DownloadIconService;

final class MorePuzzlesItemClickListener implements AdapterView.OnItemClickListener
{ 
	final MorePuzzlesActivity activity;  
    
	 MorePuzzlesItemClickListener(MorePuzzlesActivity activity)
	 {
		 this.activity = activity;
	 } 
		
	public final void onItemClick(AdapterView parent, View view, int position,
			long id)
	{   
		//ignore if now loading
		if (activity.progress.getVisibility() != View.VISIBLE)
		{          
	 		// Clicks are ignored while the progress bar is visible, because items may still be
	 		// loading.
	 		PuzzleInfo t = (PuzzleInfo)activity.items.get(position);
			// Only a package with a downloaded icon that is not installed or is outdated can be
			// scheduled; other clicks do nothing.
			if (t.iconStatus.equalsIgnoreCase("downloaded") 
					&& (t.installStatus.equalsIgnoreCase("notinstall") 
                        || t.installStatus.equalsIgnoreCase("oldversion")))
			{
				//downloaded allready, not installed or old version exists 

				//schedule the selected puzzle package
				String status = t.installStatus;
				t.installStatus = "scheduled";
				// Analytics, the list update, the download service and navigation all depend on
				// the database row being updated.
				if (activity.dbHelper.updatePuzzle(t, activity.database)>0)
				{ 
					//flurry counting
					Map<String, String> ev = new HashMap<String, String>();
					ev.put("CODE", t.code);
					FlurryAgent.logEvent("MOREPUZZLES.PACKAGE", ev);
					
					activity.items.set(position, t);

					//start download service 
					activity.startService(new Intent(activity, DownloadIconService.class));

					//when scheduled to download, navigate to NewGameActivity
					Intent intent = new Intent();
					intent.setClass(activity, NewGameActivity.class);
					Bundle b = new Bundle(); 
					intent.putExtras(b);
					activity.startActivity(intent);
					// Finishing here leaves NewGameActivity as the screen that shows the scheduled
					// package.
					activity.finish();
				}  
				else
				{
					// not stored: the package keeps its status
					t.installStatus = status;
				}
			}
				
		}
	}
}
