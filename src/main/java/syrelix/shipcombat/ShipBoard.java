/*
 * Holds one player's fleet and that player's shot history on a 10x10 board. Ships are either
 * placed at random for a ruleset or loaded from JSON. After each placement, markSurroundings adds
 * the ship's cells and their neighbours to blockedCells, which the random Ship constructor and
 * ShipView.tryPlace read so that later ships cannot touch it. fire records shots and hits, sinks
 * ships and adds a sunk ship's surroundings to markedCells. removeShip undoes a placement but
 * keeps blocked any cells that still border another ship.
 */
package syrelix.shipcombat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipBoard
{
    /**
     * Cells of every ship, one entry per ship cell, appended by the Ship constructors.
     */
    protected ArrayList<Integer> shipCells    = new ArrayList<Integer>();
    /**
     * Ship cells plus all their neighbours; random placement and dragged placement refuse any cell
     * listed here.
     */
    protected ArrayList<Integer> blockedCells = new ArrayList<Integer>();
    /**
     * Every fired cell plus the surroundings of each sunk ship.
     */
    protected ArrayList<Integer> markedCells  = new ArrayList<Integer>();
    protected ArrayList<Integer> shotCells    = new ArrayList<Integer>();
    protected ArrayList<ArrayList<Integer>> shotGroups = new ArrayList<ArrayList<Integer>>();
    /**
     * One entry per shot that hit a ship, used with shotCells by getAccuracy.
     */
    protected ArrayList<Integer> hitCells     = new ArrayList<Integer>();
    protected ArrayList<Ship>  ships          = new ArrayList<Ship>();
    protected ArrayList<Integer> lastVolleyCells = new ArrayList<Integer>();
    /**
     * The cell of the latest hit on a ship that is still afloat, or -1 when there is none or that
     * ship has just sunk.
     */
    protected int lastHitCell = -1;


    /**
     * A rules value of 1 gives ten ships (4, 3, 3, 2, 2, 2, 1, 1, 1, 1). Any other value gives the
     * classic five (5, 4, 3, 3, 2).
     */
    public ShipBoard(int rules)
    {
        int shipSizes[] = { 5, 4, 3, 3, 2 };
        if (rules == 1) { shipSizes = new int[] { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 }; }

        for (int i = 0; i < shipSizes.length; i++)
        {
            ships.add( new Ship(shipSizes[i], shipCells, blockedCells) );
            // This must follow the add, because markSurroundings finds the ship through
            // findShipIndex on its first cell.
            markSurroundings(ships.get(i).positions, blockedCells);
        }
    }


    /**
     * Each array element is an object keyed "0", "1" and so on, whose values are cell numbers
     * stored as strings. On a JSONException the stack trace is printed and the ships read so far
     * are kept.
     */
    public ShipBoard(JSONArray jsonArrayShips)
    {
        try {
            for (int i = 0; i < jsonArrayShips.length(); i++) {
                JSONObject joShip = (JSONObject) jsonArrayShips.get(i);
                ArrayList<Integer> shipPositions = new ArrayList<Integer>();

                for (int j = 0; j < joShip.length(); j++) {
                    // For example, {"0":"23","1":"24"} yields cells 23 and 24, which differ by 1,
                    // so the new Ship is horizontal.
                    int pos = Integer.parseInt(joShip.getString(String.valueOf(j)));
                    shipPositions.add(pos);
                }

                ships.add(new Ship(shipPositions, shipCells));
                markSurroundings(shipPositions, blockedCells);
            }
        }
        catch (JSONException e) { e.printStackTrace(); }
    }


    /**
     * Returns true only if the ship that covers targetPos is marked sunk. An empty cell gives
     * false.
     */
    public boolean isShipSunkAt(int targetPos)
    {
        boolean shipSunk = false;

        for (int i = 0; i < ships.size(); i++)
        {
            if ( ships.get(i).positions.indexOf(targetPos) != -1 && ships.get(i).sunk ) { shipSunk = true; }
        }

        return shipSunk;
    }


    /**
     * An empty fleet counts as all sunk.
     */
    public boolean allShipsSunk()
    {
        boolean allDestroyed = true;

        for (int i = 0; i < ships.size(); i++)
        {
            if ( !ships.get(i).sunk ) { allDestroyed = false; }
        }

        return allDestroyed;
    }


    /**
     * Rules 0 requires 5 ships and rules 1 requires 10; any other rules value skips the count
     * check. Each ship must then keep all its cells in one row if it is horizontal, or in one
     * column if not.
     */
    public boolean isValidLayout(int rules)
    {
        boolean valid = true;

        if ( rules == 0  &&  ships.size() != 5 ) { valid = false; } //classic rules invalid
            else if ( rules == 1  &&  ships.size() != 10 ) { valid = false; } //extra rules invalid
            else //check ship layout
            {
                for (int i = 0; i < ships.size(); i++)
                {
                    Ship ship = ships.get(i);
                    int firstPos  = ship.positions.get(0);

                    if ( ship.horizontal ) //horizontal ship
                    {
                        // pos/10 is integer division, so cell 47 is in row 4.
                        int firstRow = (int)Math.floor(firstPos/10);
                        for (int j = 1; j < ship.positions.size(); j++)
                        {
                            int pos = ship.positions.get(j);
                            int row = (int)Math.floor(pos/10);
                            if ( row != firstRow ) { valid = false; break; }
                        }

                    }
                    else //vertical ship
                    {
                        // Column is the cell minus its row times 10: for cell 47 that is 47 - 40 =
                        // 7.
                        int firstColumn = firstPos - ((int)Math.floor(firstPos/10))*10;

                        for (int j = 1; j < ship.positions.size(); j++)
                        {
                            int pos = ship.positions.get(j);
                            int column = pos - ((int)Math.floor(pos/10))*10;
                            if ( column != firstColumn ) { valid = false; break; }
                        }

                    }
                }
            }

        return valid;
    }


    /**
     * Adds each ship cell and its in-board neighbours to arrayPositions, skipping duplicates. The
     * same cells also go into the owning ship's adjacentPositions. The owner is found by the first
     * cell, so the ship must already be in ships.
     */
    public void markSurroundings(ArrayList<Integer> shipPositions, ArrayList<Integer> arrayPositions)
    {
        int posArray[] = { -11, -10, -9, -1, 1, 9, 10, 11 };
        int leftPosArray[]  = { -10, -9, 1, 10, 11 };
        int rightPosArray[] = { -11, -10, -1, 9, 10 };

        int shipIndex = findShipIndex(shipPositions.get(0));

        for (int i = 0; i < shipPositions.size(); i++)
        {
            int pos = shipPositions.get(i);
            if (arrayPositions.indexOf(pos) == -1) //given list - blocked or marked cells
            {
                arrayPositions.add(pos);
            }
            if ( ships.get(shipIndex).adjacentPositions.indexOf(pos) == -1 ) //only near ship positions
            {
                ships.get(shipIndex).adjacentPositions.add(pos);
            }

            int row     = (int)Math.floor(pos/10);
            int column  = pos - row*10;

            // At column 0, the offsets -11, -1 and 9 would wrap into column 9 of a nearby row, so
            // the five-offset set is used. Column 9 likewise drops -9, 1 and 11.
            if (column == 0) { posArray = leftPosArray; }
                else if (column == 9) { posArray = rightPosArray; }

            for (int p = 0; p < posArray.length; p++)
            {
                int invalidPos = pos + posArray[p];

                // This drops offsets above row 0 or below row 9: from cell 3, the offset -10 gives
                // -7, which is skipped.
                if (invalidPos >= 0 && invalidPos < 100)
                {
                    if (arrayPositions.indexOf(invalidPos) == -1)
                    {
                        arrayPositions.add(invalidPos);
                    }

                    if ( ships.get(shipIndex).adjacentPositions.indexOf(invalidPos) == -1 )
                    {
                        ships.get(shipIndex).adjacentPositions.add(invalidPos);
                    }
                }
            }
        }
    }


    /**
     * Every call appends targetPos to shotCells and markedCells. On a hit it also records the cell
     * in the ship's hitPositions and in hitCells, and vibrates for 40 ms when both flags are true.
     * It returns whether a ship was hit.
     */
    public boolean fire(int targetPos, boolean vibrate, boolean vibrationEnabled)
    {
        boolean damage = false;

        shotCells.add(targetPos);
        markedCells.add(targetPos);

        if ( shipCells.indexOf(targetPos) != -1 ) //all ships positions
        {
            for (int i = 0; i < ships.size(); i++)
            {
                if ( ships.get(i).positions.indexOf(targetPos) != -1 )
                {
                    damage = true;
                    ships.get(i).hitPositions.add(targetPos);
                    hitCells.add(targetPos);

                    if (vibrate && vibrationEnabled) { GameActivity.vibrator.vibrate(40); } //vibration

                    // The ship sinks when its recorded hits reach its size; a size-3 ship sinks on
                    // its third hit. Its surroundings then go into markedCells and lastHitCell
                    // returns to -1.
                    if ( ships.get(i).hitPositions.size() == ships.get(i).size ) // destroyed
                    {
                        ships.get(i).sunk = true;
                        markSurroundings(ships.get(i).positions, markedCells); //mark surroundings
                        lastHitCell = -1;
                    }
                        else // not sunk
                        {
                            lastHitCell = targetPos;
                        }
                }
            }
        }

        return damage;
    }


    /**
     * Returns the index of the first ship covering pos, or -1 if no ship does.
     */
    public int findShipIndex(int pos)
    {
        int i;
        for (i = 0; i < ships.size(); i++)
        {
            if ( ships.get(i).positions.indexOf(pos) != -1 ) { return i; }
        }
        i = -1;

        return i;
    }


    /**
     * Removes the ship's cells from blockedCells. Each neighbour cell is also removed unless
     * another ship's adjacentPositions holds it. Then one entry per cell is taken out of
     * shipCells, and the ship is dropped from ships, which shifts the indexes of later ships down
     * by one.
     */
    public void removeShip(int shipIndex)
    {
        ArrayList<Integer> positions = ships.get(shipIndex).positions;
        int posArray[] = { -11, -10, -9, -1, 1, 9, 10, 11 };
        int leftPosArray[]  = { -10, -9, 1, 10, 11 };
        int rightPosArray[] = { -11, -10, -1, 9, 10 };

        for (int i = 0; i < positions.size(); i++)
        {
            int pos = positions.get(i);
            int posIndex = blockedCells.indexOf(pos);
            if (posIndex != -1) { blockedCells.remove(posIndex); } //remove ship positions

            int row     = (int)Math.floor(pos/10);
            int column  = pos - row*10;

            if (column == 0) { posArray = leftPosArray; }
            else if (column == 9) { posArray = rightPosArray; }

            for (int p = 0; p < posArray.length; p++) //remove adjacent positions if not in other place
            {
                int invalidPos = pos + posArray[p];

                if (invalidPos >= 0 && invalidPos < 100)
                {
                    // Another ship's adjacentPositions holds its own cells and neighbours, so a
                    // cell shared by two ships' zones stays blocked for the remaining ship.
                    if ( blockedCells.indexOf(invalidPos) != -1 && !isAdjacentToOtherShip(shipIndex, invalidPos) )
                    {
                        int invalidPosIndex = blockedCells.indexOf(invalidPos);
                        blockedCells.remove(invalidPosIndex);
                    }
                }
            }

            int allShipsPositionsIndex = shipCells.indexOf(pos);
            // Each removed cell is expected to be in shipCells; an index of -1 would make remove
            // throw.
            shipCells.remove(allShipsPositionsIndex);
        }
        ships.remove(shipIndex);
    }


    /**
     * Checks every ship except shipIndex, so the ship being removed does not keep its own zone
     * blocked.
     */
    private boolean isAdjacentToOtherShip(int shipIndex, int invalidPos)
    {
        for (int i = 0; i < ships.size(); i++)
        {
            if ( !( i == shipIndex ) )
            {
                if ( ships.get(i).adjacentPositions.indexOf(invalidPos) != -1 ) { return true; }
            }
        }

        return false;
    }


    /**
     * The result is hits over shots as a rounded percentage: 3 hits in 8 shots gives 0.375, then
     * 37.5, which rounds to 38. With no shots, 0/0 in float is NaN and Math.round returns 0.
     */
    public int getAccuracy()
    {
        int totalCount = shotCells.size();
        int accurateCount = hitCells.size();
        float accuracy = (float)accurateCount / totalCount;
        int accuracyPercent = Math.round(100 * accuracy);

        return accuracyPercent;
    }


    public int getSunkCount()
    {
        int count = 0;

        for (int i = 0; i < ships.size(); i++)
        {
            if ( ships.get(i).sunk ) { count++; }
        }

        return count;
    }
}
