/*
 * A RelativeLayout that, after each layout pass, copies child view offsets and its own measured
 * size into static fields of ActivityGame while the effect layer is unplaced. On every pass it
 * also shows the effect layer when the target is unsized and it is the opponent's turn.
 */
package syrelix.shipcombat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class GameLayout extends RelativeLayout {
	
	public GameLayout (Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override 
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	    
	    // measure the layout until the effect layer is placed
	    if (!ActivityGame.effectLayoutPlaced) {
			
			RelativeLayout RL = (RelativeLayout)findViewById(R.id.RL);
			// getLeft and getTop are relative to each view's parent, so these are parent-relative
			// offsets.
			ActivityGame.frameOffsetX = RL.getLeft();
			ActivityGame.frameOffsetY = RL.getTop();
			
			LinearLayout tableBorder = (LinearLayout) findViewById(R.id.tableBorder);
			ActivityGame.framePadX = tableBorder.getLeft();
			ActivityGame.frameExtraY = tableBorder.getTop();
			
			LinearLayout LL = (LinearLayout) findViewById(R.id.LL);
			ActivityGame.frameExtraX = LL.getLeft();
			
			// fill in grid dimensions
			ActivityGame.boardWidth = getMeasuredWidth();
			ActivityGame.boardHeight = getMeasuredHeight();
			
			ActivityGame.showEffectLayer(false);
	    }

	    // Runs on every layout pass, independent of the placement check above.
	    if (!ActivityGame.targetSized && ActivityGame.opponentTurn) ActivityGame.showEffectLayer(true);
	}
	
}
