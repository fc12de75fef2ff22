/*
 * Builds a puzzle board off the main thread. It loads the picture and cuts it into rows×cols
 * bitmaps, stored in the shared bitmap cache under row-and-column keys. It creates one ImageView
 * per piece, then arranges them shuffled or in a saved order passed as execute arguments.
 * onPostExecute lays out the board and either resumes the timer or first shows the whole picture.
 * A picture that fails to load cancels the task and returns to the picture grid.
 */
package org.drameria.puzzle;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import org.aa.puzzle.cars.R;

/**
 * 异步拼图片制作任务
 * 
 * <p>1. 装载拼图位图并分割成拼图小片；</p>
 * <p>2. 生成拼图空心边界位图；</p>
 * <p>3. 生成拼图片视图数组，按给定顺序排列或打乱；</p>
 * <p>4. 任务完成后排列拼图片，进入拼图操作阶段。</p>
 * 
 */
final class PieceBuildTask extends AsyncTask<Integer, Void, Void> {
	final ActPieces pieces;

	PieceBuildTask(ActPieces ap) {
		pieces = ap;
	}

	@Override
	protected final void onPreExecute() {
		pieces.progressBar.setVisibility(View.VISIBLE);
	}

	@SuppressLint("NewApi")
	private ImageView[][] createPieceViews() {
		//创建拼图小片视图数组
		ImageView[][] pieceViews = new ImageView[pieces.rows][pieces.cols];
		ImageView pv;
		Bitmap pieceBm;
		for (int i = 0; i < pieces.rows; i++) {
			for (int j = 0; j < pieces.cols; j++) {
				pv = new ImageView(pieces);
				// Each view carries its home index in the piece_index tag. Comparing that tag with
				// the index of the cell the view sits in is how the other classes tell whether a
				// piece is in place.
				pv.setTag(R.id.piece_index, PuzzleUtils.computeIndex(i, j, pieces.cols));
				// The key is built the same way as in doInBackground, so each view finds the
				// bitmap cut for its own row and column.
				pieceBm = (Bitmap)pieces.app.bitmapCache.get(
						PuzzleUtils.TWO_DIGIT_FORMAT.format(i) + PuzzleUtils.TWO_DIGIT_FORMAT.format(j));
				if (pieceBm != null) {
					// setBackground exists only from API 16, so older devices use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < 16) {
						pv.setBackgroundDrawable(new BitmapDrawable(pieces.getResources(), pieceBm));
					} else {
						pv.setBackground(new BitmapDrawable(pieces.getResources(), pieceBm));
					}
				}
				//添加触摸移动拖拽事件监听处理
				pv.setOnTouchListener(pieces);
				pieceViews[i][j] = pv;
			}
		}
		return pieceViews;
	}

	@Override
	protected Void doInBackground(Integer... pieceIndices) {
		//装载拼图位图
		try {
			// loadPicture gets one retry after a first OutOfMemoryError or exception. A second
			// failure is only logged, which leaves picBitmap null for the check below.
			pieces.loadPicture();
		} catch (OutOfMemoryError e) {
			try {
				pieces.loadPicture();
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			try {
				pieces.loadPicture();
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// A picture that can't be loaded has no pieces to cut: back to the pictures.
		if (pieces.picBitmap == null) {
			cancel(false);
			return null;
		}
		// Integer division drops leftover pixels. A 1000x700 picture with 3 columns and 4 rows
		// gives 333x175 pieces, and the last pixel column is never used.
		pieces.pieceWidth = pieces.picBitmap.getWidth() / pieces.cols;
		pieces.pieceHeight = pieces.picBitmap.getHeight() / pieces.rows;
		Bitmap bitmap;
		for (int i = 0; i < pieces.rows; i++) {
			for (int j = 0; j < pieces.cols; j++) {
				bitmap = Bitmap.createBitmap(pieces.picBitmap, j * pieces.pieceWidth, i * pieces.pieceHeight, pieces.pieceWidth, pieces.pieceHeight);
				// Once the full picture is recycled below, the cache holds the only reference to
				// each piece bitmap, so createPieceViews must read them back from it.
				pieces.app.bitmapCache.put(
						PuzzleUtils.TWO_DIGIT_FORMAT.format(i) + PuzzleUtils.TWO_DIGIT_FORMAT.format(j),
						bitmap);
			}
		}
		//回收拼图图片位图
		if (pieces.picBitmap != null && !pieces.picBitmap.isRecycled()) {
			pieces.picBitmap.recycle();
		}
		//创建拼图小片的空心边界位图
		pieces.createBorderBitmap();
		//创建拼图小片视图数组
		ImageView[][] createdViews = createPieceViews();
		//没有给定顺序时打乱拼图片，否则按给定顺序排列
		if (pieceIndices == null || pieceIndices.length == 0) {
			pieces.pieceViews = ActPieces.shuffleViews(createdViews);
		} else {
			int index = 0, row, col;
			int[] row_col;
			pieces.pieceViews = new ImageView[pieces.rows][pieces.cols];
			for (int i = 0; i < pieces.pieceViews.length; i++) {
				for (int j = 0; j < pieces.pieceViews[i].length; j++) {
					row_col = PuzzleUtils.toRowCol(pieceIndices[index++], pieces.cols);
					row = row_col[0];
					col = row_col[1];
					pieces.pieceViews[i][j] = createdViews[row][col];
				}
			}
		}
		//不在正确位置的拼图片显示空心边界位图
		for (int i = 0; i < pieces.pieceViews.length; i++) {
			for (int j = 0; j < pieces.pieceViews[i].length; j++) {
				// Out-of-place pieces get the hollow border bitmap drawn over their background.
				// SwapAnimationListener clears it when a piece reaches its home cell.
				if (PuzzleUtils.computeIndex(i, j, pieces.cols) != (Integer)pieces.pieceViews[i][j].getTag(R.id.piece_index)) {
					pieces.pieceViews[i][j].setImageBitmap(pieces.borderBitmap);
				}
			}
		}
		return null;
	}

	@Override
	protected final void onCancelled() {
		// goBackToGrid cancels this task too, when the screen is already finishing.
		if (!pieces.isFinishing()) {
			pieces.goBackToGrid();
		}
	}

	@Override
	protected final void onPostExecute(Void nothing) {
		pieces.progressBar.setVisibility(View.GONE);
		//排列拼图片；尚未开始的拼图先显示完整图片
		pieces.layoutPieces();
		// A game with time or steps already counted resumes its timer at once. A fresh game shows
		// the assembled picture first and leaves the timer stopped here.
		if (pieces.elapsedTime > 0 || pieces.steps > 0) {
			pieces.setTimerRunning(true);
		} else {
			pieces.showAssembledPicture();
		}
		// picLoaded is set last, so the hint buttons stay inactive until the board is laid out.
		pieces.setPicLoaded();
	}
}
