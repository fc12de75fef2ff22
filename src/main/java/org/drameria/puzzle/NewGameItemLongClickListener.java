/*
 * Opens an options dialog on a long press of a package cell. Installed or outdated packages get
 * the package options, and paused downloads get the download options. Other statuses and the two
 * fixed cells get no dialog.
 */
package org.drameria.puzzle;

import android.view.View;
import android.widget.AdapterView;

final class NewGameItemLongClickListener implements AdapterView.OnItemLongClickListener
{ 
    final NewGameActivity activity;
    
    NewGameItemLongClickListener(NewGameActivity activity)
    {
        this.activity = activity;
    }
        
    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        //ignore if now loading
        if (activity.progressBar.getVisibility() != View.VISIBLE)
        { 
   
           //skip more and custom
           if (position >= 2) 
           { 
               //convert to positions' offset
               PuzzleInfo t = (PuzzleInfo)activity.puzzles.get(
                           ((Integer)activity.positions.get(position - 2)).intValue());
               
               if (t.installStatus.equalsIgnoreCase("installed") 
                           || t.installStatus.equalsIgnoreCase("oldversion")) 
               {
                   //show options dialog 
                   NewGameActivity.showPackageOptions(activity, position);
               }
               else if (t.installStatus.equalsIgnoreCase("pausing"))
               {
                   //show options dialog for the paused package
                   NewGameActivity.showDownloadingOptions(activity, position);
               }
               
           } 
        }
        
        // Returning true consumes the long press in every case, even when nothing was shown, so no
        // normal click follows it.
        return true;
    }
}
