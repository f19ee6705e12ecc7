/*
 * Draws one weapon's pattern as dots on a 3x3 grid inside a RelativeLayout, picking the pattern by
 * its position in a ten-entry list. The constructor clears the layout, loads game or preview
 * drawables, centres the grid on the target image and adds one padded ImageView per cell. With
 * gameTarget set, it also writes the pattern and the edge deltas to static ActivityGame fields.
 */
package syrelix.shipcombat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class Weapon {
	private ImageView img;
	
	private int[] currentWeapon;
	
	private int squareSize;
	private int targetSize;
	private int centerSquareX,centerSquareY;
	private int leftX;
	private int leftY;
	private int X;
	private int Y;
	
	private Drawable center_drawable;
	private Drawable target_drawable;
	
	/**
	 * Cell sets are numbered as in the diagram below. Their order of addition to weapons fixes
	 * each weapon ID, so weaponID must be 0 to 9.
	 */
	private int[] weapon0 = {4};
	private int[] weapon1_0 = {3,5};
	private int[] weapon1_1 = {1,7};
	private int[] weapon2_0 = {0,4,8};
	private int[] weapon2_1 = {2,4,6};
	private int[] weapon3_0 = {0,2,6,8};
	private int[] weapon3_1 = {1,3,5,7};
	private int[] weapon4_0 = {0,2,4,6,8};
	private int[] weapon4_1 = {1,3,4,5,7};
	private int[] weapon5 = {0,1,2,3,4,5,6,7,8};
	
	/*
	 *  0  1  2
	 *  3  4  5
	 *  6  7  8
	 */
	
	public ArrayList<weaponItem>weapons; 

	
    /**
    * Constructor
    */
	public Weapon(final Context weaponContext, RelativeLayout weaponTarget, int weaponID, boolean gameTarget) {
		weapons = new ArrayList<weaponItem>();

		// Clearing first lets a new Weapon replace earlier dots on the same layout instead of
		// stacking onto them.
		weaponTarget.removeAllViews();
		
		// add weapons
		weapons.add(new weaponItem(weapon0));
		weapons.add(new weaponItem(weapon1_0));
		weapons.add(new weaponItem(weapon1_1));
		weapons.add(new weaponItem(weapon2_0));
		weapons.add(new weaponItem(weapon2_1));
		weapons.add(new weaponItem(weapon3_0));
		weapons.add(new weaponItem(weapon3_1));
		weapons.add(new weaponItem(weapon4_0));
		weapons.add(new weaponItem(weapon4_1));
		weapons.add(new weaponItem(weapon5));
		
		
		// calculate drawable sizes
		if (gameTarget){
			center_drawable = weaponContext.getResources().getDrawable(R.drawable.target_center);
		} else {
			center_drawable = weaponContext.getResources().getDrawable(R.drawable.weapon_dot);			
		}
		squareSize = center_drawable.getIntrinsicWidth();
		if (gameTarget){
			target_drawable = weaponContext.getResources().getDrawable(R.drawable.target);
		} else {
			target_drawable = weaponContext.getResources().getDrawable(R.drawable.weapon_target);			
		}
		targetSize = target_drawable.getIntrinsicWidth();
		
        //weapon:
		currentWeapon = weapons.get(weaponID).weaponPositions;
		if (gameTarget) ActivityGame.weapon = currentWeapon;

		// Only intrinsic widths are read, so heights are taken as equal to them. With a 100 px
		// target and a 20 px dot, the centre cell sits at 40 and the grid's left edge at 40-20-1 =
		// 19, leaving 1 px gaps.
		centerSquareX = (targetSize-squareSize)/2;
		centerSquareY = centerSquareX;
		
		leftX = (centerSquareX - squareSize -1);
		leftY = (centerSquareY - squareSize -1);
		
		// The loop below only sets deltas, so they must start at zero, and an edge with no
		// occupied cell keeps 0. For example, pattern {1,7} gives top and bottom squareSize+1 and
		// left and right 0.
		if (gameTarget){
			// reset deltas
			ActivityGame.targetDeltaT = 0;
			ActivityGame.targetDeltaR = 0;
			ActivityGame.targetDeltaB = 0;
			ActivityGame.targetDeltaL = 0;
		}
		
		for ( int x=0;x<currentWeapon.length;x++){
			img = new ImageView(weaponContext);
			img.setImageDrawable(center_drawable);
			weaponTarget.addView(img);
			// Cell 5 gives row 1 and column 2, so with the numbers above X = 19+21*2 = 61 and Y =
			// 19+21 = 40.
			int row = (int) Math.floor((double)currentWeapon[x]/3);
			int column = currentWeapon[x]-(row*3);
			X = leftX+(squareSize+1)*column;
			Y = leftY+(squareSize+1)*row;
			img.setPadding(X, Y, 0, 0);
			
			if (gameTarget){
				// record edge deltas for occupied outer columns and rows
				if (column==0){
					ActivityGame.targetDeltaL = squareSize + 1;
				}
				if (column==2){
					ActivityGame.targetDeltaR = squareSize + 1;
				}
				if (row==0){
					ActivityGame.targetDeltaT = squareSize + 1;
				}
				if (row==2){
					ActivityGame.targetDeltaB = squareSize + 1;
				}
			}
		}
	}
	
	// weapon array
    public class weaponItem {
		public int[] weaponPositions;
			private weaponItem(int[] positions){
				super();
				weaponPositions = positions;
		}
	}    
    

}
