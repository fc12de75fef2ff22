/*
 * Lets the user take or pick a photo, move and pinch-resize a fixed-aspect selection rectangle
 * over a preview, and save the selection as a custom puzzle picture. On first window focus it
 * measures the screen to get aspectRatio and availHeight, then launches a gallery pick (request 2)
 * or a camera capture into cameraFile (request 1); onActivityResult passes the result to
 * LoadBitmapTask. Touches on the rectangle go through EditPicTouchListener to the static move and
 * resize helpers, which share the rectangle size, pending delta and finger offset fields.
 * saveCroppedPicture maps the rectangle onto a larger decode of the image and writes a
 * screen-sized JPEG. Back, Up and home all go through returnToGrid.
 */
package org.drameria.puzzle.custom;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import org.aa.puzzle.cars.R;
import org.drameria.database.DatabaseHelper;
import org.drameria.puzzle.MyApp;
import org.drameria.puzzle.PuzzleUtils;

public class ActCusEditPic extends ActionBarActivity {
    /**
     * Value of the "from" extra; "gallery" or "camera" selects the picker, and any other value
     * launches neither.
     */
    String source;
    /**
     * Read by loadScaledBitmap as the image to decode and, for gallery saves, stored as the
     * record's path, so it must be set before either runs.
     */
    File cameraFile;
    /**
     * Non-null after the first save request, so later taps on save start no second task.
     */
    private SaveTempTask saveTask;
    /**
     * Only camera captures are deleted when leaving through returnToGrid.
     */
    boolean fromCamera;
    MyApp app;
    /**
     * Taken once in onCreate; names both the camera file and the saved picture through
     * PuzzleUtils.
     */
    Date startTime;
    /**
     * Finger positions when a pinch starts; resizeCropRect compares the current finger spacing
     * against their spacing.
     */
    int firstTouchX;
    int firstTouchY;
    int secondTouchX;
    int secondTouchY;
    FrameLayout editLayout;
    ImageView previewView;
    MyRectView cropView;
    /**
     * Committed selection size in layout pixels; a pinch changes it only when applySizeDelta runs.
     */
    int rectWidth = 200;
    int rectHeight = 300;
    /**
     * Pending size change of the current pinch, recomputed from the pinch start on each move.
     */
    int deltaWidth;
    int deltaHeight;
    ActionBar actionBar;
    ProgressBar progressBar;
    /**
     * Top of the visible display frame, subtracted from raw touch Y to get window coordinates.
     */
    int windowTop;
    /**
     * Width divided by height of the selection; resizing keeps dx / dy equal to it.
     */
    float aspectRatio;
    /**
     * Screen height minus statusHeight and the top bar height; also the height of the saved
     * picture.
     */
    int availHeight;
    /**
     * Zero until the first focus setup, which is what onWindowFocusChanged checks.
     */
    private int topHeight;
    private int statusHeight;
    private FrameLayout topLayout;
    /**
     * Finger position inside the rectangle, so dragging does not make the rectangle jump to the
     * finger.
     */
    float offsetX;
    float offsetY;
    /**
     * Degrees the loaded image is rotated; reset to 0 on each activity result.
     */
    int rotation;

    final void returnToGrid()
    {
        if(fromCamera && cameraFile != null && cameraFile.exists())
            cameraFile.delete();
        Intent intent = new Intent();
        intent.setClass(this, ActCusGrid.class);
        startActivity(intent);
        finish();
    }

    // Makes the pending resize deltas part of the selection size
    static void applySizeDelta(ActCusEditPic pic)
    {
        // Without this, the next drag or pinch works from the size before the last pinch.
        pic.rectHeight += pic.deltaHeight;
        pic.rectWidth += pic.deltaWidth;
    }

    // Moves the selection rectangle with the finger, keeping it inside the edit layout
    static void moveCropRect(ActCusEditPic pic, MotionEvent event)
    {
        int top = 0;
        // Raw screen coordinates minus the finger offset and the layout origin; Y also removes the
        // status frame top and the action bar.
        int left = (int)(event.getRawX() - pic.offsetX - pic.editLayout.getLeft());
        int newTop = (int)(event.getRawY() - pic.offsetY - pic.windowTop - pic.actionBar.getHeight() - pic.editLayout.getTop());
        int right = pic.rectWidth + left;
        int bottom = pic.rectHeight + newTop;
        // E.g. layout width 480, rectWidth 200, left 350: right becomes 550, is clamped to 480,
        // and left moves to 280.
        if(left < 0)
        {
            right = pic.rectWidth + 0;
            left = 0;
        }
        if(newTop < 0)
            bottom = pic.rectHeight + 0;
        else
            top = newTop;
        // Right and bottom are clamped after left and top, so they win when both edges overflow.
        if(right > pic.editLayout.getWidth())
        {
            right = pic.editLayout.getWidth();
            left = right - pic.rectWidth;
        }
        if(bottom > pic.editLayout.getHeight())
        {
            bottom = pic.editLayout.getHeight();
            top = bottom - pic.rectHeight;
        }
        pic.cropView.layout(left, top, right, bottom);
        pic.cropView.postInvalidate();
    }

