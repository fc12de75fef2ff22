/*
 * Application-wide state and helpers for a picture puzzle: settings storage, file paths, zip
 * puzzle packages, bitmap and network helpers, and score text. onCreate prepares the data
 * directory under getStorageDirPath, loads two property sets, fills defaults or carries older keys
 * forward, and then saves, so methods that read AppProperties or displayMetrics depend on it
 * having run first. Puzzle package methods share the static package code: getZipEntries,
 * openPackageZip, createShareIntent and getNextLevel all read whatever setPackageCode stored last.
 * Several lists and clients are built lazily on first request and cached in fields until cleared
 * or rebuilt.
 */
package org.drameria.puzzle;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.ads.AdSize;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.aa.puzzle.cars.R;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.drameria.database.ScoreDbHelper;
import org.drameria.puzzle.custom.ChrFileFilter;
import org.drameria.puzzle.custom.ChrNameComparator;
import org.drameria.puzzle.custom.CustomProperties;
import org.drameria.puzzle.services.MyAdsService;

public class MyApp extends Application
{
	/**
	 * Loaded from a bundled font asset in onCreate; it is null until then.
	 */
	public static Typeface font;
	private static String packageCode = null;
	public static final String TAG = MyApp.class.getName();
	/**
	 * Held in memory only: saveSettings never writes these four, so each starts false in a new
	 * process.
	 */
	private boolean flagN, iconServiceRunning, zipServiceRunning, flagQ;
	/** Difficulty level (1-5) for a grid of the given dimensions. */
	public static int computeGridLevel(int rows, int cols)
	{
		int diff = 0;
		int size = rows*cols;
		if (size <= 9)
		{
			diff = 1;
		}
		else if (size > 9 && size <= 20)
		{
			diff = 2;
		}
		else if (size > 20 && size < 42)
		{
			diff = 3;
		}
		else if (size >= 42 && size < 64)
		{
			diff = 4;
		}
		else if (size >= 64)
		{
			diff = 5;
		}

		return diff;
	}

	/**
	 * Static, so every caller in the process shares one current package code; it is null until
	 * setPackageCode is called.
	 */
	public static String getPackageCode()
	{
		return packageCode;
	}

	public static void setPackageCode(String code)
	{
		MyApp.packageCode = code;
	}

	/**
	 * Uses the same bands as computeGridLevel, so for example 6x7=42 yields 4 from either method.
	 */
	public static int computeGridSize(int rows, int cols)
	{
		int diff = 0;
		int size = rows*cols;
		if (size <= 9)
		{
			diff = 1;
		}
		else if (size > 9 && size <= 20)
		{
			diff = 2;
		}
		else if (size > 20 && size < 42)
		{
			diff = 3;
		}
		else if (size >= 42 && size < 64)
		{
			diff = 4;
		}
		else if (size >= 64)
		{
			diff = 5;
		}

		return diff;
	}

