/*
 * Prepares the built-in puzzle. onPreExecute swaps the menu for a progress layout. doInBackground
 * writes the thumbnail and puzzle package from assets to storage and records them in the database
 * inside one transaction. onPostExecute restores the menu and starts the update service. The file
 * copies and database work share one try block, so any failure rolls back the record changes and
 * skips the network check service, while files already written stay on disk.
 */
package org.drameria.puzzle;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.drameria.database.DatabaseHelper2;
import org.aa.puzzle.cars.R;
import org.drameria.puzzle.services.ApkUpdateService;
import org.drameria.puzzle.services.NetworkAvailableService;

/**
 * 异步数据库创建及安装数据任务
 *
 * <p>1. 将默认拼图缩略图及拼图包文件写入本地；</p>
 * <p>2. 向数据库插入或更新默认拼图信息；</p>
 * <p>3. 启动网络连接检查服务。</p>
 */
final class DataInstallTask extends AsyncTask<Void, Void, Void> {
	final ActMain activity;
	
	DataInstallTask(ActMain a) {
		activity = a;
	}
	
	@Override
	protected void onPreExecute() {
		//更改UI为进度条和提示，隐藏所有菜单按钮
		activity.progressLayout.setVisibility(View.VISIBLE);
		activity.continueButton.setVisibility(View.INVISIBLE);
		activity.playButton.setVisibility(View.INVISIBLE);
		activity.settingsButton.setVisibility(View.INVISIBLE);
		activity.apkUpdateButton.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected Void doInBackground(Void... nothing) {
		SQLiteDatabase writableDB = null;
		try {
			//创建SQLite数据库
			DatabaseHelper2 helper = new DatabaseHelper2(activity, activity.app.getMorePuzzlesDataPath());
			writableDB = helper.getWritableDatabase();
			//开启事务
			writableDB.beginTransaction();
			//查询默认拼图信息数据记录
			PuzzleInfo puzzleInfo = DatabaseHelper2.queryPuzzleInfo(activity.app.getInnerPackageCode(), writableDB);
			// Both local files are named after the inner package code in the storage directory,
			// with .cyp for the thumbnail and .puz for the puzzle package. Each is written only if
			// absent, so later launches reuse them.
			File thumbnailFile = new File(activity.app.getStorageDirPath() + activity.app.getInnerPackageCode() + ".cyp");
			File puzzleFile = new File(activity.app.getStorageDirPath() + activity.app.getInnerPackageCode() + ".puz");
			//安装缩略图文件
			if (!thumbnailFile.exists()) {
				//从assets读取缩略图小样，写入本地文件
				BufferedInputStream bis = new BufferedInputStream(
						activity.getAssets().open(activity.app.getInnerPackageCode() + ".cyp"));
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = false;
				bmOptions.inInputShareable = true;
				bmOptions.inPurgeable = true;
				// RGB_565 uses two bytes per pixel instead of four, which halves the memory of the
				// decoded thumbnail before it is scaled and recompressed.
				bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap thumbnailImage = BitmapFactory.decodeStream(
						bis, null, bmOptions);
				bis.close();
				//按比例缩小缩略图小样，使宽度不超过屏幕宽度的1/3
				if (thumbnailImage.getWidth() > activity.app.displayMetrics.widthPixels / 3) {
					int width = activity.app.displayMetrics.widthPixels / 3;
					int height = (int)((width * 1.0f / thumbnailImage.getWidth()) * thumbnailImage.getHeight());
					thumbnailImage = Bitmap.createScaledBitmap(thumbnailImage, width, height, true);
				}
				FileOutputStream fos = new FileOutputStream(thumbnailFile);
				// The stored thumbnail is always re-encoded as JPEG at quality 80, whatever the
				// format of its asset.
				thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				fos.close();
				if (thumbnailImage != null && !thumbnailImage.isRecycled()) {
					thumbnailImage.recycle();
				}
			}
			if (!puzzleFile.exists()) {
				//从assets拷贝拼图包文件到本地
				String zipImgSrc = activity.app.findBestPuzzleAsset();
				if (zipImgSrc != null) {
					InputStream is = activity.getAssets().open(zipImgSrc);
					PuzzleUtils.copyStreamToFile(is, puzzleFile);
					if (is != null) {
						is.close();
					}
				}
			}
			// A missing record is inserted as installed. A record marked notinstall is updated to
			// installed or oldversion, depending on whether its file version equals the built-in
			// one. Any other status is left untouched.
			if (puzzleInfo == null) {
				puzzleInfo = new PuzzleInfo();
				puzzleInfo.code = activity.app.getInnerPackageCode();
				puzzleInfo.name = activity.app.getResources().getString(R.string.app_name);
				puzzleInfo.version = activity.app.getInnerPackageVersion();
				puzzleInfo.iconStatus = "downloaded";
				puzzleInfo.fileSize = puzzleFile.length();
				puzzleInfo.fileVersion = activity.app.getInnerPackageVersion();
				puzzleInfo.installStatus = "installed";
				helper.insertPuzzleInfo(puzzleInfo, writableDB);
			} else if (puzzleInfo.installStatus.equalsIgnoreCase("notinstall")){
				//记录存在但未安装，更新记录
				puzzleInfo.fileSize = puzzleFile.length();
				if (puzzleInfo.fileVersion == activity.app.getInnerPackageVersion()) {
					puzzleInfo.installStatus = "installed";
				} else {
					puzzleInfo.installStatus = "oldversion";
				}
				helper.updatePuzzle(puzzleInfo, writableDB);
			}
			// afterPuzzleInstall runs inside the same transaction, so its changes commit or roll
			// back together with the record above.
			DatabaseHelper2.afterPuzzleInstall(writableDB);
			// Marking success before endTransaction is what commits the transaction;
			// endTransaction alone in the catch blocks rolls every change back.
			writableDB.setTransactionSuccessful();
			writableDB.endTransaction();
			writableDB.close();
			//数据库已关闭，出错时不再结束事务
			writableDB = null;
			//启动网络连接检测服务
			activity.startService(new Intent(activity, NetworkAvailableService.class));
		} catch (Exception e) {
			// The exception is swallowed here, so onPostExecute still runs and shows the menu even
			// when installation failed.
			e.printStackTrace();
			if (writableDB != null) {
				writableDB.endTransaction();
				writableDB.close();
			}
		} catch (Error e) {
			if (writableDB != null) {
				writableDB.endTransaction();
				writableDB.close();
			}
			throw e;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... progress) {
	}

	@Override
	protected void onPostExecute(Void result) {
		if (activity != null && !activity.isFinishing()) {
			//更改UI为按钮组
			activity.progressLayout.setVisibility(View.GONE);
			activity.continueButton.setVisibility(View.VISIBLE);
			activity.playButton.setVisibility(View.VISIBLE);
			activity.settingsButton.setVisibility(View.VISIBLE);
			//检测新版本，如果有，让版本更新按钮可见
			int newVersion = Integer.parseInt(AppProperties.properties.getProperty("apk.newversion.code", "0"));
			if (activity.versionCode < newVersion) {
				activity.apkUpdateButton.setVisibility(View.VISIBLE);
			} else {
				activity.apkUpdateButton.setVisibility(View.INVISIBLE);
			}
			activity.startService(new Intent(activity, ApkUpdateService.class));
			if ("gamehost.example".startsWith("192")) {
				Toast.makeText(activity, "DOMAIN_NAME=gamehost.example", Toast.LENGTH_LONG).show();
			}
		}
	}
}