    // Resizes the selection rectangle from a two-finger gesture, keeping its aspect ratio,
    // staying inside the picture and not going below 60% of the picture size
    static void resizeCropRect(ActCusEditPic pic, MotionEvent event)
    {
        // Change in horizontal finger spacing since the pinch began; positive grows the rectangle.
        int dx = Math.abs((int)event.getX(0) - (int)event.getX(1)) - Math.abs(pic.firstTouchX - pic.secondTouchX);
        int dy = Math.abs((int)event.getY(0) - (int)event.getY(1)) - Math.abs(pic.firstTouchY - pic.secondTouchY);
        // The larger change drives and the other is derived; e.g. aspectRatio 0.6, dx 30, dy 10
        // gives dy = 50.
        if(Math.abs(dx) >= Math.abs(dy))
            dy = (int)(dx / pic.aspectRatio);
        else
            dx = (int)(dy * pic.aspectRatio);
        // Trims growth at the preview's right edge, then its bottom edge; the second check
        // recomputes dx too.
        if(pic.cropView.getLeft() + pic.rectWidth + dx > pic.previewView.getRight())
        {
            dx = pic.previewView.getRight() - pic.cropView.getLeft() - pic.rectWidth;
            dy = (int)(dx / pic.aspectRatio);
        }
        if(pic.cropView.getTop() + pic.rectHeight + dy > pic.previewView.getBottom())
        {
            dy = pic.previewView.getBottom() - pic.cropView.getTop() - pic.rectHeight;
            dx = (int)(dy * pic.aspectRatio);
        }
        // Applies only when both sides fall under 60% of the preview; it then sizes the limiting
        // side to exactly 60%. E.g. preview 480x800, aspectRatio 0.6, rectWidth 200: dx = 288 -
        // 200 = 88, dy = 146.
        if((float)(pic.rectWidth + dx) / pic.previewView.getWidth() < 0.6F && (float)(pic.rectHeight + dy) / pic.previewView.getHeight() < 0.6F)
        {
            if(pic.aspectRatio >= (float)pic.previewView.getWidth() / pic.previewView.getHeight())
            {
                dx = (int)(pic.previewView.getWidth() * 0.6F) - pic.rectWidth;
                dy = (int)(dx / pic.aspectRatio);
            } else
            {
                dy = (int)(pic.previewView.getHeight() * 0.6F) - pic.rectHeight;
                dx = (int)(dy * pic.aspectRatio);
            }
        }
        // Only deltas are stored, leaving rectWidth and rectHeight at the pinch start size.
        pic.deltaHeight = dy;
        pic.deltaWidth = dx;
        // The view's drawn size and its layout bounds are both updated so they match.
        pic.cropView.setSize(pic.rectWidth + pic.deltaWidth, pic.rectHeight + pic.deltaHeight);
        pic.cropView.postInvalidate();
        pic.cropView.layout(pic.cropView.getLeft(), pic.cropView.getTop(), pic.cropView.getLeft() + pic.rectWidth + pic.deltaWidth, pic.cropView.getTop() + pic.rectHeight + pic.deltaHeight);
        pic.cropView.postInvalidate();
    }

