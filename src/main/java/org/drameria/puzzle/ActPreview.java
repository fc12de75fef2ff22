/*
 * Pages through full previews of either the built-in zip pictures or the custom pictures, chosen
 * by the "isCustom" extra, and starts a puzzle from the current page. onCreate opens the score
 * database, sets up the banner, arrows and level text, then installs a ViewPager adapter and a
 * page listener that share currentIndex, maxIndex and customPicName. Pages whose index is above
 * maxIndex are dimmed, and the puzzle button is disabled on them. Each page image is loaded by a
 * ThumbnailLoader, which loadPreview tracks through a PreviewLoaderDrawable placeholder. The
 * database opened in onCreate is closed in onDestroy.
 */
package org.drameria.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.List;

import org.aa.puzzle.cars.R;
import org.drameria.database.ScoreDbHelper;
import org.drameria.puzzle.custom.ActCusGrid;

public class ActPreview extends Activity {
	public static final String TAG = ActPreview.class.getName();

	MyApp app;

	/**
	 * Highest page index that can be played; pages above it are locked.
	 */
	int maxIndex;
	/**
	 * Index of the page shown; the page listener updates it, and the share, puzzle and scores
	 * handlers read it.
	 */
	int currentIndex;
	boolean isCustom;
	String customPicName;
	private Bitmap placeholderBitmap;

	// views
	ImageView previousImage;
	ImageView nextImage;
	TextView levelText;
	ImageButton puzzleButton;
	ImageButton shareButton;

	SQLiteDatabase database;
	ScoreDbHelper dbHelper;

	private AdView adView;
	LinearLayout adLayout;

	/**
	 * Gets the pending loader from the view's placeholder drawable; once the view holds any other
	 * drawable, or none, this returns null.
	 */
	static ThumbnailLoader findLoadTask(ImageView imgView) {
		if (imgView != null) {
			Drawable drawable = imgView.getDrawable();
			if (drawable instanceof PreviewLoaderDrawable) {
				return ((PreviewLoaderDrawable) drawable).getTaskRef();
			}
		}
		return null;
	}

	public final void loadPreview(int pos, ImageView iView) {
		ThumbnailLoader task = findLoadTask(iView); // check if there is a ThumbnailLoader already working for this imageView
		boolean isLoadNeeded = true; // load preview thumbnail indicator
		if (task != null) { // if there was a ThumbnailLoader for this imageView
			// A view can only show one picture, so a task for a different index is cancelled,
			// while one already loading this index is left running and no duplicate is started.
			if (task.position != pos) { // if its loading a different thumbnail,
				task.cancel(true); // cancel its task
			} else { // if it is loading the same thumbnail, no need to another ThumbnailLoader to do that job
				isLoadNeeded = false;
			}
		}

		if (isLoadNeeded) {
			ThumbnailLoader loader = new ThumbnailLoader(this, pos, iView);
			// The placeholder is set before execute so that findLoadTask can find this loader at
			// once, even while it is still running.
			iView.setImageDrawable(new PreviewLoaderDrawable(getResources(), placeholderBitmap, loader));
			loader.execute();
		}
	}

