/*
 * Confirms deletion of a package from the new-game grid. It clears the package from the
 * last-played settings if it was the last one played and marks it not installed. When that
 * database update is stored, it also drops the package's scores. It then rebuilds the list of
 * installed positions, deletes the package file on a background thread and refreshes the grid. The
 * grid position it receives counts two fixed cells ahead of the packages.
 */
package org.drameria.puzzle;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.drameria.database.ScoreDbHelper;

final class DeletePackageClickListener implements DialogInterface.OnClickListener
{  
   final NewGameActivity activity;
   int position;

   public DeletePackageClickListener(NewGameActivity activity, int position)
   {
       this.activity = activity;
       this.position = position; 
   }
    
   public final void onClick(DialogInterface dialog, int which)
   {
       // Grid cells 0 and 1 are fixed, so grid position 5 maps to index 3 of positions, and that
       // entry holds the index into puzzles.
       int i = position - 2;//minus the offset of more & custom

       //change the status of the puzzle   
       PuzzleInfo t = (PuzzleInfo) activity.puzzles.get(
               ((Integer) activity.positions.get(i)).intValue());

       // The comparison ignores case, and both last-played keys are removed and saved together.
       if (AppProperties.properties.getProperty("lastplay.package.code", "")
              .equalsIgnoreCase(t.code))
       {
           //clear last played package
           AppProperties.properties.remove("lastplay.package.code");
           AppProperties.properties.remove("lastplay.scoreid");
           activity.app.saveSettings();
       }
       
       // The status changes in memory before the database write, so if updatePuzzle stores no row
       // the object still reads notinstall but its scores are kept.
       t.installStatus = "notinstall";

       if (activity.dbHelper.updatePuzzle(t, activity.database) > 0)
       {   
           //save to arraylist
           activity.puzzles.set(
                   ((Integer) activity.positions.get(i)).intValue(), t);

           ScoreDbHelper scoreHelper = new ScoreDbHelper(
                   activity,
                   activity.app.getInnerDataPath());

           SQLiteDatabase scoreDatabase = scoreHelper.getWritableDatabase();

           ScoreDbHelper.deleteScores(t.code, scoreDatabase);

           scoreDatabase.close();
       }  

       //reset positions of installed puzzles
       activity.positions = new ArrayList();
       // Rebuilt from scratch, so every entry again points at a package whose status is not
       // notinstall; for example, statuses installed, notinstall and scheduled give positions 0
       // and 2.
       for (int j = 0; j < activity.puzzles.size(); j++)
       {   
           if (!((PuzzleInfo) activity.puzzles.get(j)).installStatus.equalsIgnoreCase("notinstall"))
           {
               activity.positions.add(j);
           }
       } 

       // File removal runs off the UI thread, and the grid refresh below does not wait for it.
       new FileDeleteThread(activity, 
               activity.app.getPuzzleFile(t.code)).start();

       activity.adapter.notifyDataSetChanged();
   }
}
