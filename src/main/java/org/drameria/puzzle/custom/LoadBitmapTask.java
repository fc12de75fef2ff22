/*
 * Resolves the picked image to a file, reads its EXIF rotation, loads a scaled bitmap through
 * ActCusEditPic and fits it to the space below the window top and action bar, then sizes the crop
 * rectangle from the bitmap and the target aspect ratio. Results reach the activity through its
 * cameraFile, fromCamera, rotation, rectWidth and rectHeight fields. onPostExecute shows the
 * bitmap at its own size, sizes and raises the crop view and may show a hint toast. Without an
 * intent, the current cameraFile is loaded again.
 */
package org.drameria.puzzle.custom;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.aa.puzzle.cars.R;
import org.drameria.puzzle.Defaults;
import org.drameria.puzzle.PuzzleUtils;

/**
 * Load an image for {@link ActCusEditPic}, scale it and set the bitmap to the preview view
 * 
 */
final class LoadBitmapTask extends AsyncTask {

	final ActCusEditPic editPic;
	
	LoadBitmapTask(ActCusEditPic editPic){
		this.editPic = editPic;
	}
	
	private Bitmap decodeBitmap(Intent... intent){

		// Reset first, so rotation stays 0 when there is no usable file to read EXIF from.
		editPic.rotation = 0;
		
		if(intent!=null && intent.length>0){
			try{
			    Uri picUri = intent[0].getData();
			    
			    // Query the real path of the image
			    String[] filePathColumn = { MediaStore.Images.Media.DATA };
			    
			    ContentResolver resolver = editPic.getContentResolver();
			    
			    // Asks the media provider for the DATA column, the file path behind the content
			    // URI.
			    Cursor cursor = resolver.query(picUri, filePathColumn, null, null, null);
			    String path;
			    try{
			    	int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			    	cursor.moveToFirst();
			    	path = cursor.getString(columnIndex);
			    }
			    finally{
			    	cursor.close();
			    }
			    
			    // With a path the file is used in place; without one the bitmap is read through
			    // the resolver and written to a temp JPEG at quality 80, and fromCamera marks that
			    // temp copy.
			    if(path!=null && !path.equalsIgnoreCase("")){
			    	editPic.cameraFile = new File(path);
			    	editPic.fromCamera = false;
			    }
			    else{
			    	Bitmap cameraBitmap = android.provider.MediaStore.Images.Media.getBitmap(resolver, picUri);
			    	editPic.cameraFile = File.createTempFile("editpic", ".tmp");
			    	editPic.fromCamera = true;
			    	FileOutputStream fos = new FileOutputStream(editPic.cameraFile);
			    	if(cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)){
				    	fos.flush();
			    	}
			    	fos.close();
			    	
			    	// The temp file now holds the image, so the full bitmap is recycled at once.
			    	if(!cameraBitmap.isRecycled())
			    		cameraBitmap.recycle();
			    }
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		// EXIF is read only from a file that exists and is non-empty.
		if(editPic.cameraFile!=null && editPic.cameraFile.exists() && editPic.cameraFile.length()>0){
			editPic.rotation = PuzzleUtils.readExifRotation(editPic.cameraFile.getPath());
		}
		
		
	    Bitmap bm = null;
	    try{
	    	bm = editPic.loadScaledBitmap(true);
	    	
	    	float bitmapAspect = (float)bm.getWidth()/bm.getHeight();
	    	int newWidth, newHeight;
	    	// Aspect of the space under the window top and action bar, e.g. 720x1280 with
	    	// windowTop 50 and a 100-pixel bar gives 720/1130 ≈ 0.637.
	    	float screenAspect = (float)editPic.app.displayMetrics.widthPixels/(editPic.app.displayMetrics.heightPixels - editPic.windowTop -editPic.actionBar.getHeight());
	    	
	    	// A space wider than the bitmap fits it by height, otherwise by width; e.g. a 1000x500
	    	// bitmap (aspect 2.0) in the space above fits by width as 720x360.
	    	if(screenAspect > bitmapAspect){
	    		newHeight = editPic.app.displayMetrics.heightPixels - editPic.windowTop -editPic.actionBar.getHeight();
	    		newWidth = (int) ((editPic.app.displayMetrics.heightPixels - editPic.windowTop -editPic.actionBar.getHeight()) * bitmapAspect);
	    	}
	    	else{
	    		newWidth = editPic.app.displayMetrics.widthPixels;
	    		newHeight = (int) (editPic.app.displayMetrics.widthPixels / bitmapAspect);
	    	}
	    	
	    	
	    	// extractThumbnail scales and center-crops to the exact size and recycles the input
	    	// bitmap.
	    	if(bm.getWidth()!=newWidth || bm.getHeight()!=newHeight){
	    		bm = ThumbnailUtils.extractThumbnail(bm, newWidth, newHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				
	    	}
	    	
	    	
	    	// Rectangle at 80% of the limiting side; e.g. a 360x720 bitmap (aspect 0.5) with
	    	// aspectRatio 0.75 and availHeight 1000 gives width 720*0.5*0.8 = 288 and height
	    	// 288/0.75 = 384.
	    	if(bitmapAspect < editPic.aspectRatio){
	    		// Make sure the rectangle fits inside the image
	    		if(bm.getHeight()>editPic.availHeight){
	    			editPic.rectWidth = (int) (editPic.availHeight * bitmapAspect * 0.8f);
	    		}
	    		else{
	    			editPic.rectWidth = (int) (bm.getHeight() * bitmapAspect * 0.8f);
	    		}
	    		editPic.rectHeight = (int) (editPic.rectWidth / editPic.aspectRatio);
	    	}
	    	else{
	    		// Make sure the rectangle fits inside the image
	    		if(bm.getWidth() > editPic.app.displayMetrics.widthPixels){
	    			editPic.rectHeight = (int) (editPic.app.displayMetrics.widthPixels / bitmapAspect * 0.8f);
	    		}
	    		else{
	    			editPic.rectHeight = (int) (bm.getWidth() / bitmapAspect * 0.8f);
	    		}
	    		// e.g. a 720x360 bitmap on a 720-wide screen with aspectRatio 1.5 gives height 288
	    		// and width 432.
	    		editPic.rectWidth = (int) (editPic.rectHeight * editPic.aspectRatio);
	    	}

	    }
		catch(Exception e){
			// On an exception the current bm, possibly null, is still returned; for null,
			// onPostExecute only hides the progress bar.
			e.printStackTrace();
		}
 
		
		return bm;
	}
	
	
	@Override
	protected final void onPostExecute(Object result) {
		
		Bitmap bitmap = (Bitmap)result;

		editPic.progressBar.setVisibility(View.GONE);
		
    	if(bitmap!=null){
    		FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(
    				bitmap.getWidth(), bitmap.getHeight(), Gravity.CENTER);
			// The preview is sized to the bitmap and centered in its FrameLayout.
			editPic.previewView.setLayoutParams(imageParam);
			editPic.previewView.setImageBitmap(bitmap);
			
			editPic.cropView.setSize(editPic.rectWidth, editPic.rectHeight);
			// The crop view measures itself from setSize, so it is measured and laid out anew.
			editPic.cropView.requestLayout();
			editPic.cropView.bringToFront();
			editPic.cropView.postInvalidate();
				
			// Defaults.cropHintsLeft counts down the remaining hint toasts, so the hint appears at most
			// that many times, and only after a successful load.
			if(Defaults.cropHintsLeft>0){
				// A toast to tell the user how to adjust rectangle size and position
				Toast toast = Toast.makeText(editPic, editPic.getString(R.string.CUSTOM_EDITPIC_ZOOM_RECT_TOAST), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				Defaults.cropHintsLeft--;
			}
		}
    }
	

	@Override
	protected final void onPreExecute() {
		editPic.progressBar.setVisibility(View.VISIBLE);
	}
	
	
	final protected Bitmap doInBackground(Object... intent) {
		
		return decodeBitmap((Intent[])intent);	 

	}
	
}
