/*
 * Feeds the more-puzzles grid from the activity's items list and reuses each cell's views through
 * a view holder. Cells whose icon is downloaded load it through the activity, and they show an
 * update marker when an old version is installed. Other cells show the default icon with a spinner
 * and flag the activity that icons are missing. When the device is online and the icon download
 * service is not already running, they also start that service.
 */
package org.drameria.puzzle;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.aa.puzzle.cars.R;
import org.drameria.puzzle.services.DownloadIconService;

final class MorePuzzlesAdapter extends BaseAdapter
{ 
    final MorePuzzlesActivity activity;
	private LayoutInflater inflater;
	
	public MorePuzzlesAdapter(MorePuzzlesActivity activity,Context context)
	{ 
        this.activity = activity;
		this.inflater = LayoutInflater.from(context);
	}

	
	public final int getCount()
	{ 
		// A null list yields zero cells, so getView is never asked for a row before items exists.
		return (activity.items == null) ? 0 : activity.items.size();
	}

    
	/**
	 * No item or id is exposed; cells are built straight from activity.items by position.
	 */
	public final Object getItem(int position)
	{
		return null;
	}

	public final long getItemId(int position)
	{
		return 0;
	}
    
	public final View getView(int position, View convertView, ViewGroup parent)
	{ 
		View vi = convertView;
		MorePuzzlesViewHolder holder;

		// Views are looked up only when a cell is first inflated; recycled cells reuse the holder
		// stored as the tag.
		if(convertView == null) 
		{  
            
			holder = new MorePuzzlesViewHolder(); 
			vi = inflater.inflate(R.layout.more_puzzles_griditem, null);
			
			holder.packageImg = (ImageView)vi.findViewById(R.id.morePuzzlesPackageImg);
            holder.updateImg = (ImageView)vi.findViewById(R.id.morepuzzlesItemUpdateImg);
			holder.progressBar = (ProgressBar)vi.findViewById(R.id.morepuzzlesItemProgressBar);  
			holder.nameText = (TextView)vi.findViewById(R.id.packageNameTxt);
			
			vi.setTag(holder);
		}
		else
        {
            holder = (MorePuzzlesViewHolder)vi.getTag();
        }

		if(position < activity.items.size())  
		{
            PuzzleInfo item = (PuzzleInfo)activity.items.get(position);
            // Hidden first because a recycled cell may still carry the marker from another
            // package.
            holder.updateImg.setVisibility(View.GONE); 
			holder.nameText.setText(item.name);   
			
			if (item.iconStatus.equalsIgnoreCase("downloaded"))
			{
                //allready downloaded, load the icon
                activity.loadIcon(position, holder.packageImg, item);
                holder.progressBar.setVisibility(View.GONE);
                if (item.installStatus.equalsIgnoreCase("oldversion"))
                {
                    //new version available, remind user to update 
                    holder.updateImg.setVisibility(View.VISIBLE);
                    holder.updateImg.bringToFront();
                }
			}
			else
			{ 
				//not downloaded
				holder.packageImg.setImageBitmap(activity.defaultIcon);
				holder.progressBar.setVisibility(View.VISIBLE); 
                holder.progressBar.bringToFront();
                activity.iconsMissing = true;
				if (activity.networkConnected 
						&& !activity.myApp.isIconServiceRunning())
				{ 
					//start service to download icon file
					activity.startService(new Intent(activity,
                                DownloadIconService.class)); 
				} 
			}	 
		}
		
		return vi;
	} 
 
}