	@Override
	public void onDestroy() {
		if (database != null) {
			database.close();
		}
		if (adView != null) {
			adView.destroy();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		if (isCustom)
			intent.setClass(ActPreview.this, ActCusGrid.class);
		else
			intent.setClass(ActPreview.this, ActPicsGrid.class);
		startActivity(intent);
		ActPreview.this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		app = (MyApp) this.getApplicationContext();
		dbHelper = new ScoreDbHelper(this, app.getInnerDataPath());
		database = dbHelper.getReadableDatabase();
		// Clears cached bitmaps before the pager creates its pages.
		app.bitmapCache.evictAll();

		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		adLayout.setMinimumHeight(app.getAdHeight());
		placeholderBitmap = app.createRoundedDashedBitmap(0);

		Bundle extras = this.getIntent().getExtras();
		isCustom = extras.getBoolean("isCustom");
		if (isCustom) { // custom pictures: place the ad layout above the button row
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ABOVE, R.id.previewButtonLayout);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adLayout.setLayoutParams(lp);

			customPicName = extras.getString("currentCustomPic");
			// Every custom picture can be played, because maxIndex is the last index; indexOf
			// gives -1 if the named picture is not in the list.
			maxIndex = app.getPicPaths().size() - 1;
			currentIndex = app.getPicPaths().indexOf(customPicName);
		} else { // user start this activity from ActPicsGrid
			// The banner starts invisible (still taking space) on built-in pictures and is shown
			// only when the user pages onto a locked picture.
			adLayout.setVisibility(View.INVISIBLE);
			currentIndex = extras.getInt("currentPicIndex");
			// Pages up to and including the next level are playable; with next level 4, pages 0 to
			// 4 work and page 5 is dimmed.
			maxIndex = app.getNextLevel();
			if (app.getPackageName().contains("dreampuzzledev")) { // if this is dev version
				if (maxIndex < 33) {
					maxIndex = 33; // start from level 33
				}
			}
		}

		if (!app.isAdultMode()) {
			// Create the adView
			String adUnitId = AppProperties.properties.getProperty("ad_unit_id");
			adView = new AdView(this, app.getAdSize(), adUnitId);
			adLayout.addView(adView);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
			adRequest.setLocation(app.getLastLocation());
			adRequest.setKeywords(PuzzleUtils.getTagWords());
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(adRequest);
		}

		Animation arrowAnimLeft = AnimationUtils.loadAnimation(this, R.anim.arrowleft_anim);
		Animation arrowAnimRight = AnimationUtils.loadAnimation(this, R.anim.arrowright_anim);
		puzzleButton = (ImageButton) findViewById(R.id.previewBtnPuzzle);
		ImageButton scoresButton = (ImageButton) findViewById(R.id.previewBtnScores);
		previousImage = (ImageView) findViewById(R.id.previewPreviousImgView);
		previousImage.startAnimation(arrowAnimLeft);
		// Arrow alphas for the opening page are set here; after a page change, onPageSelected
		// recomputes them.
		if (currentIndex == 0) {
			previousImage.setAlpha(0);
		}
		nextImage = (ImageView) findViewById(R.id.previewNextImgView);
		nextImage.startAnimation(arrowAnimRight);
		if (isCustom) {
			if (currentIndex >= app.getPicPaths().size() - 1) {
				nextImage.setAlpha(0);
			}
		} else {
			if (currentIndex >= app.getZipEntries().size() - 1) {
				nextImage.setAlpha(0);
			}
		}
		levelText = (TextView) findViewById(R.id.levelText);
		if (isCustom) {
			levelText.setVisibility(View.GONE);
		} else {
			// Shows a 1-based counter, for example index 4 of 50 entries gives "5/50" where the
			// separator is a slash.
			levelText.setText((currentIndex + 1) + File.separator + app.getZipEntries().size());
			if (app.isLargeScreen()) {
				// getTextSize returns pixels, so the size is doubled in pixel units to match.
				levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelText.getTextSize() * 2);
			}
		}
		shareButton = (ImageButton) findViewById(R.id.previewShareBtn);
		if (isCustom) {
			shareButton.setVisibility(View.GONE);
		}

