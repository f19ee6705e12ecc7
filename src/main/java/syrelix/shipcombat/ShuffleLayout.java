package syrelix.shipcombat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

/**
 * Root layout of the shuffle screen that copies child positions and board bounds into
 * ActivityShuffle once.
 */
public class ShuffleLayout extends RelativeLayout {
	
	public ShuffleLayout (Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override 
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    //The call to super is where the real layout work is done.
	    super.onLayout(changed, left, top, right, bottom);
	    
	    if (!ActivityShuffle.shuffleReady) {
			
	    	// Set before the reads so later layout passes skip this block.
	    	ActivityShuffle.shuffleReady = true;
	    	
			LinearLayout LL1 = (LinearLayout) findViewById(R.id.LL1);
			ActivityShuffle.layout1Top = LL1.getTop();				
			LinearLayout LL2 = (LinearLayout) findViewById(R.id.LL2);
			ActivityShuffle.layout2Left = LL2.getLeft();
			ActivityShuffle.layout2Top = LL2.getTop();
			
			// board bounds
			TableLayout shuffleBoardTable = (TableLayout)findViewById(R.id.shuffleBoardTable);
			ActivityShuffle.boundL = shuffleBoardTable.getLeft() + ActivityShuffle.layout2Left;
			ActivityShuffle.boundT = shuffleBoardTable.getTop() + ActivityShuffle.layout1Top + ActivityShuffle.layout2Top;
			// Computed from boundL, so it must stay after that assignment; the same holds for
			// boundB and boundT.
			ActivityShuffle.boundR = ActivityShuffle.boundL + shuffleBoardTable.getWidth();
			ActivityShuffle.boundB = ActivityShuffle.boundT + shuffleBoardTable.getHeight() ;
	    }
	    
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    // store the measured size of the layout
	    ActivityShuffle.windowW = getMeasuredWidth();
		ActivityShuffle.windowH = getMeasuredHeight();
	}
}
