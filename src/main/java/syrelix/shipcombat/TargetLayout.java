/*
 * Builds a 3x3 grid of dot images inside a RelativeLayout to show the cells a weapon strikes. The
 * cells are numbered 0 to 8 row by row, so cell 4 is the centre. weaponID picks one of ten fixed
 * patterns by its position in patterns. For the in-game target, the chosen offsets and the padding
 * each outer side needs are also written to static fields of ActivityGame.
 */
package syrelix.shipcombat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TargetLayout
{
    private int targetSize;
    private int centerSize;
    private Drawable centerDrawable;
    private Drawable targetDrawable;
    private ImageView cellView;
    private int baseX, baseY;
    private int startX, startY;
    private int cellX, cellY;

    /**
     * The order of the patterns list below follows these arrays, so weaponID 0 is the centre dot
     * alone and weaponID 9 is the full grid.
     */
    private int[] currentPattern, centerPattern = { 4 },
                  horizontalPair = { 3, 5 },
                  verticalPair = { 1, 7 },
                  diagonal = { 0, 4, 8 },
                  antiDiagonal = { 2, 4, 6 },
                  corners = { 0, 2, 6, 8 },
                  sides = { 1, 3, 5, 7 },
                  evenCells = { 0, 2, 4, 6, 8 },
                  plusPattern = { 1, 3, 4, 5, 7 },
                  fullGrid = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    public ArrayList<WeaponPattern> patterns = new ArrayList<>();


    /**
     * weaponID must be 0 to 9, or patterns.get throws. Clearing target first means each call
     * replaces the previously drawn pattern.
     */
    public TargetLayout(Context context, RelativeLayout target, int weaponID, boolean gameTarget)
    {
        target.removeAllViews();

        patterns.add( new WeaponPattern(centerPattern) );
        patterns.add( new WeaponPattern(horizontalPair) );
        patterns.add( new WeaponPattern(verticalPair) );
        patterns.add( new WeaponPattern(diagonal) );
        patterns.add( new WeaponPattern(antiDiagonal) );
        patterns.add( new WeaponPattern(corners) );
        patterns.add( new WeaponPattern(sides) );
        patterns.add( new WeaponPattern(evenCells) );
        patterns.add( new WeaponPattern(plusPattern) );
        patterns.add( new WeaponPattern(fullGrid) );

        if (gameTarget)
        {
            centerDrawable  = context.getResources().getDrawable(R.drawable.target_center);
        }
        else { centerDrawable = context.getResources().getDrawable(R.drawable.weapon_dot); }
        centerSize      = centerDrawable.getIntrinsicWidth();

        if (gameTarget)
        {
            targetDrawable  = context.getResources().getDrawable(R.drawable.target);
        }
        else { targetDrawable = context.getResources().getDrawable(R.drawable.weapon_target); }
        targetSize      = targetDrawable.getIntrinsicWidth();

        currentPattern = patterns.get(weaponID).cells;

        if (gameTarget) { ActivityGame.weaponOffsets = currentPattern; }

        // The centre dot is placed in the middle of the target image, and the grid starts one dot
        // plus 1 pixel above and to the left of it. With targetSize 60 and centerSize 10, baseX is
        // 25 and startX is 14, so the columns sit at 14, 25 and 36.
        baseX   = (targetSize - centerSize)/2;
        baseY   = baseX;
        startX  = baseX - centerSize - 1;
        startY  = baseY - centerSize - 1;

        if (gameTarget)
        {
            // Reset to 0 so that only the sides this pattern actually reaches get padding below.
            ActivityGame.targetPadTop = 0;
            ActivityGame.targetPadRight = 0;
            ActivityGame.targetPadBottom = 0;
            ActivityGame.targetPadLeft = 0;
        }

        for (int x = 0; x < currentPattern.length; x++)
        {
            cellView = new ImageView(context);
            cellView.setImageDrawable(centerDrawable);
            target.addView(cellView);

            // Cell 5 gives row 1 and column 2, which is the middle row, right column.
            int row = (int)Math.floor(currentPattern[x] / 3);
            int column = currentPattern[x] - row*3;
            cellX = startX + (centerSize+1)*column;
            cellY = startY + (centerSize+1)*row;
            cellView.setPadding(cellX, cellY, 0, 0);

            if (gameTarget)
            {
                // A dot in an outer row or column needs one dot plus its 1-pixel gap on that side.
                // For example, horizontalPair sets only the left and right padding.
                if (column == 0) { ActivityGame.targetPadLeft = centerSize + 1; }
                if (column == 2) { ActivityGame.targetPadRight = centerSize + 1; }
                if (row == 0) { ActivityGame.targetPadTop = centerSize + 1; }
                if (row == 2) { ActivityGame.targetPadBottom = centerSize + 1; }
            }
        }
    }


    /**
     * Stores the given array itself without copying it, so currentPattern and
     * ActivityGame.weaponOffsets share the arrays held in the fields above.
     */
    public class WeaponPattern
    {
        public int[] cells;

        private WeaponPattern(int[] cells)
        {
            this.cells = cells;
        }
    }
}
