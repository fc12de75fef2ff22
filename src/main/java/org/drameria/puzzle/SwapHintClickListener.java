/*
 * Spends one move hint to put a single piece in place. It scans the board row by row for the first
 * piece away from its home cell and slides it there over three seconds. SwapAnimationListener then
 * swaps it with the piece it displaces. Clicks are ignored during a drag, before the picture
 * loads, after completion, with no hints left, or while a fade or swap animation runs.
 */
package org.drameria.puzzle;

import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import org.aa.puzzle.cars.R;

/**
 * 单步提示调整位置事件处理类
 * 
 */
final class SwapHintClickListener implements View.OnClickListener {
	final ActPieces pieces;
	
	SwapHintClickListener(ActPieces ap) {
		pieces = ap;
	}

	@Override
	public final void onClick(View view) {
		if (pieces.dragPieceIndex > 0 || !pieces.picLoaded || pieces.finished
				|| pieces.moveTimes <= 0) {
			return;
		}
		if (pieces.finished
				|| (pieces.fadeAnimation != null && !pieces.fadeAnimation.hasEnded())
				|| (pieces.swapAnimation != null && !pieces.swapAnimation.hasEnded())) {
			return;
		}
		//找到第一块不在正确位置的拼图片，将其移到正确位置
		for (int row = 0; row < pieces.pieceViews.length; row++) {
			for (int col = 0; col < pieces.pieceViews[row].length; col++) {
				if (PuzzleUtils.computeIndex(row, col, pieces.cols) != (Integer)pieces.pieceViews[row][col].getTag(R.id.piece_index)) {
					int piece1Index = (Integer)pieces.pieceViews[row][col].getTag(R.id.piece_index);
					int[] row_col = PuzzleUtils.toRowCol(piece1Index, pieces.cols);
					int row1 = row_col[0];
					int col1 = row_col[1];
					ImageView moveView = pieces.pieceViews[row][col];
					ImageView nextView = pieces.pieceViews[row1][col1];
					// The deltas carry the view from its cell to its home cell. Moving from column
					// 3 to column 1 with 100-pixel pieces gives -100*(3-1) = -200, a slide to the
					// left.
					float toXDelta = -pieces.pieceWidth * (col - col1);
					float fromXDelta = 0;
					float toYDelta = -pieces.pieceHeight * (row - row1);
					float fromYDelta = 0;
					pieces.swapAnimation = new TranslateAnimation(fromXDelta,
							toXDelta, fromYDelta, toYDelta);
					pieces.swapAnimation.setDuration(3000);
					//上移片移至最前面，避免遮挡
					moveView.bringToFront();
					moveView.startAnimation(pieces.swapAnimation);
					pieces.swapAnimation.setAnimationListener(new SwapAnimationListener(
							pieces, moveView,
							row, col, nextView, row1, col1));
					// The hint is charged as soon as the animation starts, not when it ends.
					pieces.moveTimes --;
					pieces.moveTimesView.setText(" x " + pieces.moveTimes);
					// Only the first misplaced piece is moved per click.
					return;
				}
			}
		}
	}
}
