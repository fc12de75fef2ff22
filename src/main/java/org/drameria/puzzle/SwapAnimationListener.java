/*
 * Completes a one-piece move when its slide animation ends. It swaps the two views in the board
 * array and clears the border overlay on any piece now in its home cell. It then repositions both
 * views by margins, plays the sound, counts the step, and starts FinishedTask if the board is
 * solved. It keeps the moved view, the view in its target cell and both cells as they were when
 * the animation was built.
 */
package org.drameria.puzzle;

import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.aa.puzzle.cars.R;

/**
 * 调整拼图位置动画结束事件监听类
 * 
 */
final class SwapAnimationListener implements Animation.AnimationListener {
	final ActPieces pieces;
	ImageView pieceView;
	ImageView otherView;
	int row, col, otherRow, otherCol;

	SwapAnimationListener(ActPieces ap, ImageView pv, int r, int c, ImageView nv,
			int nr, int nc) {
		pieces = ap;
		pieceView = pv;
		otherView = nv;
		row = r;
		col = c;
		otherRow = nr;
		otherCol = nc;
	}

	@Override
	public final void onAnimationEnd(Animation a) {
		//调整拼图视图数组指定位置上的拼图小片视图
		pieces.pieceViews[row][col] = otherView;
		pieces.pieceViews[otherRow][otherCol] = pieceView;
		//已回到正确位置的小片清除空拼图边框位图
		if (PuzzleUtils.computeIndex(row, col, pieces.cols) == (Integer)pieces.pieceViews[row][col].getTag(R.id.piece_index)) {
			pieces.pieceViews[row][col].setImageBitmap(null);
		}
		if (PuzzleUtils.computeIndex(otherRow, otherCol, pieces.cols) == (Integer)pieces.pieceViews[otherRow][otherCol].getTag(R.id.piece_index)) {
			pieces.pieceViews[otherRow][otherCol].setImageBitmap(null);
		} 
		//重新定位两个小片的位置
		RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ilp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		ilp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		ilp.leftMargin = pieces.pieceWidth * otherCol;
		ilp.topMargin = pieces.pieceHeight * otherRow;
		pieceView.setLayoutParams(ilp);
		ilp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		ilp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		ilp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		ilp.leftMargin = pieces.pieceWidth * col;
		ilp.topMargin = pieces.pieceHeight * row;
		otherView.setLayoutParams(ilp);
		//重绘交换位置的两个拼图片
		pieceView.postInvalidate();
		otherView.postInvalidate();
		//播放音效
		pieces.playSound();
		//步数计数器+1
		pieces.stepsView.setText(
				pieces.stepsLabel + " " + ++pieces.steps);
		//两个位置交换后，检查完成条件是否成立
		pieces.finished = pieces.checkSolved();
		//如果完成游戏，则执行完成任务
		if (pieces.finished) {
			pieces.finishedTask = new FinishedTask(pieces);
			pieces.finishedTask.execute();
		}
	}

	@Override
	public final void onAnimationRepeat(Animation a) {
	}

	@Override
	public final void onAnimationStart(Animation a) {
	}
}