		// gallery for preview all pictures (either the default pictures or the custom pictures)
		ViewPager picGallery = (ViewPager) findViewById(R.id.previewPicGallery);
		picGallery.setAdapter(new PagerAdapter() { // show view one by one
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getCount() {
				// The page count comes from the same source (picture paths or zip entries) that
				// the arrow and level-text checks use.
				return isCustom ? app.getPicPaths().size() : app.getZipEntries().size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iView = new ImageView(ActPreview.this);
				loadPreview(position, iView);
				// Alpha 100 of 255 dims pictures beyond maxIndex; the page listener separately
				// blocks playing them.
				if (position > maxIndex) {
					iView.setAlpha(100);
				} else {
					iView.setAlpha(255);
				}
				container.addView(iView);
				return iView;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
		});
		picGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { // change views' alphas when switch views
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
				currentIndex = pos;
				// Both arrows are reset to visible first, so an arrow hidden on an earlier edge
				// page shows again before the edge checks below hide it where needed.
				previousImage.setAlpha(255); // show two arrow buttons
				nextImage.setAlpha(255);
				if (pos == 0) {
					previousImage.setAlpha(0); // hide the previous arrow button for first view
				}
				if (pos > maxIndex) { // picture beyond the reached level cannot be played
					if (!isCustom) {
						shareButton.setVisibility(View.INVISIBLE);
						adLayout.setVisibility(View.VISIBLE);
					}
					puzzleButton.setEnabled(false);
					puzzleButton.setAlpha(80);
				} else {
					if (!isCustom) {
						shareButton.setVisibility(View.VISIBLE);
						adLayout.setVisibility(View.INVISIBLE);
					}
					puzzleButton.setEnabled(true);
					puzzleButton.setAlpha(255);
				}
				if (isCustom) {
					// Kept in step with the page so that the puzzle and scores buttons act on the
					// picture shown.
					customPicName = (String) app.getPicPaths().get(pos); // change the custom pic name
					if (pos >= app.getPicPaths().size() - 1) {
						nextImage.setAlpha(0); // hide next arrow when on last view
					}
				} else {
					if (pos >= app.getZipEntries().size() - 1) {
						nextImage.setAlpha(0); // hide next arrow when on last view
					}
					levelText.setText((currentIndex + 1) + File.separator + app.getZipEntries().size()); // change level# text
				}
			}
		});
		picGallery.setCurrentItem(currentIndex);

		// share this picture with others
		shareButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				FlurryAgent.logEvent("APP.SHARE");
				// createShareIntent may return null, in which case the click does nothing.
				Intent intent = app.createShareIntent(currentIndex);
				if (intent != null) {
					startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
				}
			}
		});

		// start puzzle activity
		puzzleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActPreview.this, ActPieces.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isCustom", isCustom);
				// Custom puzzles are started by name with isResume false; built-in ones by index
				// with isResume true.
				if (isCustom) {
					bundle.putString("currentCustomPic", customPicName);
					bundle.putBoolean("isResume", false);
				} else {
					bundle.putInt("currentPicIndex", currentIndex);
					bundle.putBoolean("isResume", true);
				}
				intent.putExtras(bundle);
				startActivity(intent);
				ActPreview.this.finish();
			}
		});

		// show all scores for current level
		scoresButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String scoreStr = null;
				if (isCustom) {
					scoreStr = app.getBestScores(customPicName);
				} else {
					// The list is emptied from the front while the dialog text is built, one line
					// per record.
					List scoreRecords = dbHelper.queryScores(MyApp.getPackageCode(), currentIndex, database);
					StringBuffer sbuf = new StringBuffer();
					if (scoreRecords == null || scoreRecords.isEmpty()) {
						sbuf.append("NO SCORE");
					} else {
						while (!scoreRecords.isEmpty()) {
							ScoreRecord sr = (ScoreRecord) scoreRecords.remove(0);
							sbuf.append("P: ").append(sr.rows).append(" x ").append(sr.cols);
							sbuf.append("    T: ").append(PuzzleUtils.formatTime(sr.time));
							sbuf.append("    M: ").append(sr.steps).append("\n");
						}
						sbuf.append("\n");
						// Screens 240 pixels wide or narrower get a legend with tighter spacing.
						if (app.displayMetrics.widthPixels <= 240) {
							sbuf.append("P: Pieces  T: Time  M: Moves");
						} else {
							sbuf.append("P: Pieces    T: Time    M: Moves");
						}
					}
					scoreStr = sbuf.toString();
				}
				// The OK handler is empty; the builder's positive button dismisses the dialog.
				new AlertDialog.Builder(ActPreview.this).setTitle("Scores").setMessage(scoreStr).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
