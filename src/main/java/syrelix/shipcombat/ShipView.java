/*
 * Draggable Android view that shows one ship as a row or column of equal cell images inside a
 * RelativeLayout. It is placed by margins computed from ActivityShuffle's window size. dragTo
 * moves it within the board bounds that ActivityShuffle holds. tryPlace then snaps it to the board
 * square under its first cell and, if every cell is free, adds a Ship to ActivityShuffle.userBoard
 * and blocks the ship's surroundings. startX and startY follow the view's top-left corner across
 * these calls.
 */
package syrelix.shipcombat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ShipView extends LinearLayout
{
    protected int squareSize;
    private int width;
    private int height;
    private int shipSize;
    private ImageView cellImage;
    /**
     * Index 0 to 99 of the board square under the first cell, or -1 when no square contains it.
     */
    private int selectedCell;

    protected boolean horizontal;
    protected int startX;
    protected int startY;

    RelativeLayout.LayoutParams layoutParams;


    /**
     * The caller supplies the pixel width and height; the ship supplies only its cell count.
     */
    public ShipView(Context context, Ship ship, boolean horizontal, int squareSize, int startX, int startY, int width, int height)
    {
        super(context);
        this.horizontal = horizontal;
        this.squareSize = squareSize;
        this.shipSize   = ship.size;
        this.width = width; this.height = height;
        this.startX = startX; this.startY = startY;

        if (this.horizontal)
        {
            setOrientation(HORIZONTAL);
        }
            else
            {
                setOrientation(VERTICAL);
            }

        for (int x = 0; x < ship.size; x++)
        {
            cellImage = new ImageView(context);
            cellImage.setImageResource(R.drawable.stop);
            ShipView.this.addView(cellImage);

            // Every cell after the first gets a 1-pixel gap, on its left when horizontal and on
            // its top when vertical.
            if (x > 0)
            {
                if (this.horizontal)
                {
                    cellImage.setPadding(1, 0, 0, 0);
                }
                    else { cellImage.setPadding(0, 1, 0, 0); }
            }
        }

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The right and bottom margins are the window size minus the far edges, so the view sits
        // at (startX, startY) inside the window.
        layoutParams.setMargins(this.startX,
                this.startY,
                ActivityShuffle.windowW - this.startX - this.width,
                ActivityShuffle.windowH - this.startY - this.height);

        ShipView.this.setLayoutParams(layoutParams);
    }


    /**
     * After each layout pass, the params are re-pinned to the bounds just laid out. Without this,
     * later passes would fall back to the constructor's margins and undo the moves made by dragTo
     * and tryPlace.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, ActivityShuffle.windowW - right, ActivityShuffle.windowH - bottom);
        ShipView.this.setLayoutParams(layoutParams);
    }


    /**
     * Subtracts the grab offset from the raw touch point, then clamps the result so the whole view
     * stays between boundL and boundR and between boundT and boundB. For example, with boundR 900
     * and width 300, a newX of 700 becomes 600.
     */
    protected void dragTo(int rawX, int rawY, int difX, int difY)
    {
        int newX = rawX - difX;
        int newY = rawY - difY;

        if ( newX < ActivityShuffle.boundL ) { newX = ActivityShuffle.boundL; }
        if ( width + newX > ActivityShuffle.boundR ) { newX = ActivityShuffle.boundR - width; }
        if ( newY < ActivityShuffle.boundT ) { newY = ActivityShuffle.boundT; }
        if ( height + newY > ActivityShuffle.boundB ) { newY = ActivityShuffle.boundB - height; }

        startX = newX;
        startY = newY;

        this.layout(newX,
                    newY,
                    width + newX,
                    height + newY
                    );
    }


    protected boolean tryPlace(RelativeLayout shuffleLayout)
    {
        boolean shipCannotBeCreated = false;

        ArrayList<Integer> shipPositions = new ArrayList<Integer>();

        int delta;
        // The test point is the centre of the first cell, measured from the board's top-left
        // corner (boundL, boundT).
        int X = this.getLeft() + squareSize/2 - ActivityShuffle.boundL;
        int Y = this.getTop()  + squareSize/2 - ActivityShuffle.boundT;

        int foundX = 0, foundY = 0;

        // If no square contains the point, selectedCell stays -1 and the ship cannot be created.
        selectedCell = -1;
        // Board squares must have view ids 0 to 99 in shuffleLayout. When squares overlap the
        // point, the last match wins.
        for (int i = 0; i < 100; i++)
        {
            ImageView square = (ImageView)shuffleLayout.findViewById(i);

            // Square bounds are shifted by the parent's horizontal position and the grandparent's
            // vertical position, giving the board-relative frame that X and Y use.
            int left   = ((View)square.getParent()).getLeft() + square.getLeft();
            int right  = ((View)square.getParent()).getRight() + square.getRight();
            int top    = ((View)((View)square.getParent()).getParent()).getTop() + square.getTop();
            int bottom = ((View)((View)square.getParent()).getParent()).getBottom() + square.getBottom();


            if ( X >= left && X <= right && Y >= top && Y <= bottom )
            {
                selectedCell = i;
                // Adding boundL and boundT converts the square's corner back into layout
                // coordinates for the snap.
                foundX = left + ActivityShuffle.boundL;
                foundY = top + ActivityShuffle.boundT;
            }
        }

        // Next-cell step: 1 moves one column to the right, and 10 moves one row down.
        if (horizontal) { delta = 1; }
            else { delta = 10; }

        for (int x = 0; x < shipSize; x++)
        {
            // For example, selectedCell 37 in a vertical ship of size 3 gives cells 37, 47 and 57.
            int pos = selectedCell + x*delta;

            // Cells past 99, and a horizontal ship's cells past column 9, fail here.
            if (pos >= 0 && pos < 100 && (!horizontal || pos / 10 == selectedCell / 10))
            {
                // A single blocked cell rejects the whole placement; shipPositions is then
                // discarded.
                if ( ActivityShuffle.userBoard.blockedCells.indexOf(pos) != -1 )
                {
                    shipCannotBeCreated = true;
                }
                else
                {
                    shipPositions.add(pos);
                }
            }
            else { shipCannotBeCreated = true; }
        }

        boolean placed;
        // On rejection the view is not moved and the board stays unchanged.
        if (shipCannotBeCreated)
        {
            placed = false;
        }
        else //can be placed
        {
            startX = foundX;
            startY = foundY;

            // The ship is added before markSurroundings runs, because that method finds the ship
            // by its first cell.
            ActivityShuffle.userBoard.ships.add( new Ship(shipPositions, ActivityShuffle.userBoard.shipCells) );
            ActivityShuffle.userBoard.markSurroundings(shipPositions, ActivityShuffle.userBoard.blockedCells);

            this.layout(startX, startY, width + startX, height + startY);

            placed = true;
        }

        return placed;
    }
}