    // Crops the picture to the selection, scales it to the puzzle size and saves it as JPEG
    static void saveCroppedPicture(ActCusEditPic pic)
    {
        // Output name has no suffix and is derived from startTime.
        File file = new File(pic.app.getPicsPath() + File.separator + PuzzleUtils.customFileNameNoSuffix(pic.startTime));
        if(!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        try
        {
            // Uses the larger crop decode; a null result throws inside the try and is caught, so
            // nothing is saved.
            Bitmap bitmap = pic.loadScaledBitmap(false);
            // Maps the rectangle proportionally from layout to bitmap; e.g. layout 480 wide, left
            // 60, width 288, bitmap 960 wide gives left 120, width 576.
            int top = (int)((float)pic.cropView.getTop() / pic.editLayout.getHeight() * bitmap.getHeight());
            int left = (int)((float)pic.cropView.getLeft() / pic.editLayout.getWidth() * bitmap.getWidth());
            int width = (int)((float)pic.cropView.getWidth() / pic.editLayout.getWidth() * bitmap.getWidth());
            int height = (int)((float)pic.cropView.getHeight() / pic.editLayout.getHeight() * bitmap.getHeight());
            // Cropping is skipped when the rectangle already spans the whole bitmap.
            if(bitmap.getWidth() != width || bitmap.getHeight() != height)
            {
                Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
                bitmap.recycle();
                bitmap = cropped;
            }
            // extractThumbnail center-crops and scales to screen width by availHeight, recycling
            // its input.
            if(bitmap.getWidth() != pic.app.displayMetrics.widthPixels || bitmap.getHeight() != pic.availHeight)
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, pic.app.displayMetrics.widthPixels, pic.availHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            FileOutputStream stream = new FileOutputStream(file);
            // JPEG at quality 80; the path is registered only after a successful compress, and
            // only once.
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream))
            {
                stream.flush();
                stream.close();
                if(!pic.app.getPicPaths().contains(file.getPath()))
                    pic.app.getPicPaths().add(file.getPath());
                // Gallery pictures get a database record linking the saved name to the source path
                // in cameraFile.
                if(pic.source.equalsIgnoreCase("gallery"))
                {
                    SQLiteDatabase writableDatabase = new DatabaseHelper(pic, pic.app.getCustomDataPath()).getWritableDatabase();
                    FileInfo record = new FileInfo();
                    record.name = file.getName();
                    record.date = Calendar.getInstance().getTime();
                    record.path = pic.cameraFile.getPath();
                    DatabaseHelper.insertFileInfo(record, writableDatabase);
                    writableDatabase.close();
                }
            }
            else
            {
                stream.close();
            }
            if(!bitmap.isRecycled())
                bitmap.recycle();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * With forPreview true, samples the image down to about screen size for the preview. With false, it
     * keeps about twice that for cropping. Returns null if the file cannot be decoded.
     */
    public final Bitmap loadScaledBitmap(boolean forPreview)
    {
    	Bitmap bitmap;
    	android.graphics.BitmapFactory.Options options;
        options = new android.graphics.BitmapFactory.Options();
        // First pass reads only dimensions; both are -1 when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cameraFile.getPath(), options);
        if(options.outWidth !=  -1 &&options.outHeight != -1)
        {
	        options.inJustDecodeBounds = false;
	        options.inInputShareable = true;
	        options.inPurgeable = true;
	        options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
	        if(forPreview)
	        {
	            // At 90 or 270 degrees width and height swap relative to the screen. The sample
	            // size averages the two axis ratios; e.g. a 3000x4000 image, rotation 0,
	            // availHeight 1000, width 720: (4 + 4) / 2 = 4.
	            if((rotation != 0) && (rotation != 180)){
            		options.inSampleSize = (options.outWidth / availHeight + options.outHeight / app.displayMetrics.widthPixels) / 2;
	            }
	            else {
            		options.inSampleSize = (options.outHeight / availHeight + options.outWidth / app.displayMetrics.widthPixels) / 2;
	            }
	        } else 
        	if((rotation != 0) && (rotation != 180)){
        		// Aims at twice the screen size; the same image gives (4000/2000 + 3000/1440) / 2
        		// = 2.
        		options.inSampleSize = (options.outWidth / (availHeight * 2) + options.outHeight / (app.displayMetrics.widthPixels * 2)) / 2;
        		// When integer averaging yields 1 or 0 but both sides are at least twice the
        		// target, a sample size of 2 is forced.
        		if(options.inSampleSize <= 1 && options.outWidth >= (2 * availHeight) && options.outHeight >= (2 * app.displayMetrics.widthPixels))
                    options.inSampleSize = 2;
        	}
        	else {
        		options.inSampleSize = (options.outHeight / (availHeight * 2) + options.outWidth / (app.displayMetrics.widthPixels * 2)) / 2;
        		if(options.inSampleSize <= 1 && options.outHeight >= (2 * availHeight) && options.outWidth >= (2 * app.displayMetrics.widthPixels))
                    options.inSampleSize = 2;
        	}
	        // Zero when the image is smaller than the target, so it decodes at full size.
	        if(options.inSampleSize <= 0)
	        	options.inSampleSize = 1;
	        bitmap = BitmapFactory.decodeFile(cameraFile.getPath(), options);
	        // Rotation is applied after decoding; at 90 or 270 degrees the result's width and
	        // height swap.
	        if(rotation > 0){
	        	Matrix matrix = new Matrix();
	        	matrix.setRotate(rotation);
                Bitmap bitmapTemp;
                bitmapTemp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = bitmapTemp;
            }
        } else{
        	bitmap = null;
		}
        return bitmap;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Each new picture starts unrotated.
        rotation = 0;
        // Any result but RESULT_OK, including a cancel, goes back to the grid.
        if(resultCode == RESULT_OK)
        {
            // Request 1 (camera) passes no intent, as the picture is already at cameraFile;
            // request 2 passes the gallery result.
            LoadBitmapTask loadTask = new LoadBitmapTask(this);
            switch(requestCode)
            {
            case 1:
            default:
                loadTask.execute(new Intent[0]);
                break;

            case 2:
                loadTask.execute(new Intent[] {
                    intent
                });
                break;
            }
        } else
        {
            Intent gridIntent = new Intent();
            gridIntent.setClass(this, ActCusGrid.class);
            startActivity(gridIntent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed()
    {
        returnToGrid();
    }

    /**
     * Needs the "from" extra; getExtras returning null would throw here.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.custom_editpic);
        actionBar = getSupportActionBar();
        actionBar.show();
        actionBar.setIcon(R.drawable.btn_actionbar_undo);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        source = getIntent().getExtras().getString("from");
        app = (MyApp)getApplicationContext();
        startTime = Calendar.getInstance().getTime();
        statusHeight = app.getAdHeight();
        editLayout = (FrameLayout)findViewById(R.id.editPicLayout);
        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
        // An invisible placeholder at the top of the root, with minimum height getAdHeight; its
        // measured height becomes topHeight on first focus.
        topLayout = (FrameLayout)View.inflate(this, R.layout.top_framelayout, null).findViewById(R.id.topFrameLayout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        topLayout.setLayoutParams(layoutParams);
        topLayout.setMinimumHeight(app.getAdHeight());
        topLayout.setVisibility(View.INVISIBLE);
        rootLayout.addView(topLayout);
        previewView = (ImageView)findViewById(R.id.editPicPicImgView);
        cropView = (MyRectView)findViewById(R.id.editPicMyRectView);
        cropView.setLongClickable(true);
        // Only the selection rectangle receives touch events.
        cropView.setOnTouchListener(new EditPicTouchListener(this, (byte)0));
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.custom_edit_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        case android.R.id.home: 
            returnToGrid();
            break;

        case R.id.actionbar_save: 
            // A null SD card path shows a toast and starts no save.
            if(PuzzleUtils.getSdCardPath() == null)
            {
                Toast.makeText(this, R.string.NO_SDCARD, Toast.LENGTH_LONG).show();
            } else
            if(saveTask == null)
            {
                saveTask = new SaveTempTask(this);
                saveTask.execute(new Void[0]);
            }
            break;

        default: 
            break;
        }
        return true;
    }

    public void onStart()
    {
        super.onStart();
        // The analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public boolean onSupportNavigateUp()
    {
        returnToGrid();
        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Measurement waits for focus because views have no size in onCreate; the topHeight check
        // keeps this setup from repeating while it stays nonzero.
        if(hasFocus && topHeight == 0)
        {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            windowTop = rect.top;
            topHeight = topLayout.getHeight();
            aspectRatio = app.getAspectRatio(topHeight);
            // E.g. 1280 screen height, statusHeight 50, topHeight 100 gives availHeight 1130.
            availHeight = app.displayMetrics.heightPixels - statusHeight - topHeight;
            if(source.equalsIgnoreCase("gallery"))
                try
                {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction("android.intent.action.GET_CONTENT");
                    startActivityForResult(intent, 2);
                }
                catch(Exception e)
                {
                    System.out.println(e.getMessage());
                }
            else
            if(source.equalsIgnoreCase("camera"))
                try
                {
                    fromCamera = true;
                    // If external storage is not mounted, no camera is launched.
                    if(Environment.getExternalStorageState().equals("mounted"))
                    {
                        cameraFile = new File(app.getCameraPath() + File.separator + PuzzleUtils.cameraFileName(startTime));
                        if(!cameraFile.getParentFile().exists())
                            cameraFile.getParentFile().mkdirs();
                        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        Uri uri = Uri.fromFile(cameraFile);
                        // The output extra makes the camera write its full image to cameraFile.
                        cameraIntent.putExtra("orientation", 0);
                        cameraIntent.putExtra("output", uri);
                        startActivityForResult(cameraIntent, 1);
                    }
                }
                catch(Exception e)
                {
                    System.out.println(e.getMessage());
                }
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