	// Find the most acceptable default puzzle asset for this screen size.
	public String findBestPuzzleAsset()
	{
		final HashMap<Integer, String> availableAssets = new HashMap<Integer, String>();
		String selectedAsset = null;
		try
		{
			final AssetManager am = getAssets();
			final String[] assets = am.list("");
			for (int i = 0; i < assets.length; i++)
			{
				if (assets[i].toLowerCase(Locale.getDefault()).endsWith(".puz"))
				{
					final int size = Integer.parseInt(assets[i].split("_")[1].replaceAll(".puz", ""));
					availableAssets.put(size, assets[i]);
				}
			}

			List<Integer> sizes = new ArrayList<Integer>(availableAssets.keySet());

			Collections.sort(sizes, new ReverseIntegerComparator());

			for (int i=0; i< sizes.size(); i++)
			{
				if (displayMetrics.widthPixels >= sizes.get(i))
				{
					selectedAsset = availableAssets.get(sizes.get(i));
					break;
				}
			}

			if (selectedAsset == null)
			{
				selectedAsset = availableAssets.get(sizes.get(sizes.size()-1));
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		return selectedAsset;
	}

	public boolean isAdultMode()
	{
		return Boolean.parseBoolean(getString(R.string.is_adult));
	}

	// get the gallery images grouped by upper directory.
	private HashMap imageGroups;
	/**
	 * Built once and cached: it is rebuilt only while the map is null or empty, so images added
	 * later are not seen until it is emptied. Only paths ending in .jpg or .jpeg, in any case, are
	 * kept; each list holds paths in cursor order, keyed by what PuzzleUtils.getParentDir returns
	 * for the path.
	 */
	public HashMap getGalleryImagesGrouped()
	{
		if (imageGroups == null || imageGroups.isEmpty())
		{
			imageGroups = new HashMap();

			List photoChoices = new ArrayList();

			ContentResolver cr = getContentResolver();

			String[] projection = new String[] { Media.DATA };

			Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

			try
			{
				int columnIndex = cursor.getColumnIndex(Media.DATA);

				cursor.moveToFirst();

				while (!cursor.isAfterLast())
				{
					String photoPath = cursor.getString(columnIndex);
					if (photoPath.toLowerCase().endsWith(".jpg") || photoPath.toLowerCase().endsWith(".jpeg"))
					{
						photoChoices.add(photoPath);
					}
					cursor.moveToNext();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}

			for (Object imagePath : photoChoices)
			{
				String key = PuzzleUtils.getParentDir((String) imagePath);

				List imageGroup = (List) imageGroups.get(key);
				if (imageGroup == null)
				{
					imageGroup = new ArrayList();
				}

				imageGroup.add(imagePath);

				imageGroups.put(key, imageGroup);
			}
		}

		return imageGroups;
	}

	private HashSet selectedPuzzles;
	/**
	 * Lazily created; every caller gets the same set, so changes made by one screen are visible to
	 * the others.
	 */
	public HashSet getSelectedPuzzles()
	{
		if (selectedPuzzles == null)
		{
			selectedPuzzles = new HashSet();
		}

		return selectedPuzzles;
	}

	/**
	 * Assigned in onCreate; size, aspect and bitmap helpers read it and need onCreate to have run.
	 */
	public DisplayMetrics displayMetrics;
	private HttpClient httpClient;
	/**
	 * Holds Bitmap values only, since its sizeOf casts every value to Bitmap; it is created in
	 * onCreate.
	 */
	public LruCache bitmapCache;

	/**
	 * Called from onLowMemory and onTerminate to release pooled connections.
	 */
	public void closeHttpClient()
	{
		if (httpClient != null)
		{
			if (httpClient.getConnectionManager() != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			// getHttpClient builds a new client after this one is shut down.
			httpClient = null;
		}
	}

	/**
	 * Lazily builds one client: HTTP/1.1, ISO-8859-1 as default content charset, expect-continue
	 * on, http on port 80 and https on 443. The ThreadSafeClientConnManager lets one client serve
	 * requests from several threads.
	 */
	public HttpClient getHttpClient()
	{
		if (httpClient == null)
		{
			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
			HttpProtocolParams.setUseExpectContinue(params, true);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http",
			        PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https",
			        SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
					schemeRegistry);
			httpClient = new DefaultHttpClient(cm, params);
		}
		return httpClient;
	}

	public boolean getFlagN()
	{
		return flagN;
	}

	public boolean isIconServiceRunning()
	{
		return iconServiceRunning;
	}

	public boolean isZipServiceRunning()
	{
		return zipServiceRunning;
	}

	public boolean getFlagQ()
	{
		return flagQ;
	}

	public void setFlagQTrue()
	{
		this.flagQ = true;
	}

	/**
	 * Width over the height left after the header/footer and the ad banner. Example: 480x800
	 * normal screen at density 1.0 with a 100-pixel header gives 480 / (800-100-50) ≈ 0.738. With
	 * float division, a zero remainder gives infinity rather than an exception.
	 */
	public float getAspectRatio(int headerFooterHeight)
	{
		int adHeight = getAdHeight();
		float ratio = (float)displayMetrics.widthPixels / (float)(displayMetrics.heightPixels - headerFooterHeight - adHeight);
		return ratio;
	}

	/**
	 * @return a square bitmap, one third of the screen width wide, with a dashed rounded border.
	 */
	public Bitmap createRoundedDashedBitmap(float roundRect)
	{
		int len = displayMetrics.widthPixels / 3;
		float radius = roundRect * displayMetrics.density;

		Bitmap bitmap = Bitmap.createBitmap(len, len, Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		Paint rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setColor(Color.GRAY);
		float strokeWidth = 3f*displayMetrics.density;
		rectPaint.setStrokeWidth(isLargeScreen()?2*strokeWidth: strokeWidth);
		rectPaint.setStyle(Paint.Style.STROKE);
		float interval = 5f * displayMetrics.density;
		rectPaint.setPathEffect(new DashPathEffect(new float[]{isLargeScreen()?2*interval: interval,
				isLargeScreen()?2*interval: interval}, 1));
    RectF rect = new RectF(0,0,len, len);
		canvas.drawRoundRect (rect, radius, radius, rectPaint);
		return bitmap;
	}

	/**
	 * Draws an opaque rounded rectangle (10dp radius) and then the source with SRC_IN, which keeps
	 * source pixels only where the rectangle was drawn, leaving the corners transparent. The input
	 * bitmap is recycled here, so callers must use only the returned bitmap afterwards.
	 */
	public Bitmap roundBitmapCorners(Bitmap bitmap)
	{
		float roundPx = 10f * displayMetrics.density;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		if (bitmap != null)
		{
			if (!bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}

		return output;
	}

	public void setFlagN(boolean aBoolean)
	{
		this.flagN = aBoolean;
	}

	public Intent createShareIntent(int picIndex)
	{
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("image/*");

		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.SHARE_TEXT) + this.getPackageName());

		try
		{
			// picIndex indexes the entry list of the current package. On any failure the intent is
			// returned without EXTRA_STREAM.
			final ZipFile zipFile = this.openZipFile(packageCode);
			final ZipEntry entry = (ZipEntry) this.getZipEntries().get(picIndex);

			final InputStream inputStream;
			inputStream = new BufferedInputStream(zipFile.getInputStream(entry));

			final String fileName = "share.jpg";
			final FileOutputStream fos = this.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			final boolean success = PuzzleUtils.copyStream(inputStream, fos);
			if (success)
			{
				inputStream.close();
				fos.close();

				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + getFilesDir().toString() + "/" + fileName));
			}
			zipFile.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return shareIntent;
	}

	public String getCustomDataPath()
	{
		return getStorageDirPath() + "custom/._customdata";
	}

	/**
	 * Returns null when the file is missing or cannot be read as a zip; callers must check before
	 * use.
	 */
	public ZipFile openZipFile(String code)
	{
		ZipFile result = null;
		try
		{
			result = new ZipFile(this.getPuzzleFile(code));
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public void setIconServiceRunning(boolean running)
	{
		this.iconServiceRunning = running;
	}

	/**
	 * Example: code "abc" maps to "<storage dir>/DreamPuzzleData/abc.puz".
	 */
	public File getPuzzleFile(String code)
	{
		final File file = new File(getStorageDirPath() + code + ".puz");
		return file;
	}

	/**
	 * The file name depends on the is_adult resource, so the two modes keep separate hidden data
	 * files.
	 */
	public String getMorePuzzlesDataPath()
	{
		return isAdultMode()?(getStorageDirPath() + "._" + "morepuzzlesadultdata"):(getStorageDirPath() + "._" + "morepuzzlesdata");
	}

	public void setZipServiceRunning(boolean running)
	{
		this.zipServiceRunning = running;
	}

	/**
	 * Used as the ScoreDbHelper database path in getNextLevel and as the copy target for app.db in
	 * migrateDatabase.
	 */
	public String getInnerDataPath()
	{
		return getStorageDirPath() + "._" + getString(R.string.inner_package_code) + "data";
	}

	/**
	 * Score keys are read as "bestscore.steps.<base>.<rows>.<cols>", paired with the same key
	 * under "bestscore.time". Example: "bestscore.steps.sunset.4.5" splits into five parts, giving
	 * rows 4 and cols 5. These indexes assume the base name has no dot. Entries where either value
	 * is missing (-1) are skipped. Each output line looks like "P: 4 x 5    T: <time>    M: 37",
	 * and a shorter legend is used on screens 240 pixels wide or less.
	 */
	public String getBestScores(String picPath)
	{
		String key = PuzzleUtils.getFileBaseName(picPath);
		StringBuffer sb = new StringBuffer();

		List<PuzzleSize> puzzleSizeList = new ArrayList<PuzzleSize>();
		Enumeration<Object> ens = CustomProperties.properties.keys();
		while (ens.hasMoreElements())
		{
			String puzzleKey = (String)ens.nextElement();
			if (puzzleKey.startsWith("bestscore.steps." + key))
			{
				int steps = Integer.parseInt(CustomProperties.properties.getProperty(puzzleKey, "-1"));
				long time = Long.parseLong(CustomProperties.properties.getProperty(puzzleKey.replaceAll("bestscore.steps", "bestscore.time"), "-1"));
				if (steps != -1 && time != -1)
				{
					try{
						puzzleSizeList.add(new PuzzleSize(Integer.parseInt(puzzleKey.split("[.]")[3]), Integer.parseInt(puzzleKey.split("[.]")[4]), steps, time));
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// no score for this piece num yet.
					continue;
				}
			}
		}

		Collections.sort(puzzleSizeList, new AreaComparator());

		if (!puzzleSizeList.isEmpty())
		{
			while (!puzzleSizeList.isEmpty())
			{
				PuzzleSize puzzleSize = puzzleSizeList.remove(0);
				sb.append("P: ").append(puzzleSize.rows).append(" x ").append(puzzleSize.cols);
				sb.append("    T: ").append(PuzzleUtils.formatTime(puzzleSize.time));
				sb.append("    M: ").append(puzzleSize.steps).append("\n");
			}
			sb.append("\n");

			if (displayMetrics.widthPixels <= 240)
			{
				sb.append("P: Pieces  T: Time  M: Moves");
			}
			else
			{
				sb.append("P: Pieces    T: Time    M: Moves");
			}
		}
		else
		{
			sb.append("NO SCORE");
		}

		return sb.toString();
	}

	/**
	 * Returns true at the first network of any type in the CONNECTED state; false if the manager
	 * or its list is null.
	 */
	public boolean isNetworkAvailable()
	{
		boolean result = false;
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    if (cm != null)
	    {
	    	NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
	          if (networkInfos != null)
	          {
	        	  for (int i=0; i<networkInfos.length; i++)
	        	  {
	        		  if(networkInfos[i].getState() == NetworkInfo.State.CONNECTED)
	        		  {
	        			  Log.i(TAG, networkInfos[i].getTypeName() + " is availabel");
	        			  result = true;
	        			  break;
	        		  }
	        	  }
	          }
	    }

	    return result;
	}

	/**
	 * Compares the size bits of screenLayout, so both large and xlarge layouts count as large.
	 */
	public boolean isLargeScreen()
	{
		boolean isLarge =(getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		return isLarge;
	}

	private PackageZipIndex zipIndex;
	/**
	 * The cached index is rebuilt when there is none, when the package code differs (ignoring
	 * case), or when the package file's modification time differs. A missing file reports 0 as its
	 * time.
	 */
	public ArrayList getZipEntries()
	{
		// cache the ZipEntry ArrayList, refresh it once the zip file is updated.
		boolean needToRefresh = zipIndex == null || !zipIndex.path.equalsIgnoreCase(MyApp.getPackageCode());
		if (!needToRefresh)
		{
			final File dataFile = getPuzzleFile(MyApp.getPackageCode());
			needToRefresh = (zipIndex.lastModified != dataFile.lastModified());
		}

		if (needToRefresh)
		{
			zipIndex = new PackageZipIndex(this, MyApp.getPackageCode());
		}

		return zipIndex.picEntries;
	}

	public ZipFile openPackageZip()
	{
		ZipFile result = this.openZipFile(MyApp.getPackageCode());
		return result;
	}

	private int runtimes;
	public int getRuntimes()
	{
		return runtimes;
	}

	/**
	 * Loaded in onCreate from "application.israted" and saved by markRated.
	 */
	private boolean rated;
	public boolean isRated()
	{
		return rated;
	}

	/**
	 * Saves at once so the flag survives a restart.
	 */
	public void markRated()
	{
		rated = true;
		AppProperties.properties.setProperty("application.israted", String.valueOf(rated));
		saveSettings();
	}

	/**
	 * Only the network provider is asked; returns null if it has no fix or the call throws, for
	 * example without location permission.
	 */
	public Location getLastLocation()
	{
		Location result = null;
		try
		{
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			result = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e)
		{
      // failed to get location
		}
		return result;
	}

	/**
	 * Writes to "<storage dir>/.<inner package code>", the same file loadSettings reads. Failures
	 * are only logged, so the caller cannot tell whether the save worked.
	 */
	public void saveSettings()
	{
		FileOutputStream fos = null;
		try
		{
			File dataFile = new File(getStorageDirPath() + "." + getString(R.string.inner_package_code));
			fos = new FileOutputStream(dataFile);
			AppProperties.properties.store(fos, "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes to custom/.custom, which loadSettings reads back; if the properties object is null
	 * nothing is written.
	 */
	public void saveCustomSettings()
	{
		FileOutputStream fos = null;
		try
		{
			if (CustomProperties.properties == null)
			{
				return;
			}

			File dataFile = new File(getStorageDirPath() + "custom/.custom");
			fos = new FileOutputStream(dataFile);
			CustomProperties.properties.store(fos, "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each set is loaded only while its in-memory properties are empty, so a later call never
	 * overwrites values already changed in memory.
	 */
	private void loadSettings()
	{
		if (AppProperties.properties.isEmpty())
		{
			// Any application.properties in the internal files directory is first copied over this
			// file, so its contents are the ones loaded below.
			File configFile = new File(getStorageDirPath() + "." + getString(R.string.inner_package_code));

			FileInputStream fis = null;

				// copy the old internal settings file to the data directory.
				File oldConfigFile = getFileStreamPath("application.properties");
				if (oldConfigFile.exists())
				{
					FileOutputStream fos = null;
					try
					{
						fis = new FileInputStream(oldConfigFile);
						fos = new FileOutputStream(configFile);
						byte[] buffer = new byte[1024];
						int len;
						while ((len = fis.read(buffer)) != -1)
						{
							fos.write(buffer, 0, len);
						}
						// The old settings file goes only once it is copied whole.
						oldConfigFile.delete();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if (fis != null)
						{
							try
							{
								fis.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}

						if (fos != null)
						{
							try
							{
								fos.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				}

			try
			{
				fis = new FileInputStream(configFile);
				AppProperties.properties.load(fis);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// An existing custom/custom.properties is renamed to custom/.custom; otherwise an empty
		// .custom file is created so the load below has a file to read.
		if (CustomProperties.properties.isEmpty())
		{
			FileInputStream fis = null;
			try
			{
				// the old custom data file is renamed to the hidden one.
				File oldConfigFile = new File(getStorageDirPath()+ "custom/custom.properties");
				File customDataFile = new File(getStorageDirPath()+ "custom/.custom");

				if (oldConfigFile.exists())
				{
					oldConfigFile.renameTo(customDataFile);
				}
				else if (!customDataFile.exists())
				{
					// mkdir creates only the last directory; the parent of custom must already
					// exist.
					customDataFile.getParentFile().mkdir();
					customDataFile.createNewFile();
				}
				fis = new FileInputStream(customDataFile);
				CustomProperties.properties.load(fis);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns the stored level plus one for the current package at the saved rows and cols, or 0
	 * when there is no record or any step fails. The database is closed in every case.
	 */
	public int getNextLevel()
	{
		int result = 0;
		SQLiteDatabase db = null;
		try
		{
			int pieceRows = Integer.parseInt(AppProperties.properties.getProperty("setting.rows"));
			int pieceCols = Integer.parseInt(AppProperties.properties.getProperty("setting.cols"));
			final ScoreDbHelper helper = new ScoreDbHelper(this, this.getInnerDataPath());
			db = helper.getReadableDatabase();
			ScoreRecord scoreRecord = ScoreDbHelper.queryScore(
					MyApp.getPackageCode(),
					pieceRows,
					pieceCols,
					db);

			if (scoreRecord != null)
			{
				result = scoreRecord.level + 1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				db.close();
			}
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// use 1/8 of the app's memory class for the bitmap cache.
		int memoryClass = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
		int cacheSize = 1024 * 1024 * memoryClass / 8;
		bitmapCache = new LruCache(cacheSize){
			@Override
			protected int sizeOf(Object key, Object value)
			{
				Bitmap bitmap = (Bitmap)value;
				return bitmap.getRowBytes()  * bitmap.getHeight();
			}

		};

		font = Typeface.createFromAsset(this.getAssets(), "fonts/ArialRoundedMTBold.ttf");
		this.displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

		// The data directory is prepared before loadSettings, which reads and writes files inside
		// it.
		if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState()))
		{
			// An existing directory with this name is renamed to DreamPuzzleData; if the rename
			// fails, nothing else creates the directory on this pass.
			File oldExternalData = new File(Environment.getExternalStorageDirectory().getPath() + "/org.hh.puzzle.dreampuzzle/");
			if (oldExternalData.exists() && oldExternalData.isDirectory())
			{
				oldExternalData.renameTo(new File(Environment.getExternalStorageDirectory().getPath() + "/DreamPuzzleData/"));
			}
			else
			{
				File newExternalData = new File(Environment.getExternalStorageDirectory().getPath() + "/DreamPuzzleData/");
				if (!newExternalData.exists()
						|| (newExternalData.exists() && !newExternalData.isDirectory()))
				{
					newExternalData.mkdir();
				}
			}

			// A .nomedia file tells Android's media scanner to skip the folder, so puzzle pictures
			// do not appear in the gallery.
			File nomediaFile = new File(Environment.getExternalStorageDirectory().getPath() + "/DreamPuzzleData/.nomedia");
			if (!nomediaFile.exists())
			{
				try
				{
					nomediaFile.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			File oldAppData = getFileStreamPath("dreampuzzle");
			if (oldAppData.exists() && oldAppData.isDirectory())
			{
				// The slashes are removed because getFileStreamPath accepts only a bare name; the
				// result is the same DreamPuzzleData directory that getStorageDirPath uses when
				// storage is not mounted.
				oldAppData.renameTo(getFileStreamPath("/DreamPuzzleData/".replace("/", "")));
			}
			else
			{
				getFileStreamPath("/DreamPuzzleData/".replace("/", "")).mkdir();
			}
		}

		loadSettings();

		int apkVersionCode = 0;
		try
		{
			apkVersionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// Empty properties after loadSettings means no saved settings file was found, so defaults
		// are written. Adult mode starts at 5 cols x 6 rows, or 4x5 under 320 pixels wide;
		// otherwise 4x5, or 3x4.
		if (AppProperties.properties.isEmpty())
		{
			if (isAdultMode())
			{
				if (displayMetrics.widthPixels < 320)
				{
					AppProperties.properties.setProperty("setting.cols", String.valueOf(4));
					AppProperties.properties.setProperty("setting.rows", String.valueOf(5));
				}
				else
				{
					AppProperties.properties.setProperty("setting.cols", String.valueOf(5));
					AppProperties.properties.setProperty("setting.rows", String.valueOf(6));
				}
			}
			else
			{
				if (displayMetrics.widthPixels < 320)
				{
					AppProperties.properties.setProperty("setting.cols", String.valueOf(3));
					AppProperties.properties.setProperty("setting.rows", String.valueOf(4));
				}
				else
				{
					AppProperties.properties.setProperty("setting.cols", String.valueOf(4));
					AppProperties.properties.setProperty("setting.rows", String.valueOf(5));
				}
			}

			AppProperties.properties.setProperty("setting.music", String.valueOf(true));
			AppProperties.properties.setProperty("setting.sound", String.valueOf(true));
			AppProperties.properties.setProperty("setting.fullscreen", String.valueOf(true));

			AppProperties.properties.setProperty("application.runtimes", String.valueOf(0));
			AppProperties.properties.setProperty("application.israted", String.valueOf(false));
			AppProperties.properties.setProperty("ad_unit_id", getString(R.string.ad_banner_id));

			AppProperties.properties.setProperty("apk.version.code", String.valueOf(apkVersionCode));
		}
		else
		{
			// migrate settings saved by versions before 47
			int oldVersionCode = Integer.parseInt(AppProperties.properties.getProperty("apk.version.code", String.valueOf(0)));
			if (oldVersionCode < 47)
			{
				String current = AppProperties.properties.getProperty("current.package.code");
				if (current != null)
				{
					AppProperties.properties.setProperty("lastplay.package.code", current);
					AppProperties.properties.remove("current.package.code");
				}

				if (AppProperties.properties.getProperty("ad_unit_id") == null)
				{
					AppProperties.properties.setProperty("ad_unit_id", getString(R.string.ad_banner_id));
				}
			}

			// Always overwritten with the running version, so the migration above runs at most
			// once per settings file.
			AppProperties.properties.setProperty("apk.version.code", String.valueOf(apkVersionCode));
		}

		// The launch counter is read, increased and saved on each process start; the first start
		// stores 1.
		runtimes = Integer.parseInt(AppProperties.properties.getProperty("application.runtimes", String.valueOf(0)));
		runtimes ++;
		AppProperties.properties.setProperty("application.runtimes", String.valueOf(runtimes));

		saveSettings();

		// Read after defaults are filled, so a new install sees false.
		rated = Boolean.parseBoolean(AppProperties.properties.getProperty("application.israted", String.valueOf(false)));

		startService(new Intent(this, MyAdsService.class));

		// Runs after the settings are saved; it uses the storage and custom paths prepared above.
		migrateDatabase();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Drops the cached HTTP client; the next getHttpClient call builds a new one.
		this.closeHttpClient();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		this.bitmapCache.evictAll();
		this.closeHttpClient();
	}

	public static boolean enabled = true;
	/**
	 * Large and xlarge screens get the IAB banner; others the standard banner.
	 */
	public AdSize getAdSize()
	{
		AdSize size = isLargeScreen()?AdSize.IAB_BANNER: AdSize.BANNER;
		return size;
	}

	/**
	 * 60dp on large screens, 50dp otherwise, rounded up; at density 1.5 that is 90 or 75 pixels.
	 * getAspectRatio subtracts this height.
	 */
	public int getAdHeight()
	{
		int height = isLargeScreen()? (int)Math.ceil(60 * displayMetrics.density) :(int)Math.ceil(50 * displayMetrics.density);
		return height;
	}

	// move the old database files into the data directory.
	private void migrateDatabase()
	{
		// mkdirs creates the custom directory and any missing parents, so later paths under custom
		// can be written.
		String path = this.getCustomDataPath();
		File file = new File(path);
		if (!file.getParentFile().exists() || !file.getParentFile().isDirectory())
		{
			file.getParentFile().mkdirs();
		}

		String fileName = isAdultMode()?"morepuzzlesadult.db":"morepuzzles.db";

		// A plain .db file in the storage directory is renamed to the hidden name from
		// getMorePuzzlesDataPath.
		File oldDbFile = new File(getStorageDirPath() + fileName);
		if (oldDbFile.exists())
		{
			File newDbFile = new File(getMorePuzzlesDataPath());
			oldDbFile.renameTo(newDbFile);
		}

		// app.db in the app's databases directory is copied to the inner data path, which
		// ScoreDbHelper then opens.
		File appDb = getDatabasePath("app.db");
		if (appDb.exists())
		{
			File innerData = new File(getInnerDataPath());
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try
			{
				inputStream= new FileInputStream(appDb);
				outputStream = new FileOutputStream(innerData);
				byte[] buffer = new byte[1024 * 4];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1)
				{
					outputStream.write(buffer, 0, len);
				}
				// The old database goes only once it is copied whole.
				appDb.delete();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	public String getCameraPath()
	{
		return getStorageDirPath() + "custom/" + "camera";
	}

	public String getPicsPath()
	{
		return getStorageDirPath() + "custom/" + "pics";
	}

	public String getThumbnailsPath()
	{
		return getStorageDirPath() + "custom/" + "thumbnails";
	}

	private List picPaths;
	/**
	 * Cached like the gallery map: rebuilt only while the list is null or empty. Files come from
	 * the pics folder through ChrFileFilter and are sorted by ChrNameComparator when there is more
	 * than one; a missing folder yields an empty list.
	 */
	public List getPicPaths()
	{
		if (picPaths == null || picPaths.isEmpty())
		{
			File picsFolderFile = new File(getPicsPath());
			if (picsFolderFile.isDirectory())
			{
				File[] files = picsFolderFile.listFiles(new ChrFileFilter());
				picPaths = new ArrayList(files.length);

				for (File pictureFile : files)
				{
					picPaths.add(pictureFile.getPath());
				}

				if (picPaths.size() > 1)
				{
					ChrNameComparator comparator = new ChrNameComparator();
					Collections.sort(picPaths, comparator);
				}
			}
			else
			{
				picPaths = new ArrayList();
			}
		}

		return picPaths;
	}
	/**
	 * Emptying the list makes the next getPicPaths call rescan the folder.
	 */
	public void clearPicPaths()
	{
		if (picPaths != null)
		{
			picPaths.clear();
		}
	}

	/**
	 * Grows the grid by one row or column and saves it, capped at 8 cols and 9 rows. On screens
	 * 480 pixels or wider a column is added only when rows exceed cols by 2 or more: cols 4 rows 5
	 * becomes rows 6, then cols 5. On narrower screens the smaller side grows: cols 4 rows 5
	 * becomes cols 5, then rows 6.
	 */
	public void increaseGridSize()
	{
		int pieceCols = Integer.parseInt(AppProperties.properties.getProperty("setting.cols"));
		int pieceRows = Integer.parseInt(AppProperties.properties.getProperty("setting.rows"));

		if (pieceCols >= 8 && pieceRows >= 9)
		{
			// already at the largest grid.
			pieceCols = 8;
			pieceRows = 9;
		}
		else
		{
			if (displayMetrics.widthPixels >= 480)
			{
				// increase crossly.
				if (pieceRows - pieceCols >= 2)
				{
					pieceCols++;
				}
				else
				{
					pieceRows++;
				}
			}
			else
			{
				if (pieceCols < pieceRows)
				{
					pieceCols++;
				}
				else
				{
					pieceRows++;
				}
			}

			if (pieceRows > 9)
			{
				pieceRows = 9;
			}

			if (pieceCols > 8)
			{
				pieceCols = 8;
			}
		}

		AppProperties.properties.setProperty("setting.cols", String.valueOf(pieceCols));
		AppProperties.properties.setProperty("setting.rows", String.valueOf(pieceRows));

		saveSettings();
	}

	/**
	 * Checked on every call, so paths switch between external and internal storage if the mount
	 * state changes while the app runs.
	 */
	public String getStorageDirPath()
	{
		String path = Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())?Environment.getExternalStorageDirectory().getPath():getFilesDir().getPath();

		return path + "/DreamPuzzleData/";
	}

	public String getInnerPackageCode()
	{
		return getString(R.string.inner_package_code);
	}

	/**
	 * Throws NumberFormatException if the resource string is not a whole number.
	 */
	public int getInnerPackageVersion()
	{
		return Integer.parseInt(getString(R.string.inner_package_version));
	}
}
