/*
 * Spends one eye hint to show the assembled picture. It acts only while no piece is being dragged,
 * the picture is loaded, the puzzle is unfinished, hints remain and no swap animation is running.
 * The count drops only if showAssembledPicture reports success.
 */
package org.drameria.puzzle;

import android.view.View;

/**
 * 拼图过程提示点击事件处理类，显示完成美图
 * 
 */
final class HintClickListener implements View.OnClickListener {
	final ActPieces pieces;

	HintClickListener(ActPieces ap) {
		pieces = ap;
	}

	@Override
	public final void onClick(View v) {
		if (pieces.dragPieceIndex > 0 || !pieces.picLoaded || pieces.finished
				|| pieces.eyeTimes <= 0) {
			return;
		}
		if (pieces.swapAnimation != null && !pieces.swapAnimation.hasEnded()) {
			return;
		}
		if (pieces.showAssembledPicture()) {
			pieces.eyeTimes --;
			//更新提示次数显示
			pieces.eyeTimesView.setText(" x " + pieces.eyeTimes);
		}
	}
}
