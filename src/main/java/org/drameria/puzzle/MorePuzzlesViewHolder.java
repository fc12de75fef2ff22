/*
 * Caches the four views of one more-puzzles grid cell, so recycled cells skip the view lookups.
 */
package org.drameria.puzzle;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class MorePuzzlesViewHolder 
{  
    public TextView nameText;
    public ImageView packageImg;
    public ProgressBar progressBar;
    public ImageView updateImg;
	
	public MorePuzzlesViewHolder()
	{ 
	}
	
}
