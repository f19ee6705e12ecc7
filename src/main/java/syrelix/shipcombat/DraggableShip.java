/*
 * A ship the player drags over the placement grid and drops onto a cell, drawn as one image per
 * cell in a row or column. moveShip follows the finger, clamped to board bounds held statically in
 * ActivityShuffle. snapToSquare finds the grid square under the ship's first cell and checks each
 * covered cell against the player's invalid positions. On success it adds a Ship to
 * ActivityShuffle.playerShips and lays the view out on that square.
 */
package syrelix.shipcombat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class DraggableShip extends LinearLayout {
	
	
	/**
	 * Current top-left in pixels, updated by moveShip and by a successful snap.
	 */
	protected int startX;
	protected int startY;
	/**
	 * Pixel size of the whole ship view, used for clamping and layout params.
	 */
	private int W, H;
	RelativeLayout.LayoutParams lp;
	private int shipLength;
	private ImageView img;
	/**
	 * Grid index 0..99 of the square under the first cell, or -1 when none matched.
	 */
	private int foundSquareID;
	
	protected int squareSize;
	protected boolean directionHorizontal;
	
	public DraggableShip(final Context context, final Ship ship, final boolean pdirectionHorizontal, final int psquareSize, final int pstartX, final int pstartY, final int width, final int height) {
		super(context);
		
		directionHorizontal = pdirectionHorizontal;
		squareSize = psquareSize;
		shipLength = ship.shipLength;
		W = width;
		H = height;
		startX = pstartX;
		startY = pstartY;
		
        if (directionHorizontal) {
        	setOrientation(LinearLayout.HORIZONTAL);
        } else {
        	setOrientation(LinearLayout.VERTICAL);
        }
        for (int x=0;x<ship.shipLength;x++) {
    		img = new ImageView(context);
    		img.setImageResource(R.drawable.stop);
    		addView(img);
    		if (x > 0) { // lets hide grey line from left:
            	if (directionHorizontal) {
            		img.setPadding(1, 0, 0, 0);
            	} else {
            		img.setPadding(0, 1, 0, 0);
            	}        		
        	}
        }
        
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Right and bottom margins are the window size minus the far edge, e.g. windowW 480,
        // startX 100, W 120 gives a right margin of 260.
        lp.setMargins(startX, startY, ActivityShuffle.windowW - startX - W, ActivityShuffle.windowH - startY - H);
        setLayoutParams(lp);

	}
	
	@Override protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	    // After each layout pass the params are rebuilt as exactly W×H with margins from the
	    // laid-out edges, so the view keeps the place layout() gave it.
	    lp = new RelativeLayout.LayoutParams(W, H);
        lp.setMargins(left, top, ActivityShuffle.windowW-right, ActivityShuffle.windowH-bottom);
        setLayoutParams(lp);
	}
	
	// Move ship group with user finger dragging:
	protected void moveShip(final int rawX, final int rawY, final int difX, final int difY) {
		// difX/difY are the touch offset inside the ship, keeping the grabbed point under the
		// finger; with boundR 460 and W 120, newX 400 clamps to 340.
		int newX = rawX - difX;
		int newY = rawY - difY;			
		if (newX < ActivityShuffle.boundL) { newX = ActivityShuffle.boundL; }			
		if (newX+W > ActivityShuffle.boundR) { newX = ActivityShuffle.boundR - W; }
		if (newY < ActivityShuffle.boundT) { newY = ActivityShuffle.boundT; }
		if (newY+H > ActivityShuffle.boundB) { newY = ActivityShuffle.boundB - H; }
		startX = newX;
		startY = newY;
		layout(newX, newY, W + newX, H + newY);
	}
	
	protected boolean snapToSquare(final RelativeLayout shuffleLayout) {
		boolean shipCannotBeCreated = false;
		final ArrayList<Integer> shipPositions = new ArrayList<Integer>();
		// Centre of the first cell relative to the board's top-left, e.g. left 150, squareSize 40,
		// boundL 10 gives X 160.
		final int X = getLeft() + (squareSize / 2) - ActivityShuffle.boundL;
		final int Y = getTop() + (squareSize / 2) - ActivityShuffle.boundT;
		int foundX = 0, foundY = 0;
		ImageView square;
		// Grid squares are looked up by view id 0..99, so those ids must be assigned to the
		// squares in cell order. If none contains the point, foundSquareID stays -1 and the ship
		// cannot be created.
		foundSquareID = -1;
		for (int i=0;i<100;i++) { // rect check:
			square = (ImageView)shuffleLayout.findViewById(i);
			final int left = ((View)square.getParent()).getLeft() + square.getLeft(); // X position
			final int right = ((View)square.getParent()).getRight() + square.getRight();
			final int top = ((View)((View)square.getParent()).getParent()).getTop() + square.getTop();
			final int bottom = ((View)((View)square.getParent()).getParent()).getBottom() + square.getBottom();
			// The loop does not stop at a match, so the highest matching id wins.
			if (X >= left && X <= right && Y >= top && Y <= bottom) {					
				foundSquareID = i;
				foundX = left + ActivityShuffle.boundL;
				foundY = top + ActivityShuffle.boundT;
			}				
		}
		// Ship positions array check:
		int delta;
		// Horizontal at 37 with length 4 covers 37..40; 40/10 is 4, not 3, so it is rejected.
		// Vertical at 75 reaches 105 and is rejected.
		if (directionHorizontal) {
			delta = 1;
		} else {
			delta = 10;
		}
		// Horizontal ships step one column and vertical ones one row. A horizontal ship running
		// past column 9 into the next row cannot be created.
		for (int x=0;x<shipLength;x++) {
			final int pos = foundSquareID + (x * delta);
			if (pos < 0 || pos >= 100 || (directionHorizontal && pos / 10 != foundSquareID / 10)) {
				shipCannotBeCreated = true;
			} else {								
				// Invalid positions hold every placed ship's cells and their neighbours, so ships
				// can neither overlap nor touch.
				if (ActivityShuffle.playerShips.allShipsInvalidPositions.indexOf(pos) != -1) {
					shipCannotBeCreated = true;
				} else {
					shipPositions.add(pos);
				}
			}
		}
		// Ship creation:
		if (shipCannotBeCreated) {
			// Returns without changing the board or moving the view.
			return false;
		} else {
			startX = foundX;
			startY = foundY;
			// The Ship must be in SHIPS_LIST first, because addInvalidPositions finds its index by
			// the first position and would fail with -1 otherwise.
			ActivityShuffle.playerShips.SHIPS_LIST.add(new Ship(shipPositions, ActivityShuffle.playerShips.allShipsPositions));
			ActivityShuffle.playerShips.addInvalidPositions(shipPositions, ActivityShuffle.playerShips.allShipsInvalidPositions);
			layout(startX, startY, W + startX, H + startY);
			return true;	
		}
	}

}
