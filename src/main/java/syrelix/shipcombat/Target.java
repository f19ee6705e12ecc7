package syrelix.shipcombat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class Target extends RelativeLayout {

	LayoutParams layoutParams;
	
	private Context context;
	private boolean inflated;
	
	public Target(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override 
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    //The call to super is where the real layout work is done.
	    super.onLayout(changed, left, top, right, bottom);
	    
	    // reposition target
	    if (ActivityGame.targetSized) {
		    
		    // New params each pass keep the target at the ActivityGame size; the margins pin it at
		    // its current bounds relative to the board.
		    layoutParams = new RelativeLayout.LayoutParams(ActivityGame.targetWidth, ActivityGame.targetHeight);
		    
		    // Right and bottom margins are the distances from the view's edges to the board edges.
		    layoutParams.setMargins(left, top, ActivityGame.boardWidth - right, ActivityGame.boardHeight - bottom);
			
			setLayoutParams(layoutParams);
	    }
	}
	
	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();
	    
	    // The flag limits setup to one run per view, resetting the selected weapon before the first
	    // TargetLayout is built.
	    if (!inflated) {
	    	
	    	ActivityGame.selectedWeapon = 0;
			new TargetLayout(context, this, ActivityGame.selectedWeapon, true);
		    
		    inflated = true;
	    }
	}
}
