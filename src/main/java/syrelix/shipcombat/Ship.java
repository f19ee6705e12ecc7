/*
 * Models one ship on a 10x10 grid whose cells are numbered row*10 + column, from 0 to 99. A ship
 * is either placed at random or built from given cells. Both constructors also append the ship's
 * cells to a shared list of every ship's cells, which the caller passes in. ShipBoard later fills
 * adjacentPositions through markSurroundings and sets hitPositions and sunk in fire.
 */
package syrelix.shipcombat;

import java.util.ArrayList;
import java.util.Random;

public class Ship
{
    public ArrayList<Integer> positions = new ArrayList<Integer>();
    /**
     * The ship's own cells plus their in-board neighbours, filled by ShipBoard.markSurroundings
     * and read when another ship is removed.
     */
    public ArrayList<Integer> adjacentPositions = new ArrayList<Integer>();
    public ArrayList<Integer> hitPositions = new ArrayList<Integer>();
    public int size;
    public boolean horizontal;
    public boolean sunk = false;
    public Random random = new Random();


    /**
     * Draws an orientation and an origin again and again until none of the ship's cells is in
     * allShipsInvalidPositions. This constructor only reads that list, so the caller must add each
     * new ship's surroundings to it before placing the next ship.
     */
    public Ship(int size, ArrayList<Integer> allShipsPositions, ArrayList<Integer> allShipsInvalidPositions)  //random creation
    {
        this.size = size;
        boolean shipCreated = false;

        while ( !shipCreated ) //create until valid arrangement found
        {
            boolean shipCannotBeCreated = false;

            horizontal = random.nextBoolean();

            if (horizontal) //horizontal ship
            {
                // nextInt(11-size) keeps the whole ship inside one row: for size 5 the start
                // column is 0 to 5, so the last cell is at most column 9.
                int rX = random.nextInt(11-size);
                int rY = random.nextInt(10);

                for (int i = 0; i < size; i++)
                {
                    int pos = rY*10 + rX + i;
                    // A single blocked cell rejects this attempt, and the next pass of the loop
                    // draws a fresh orientation and origin.
                    if ( allShipsInvalidPositions.indexOf(pos) != -1 ) { shipCannotBeCreated = true; }
                }

                if ( !shipCannotBeCreated ) //create horizontally
                {
                    for (int i = 0; i < size; i++)
                    {
                        int pos = rY*10 + rX + i;
                        positions.add(pos);
                        allShipsPositions.add(pos);
                    }
                    shipCreated = true;
                }
            }
            else  //vertical ship
            {
                int rX = random.nextInt(10);
                // The same bound applies to rows: for size 4 the start row is 0 to 6, so the last
                // cell is at most row 9.
                int rY = random.nextInt(11-size);

                for (int i = 0; i < size; i++)
                {
                    int pos = (rY+i)*10 + rX;
                    if ( allShipsInvalidPositions.indexOf(pos) != -1 ) { shipCannotBeCreated = true; }
                }

                if ( !shipCannotBeCreated ) //create vertically
                {
                    for (int i = 0; i < size; i++)
                    {
                        int pos = (rY+i)*10 + rX;
                        positions.add(pos);
                        allShipsPositions.add(pos);
                    }
                    shipCreated = true;
                }
            }
        }
    }


    /**
     * Keeps the given cells in their given order and does not check them against other ships.
     */
    public Ship(ArrayList<Integer> shipPositions, ArrayList<Integer> allShipsPositions)
    {
        size = shipPositions.size();

        for (int i = 0; i < size; i++)
        {
            int pos = shipPositions.get(i);
            positions.add(pos);
            allShipsPositions.add(pos);
        }

        // Orientation comes from the first two cells only. A difference of 1 means horizontal; a
        // difference of 10 or a one-cell ship leaves horizontal false.
        if (size > 1) { if ( Math.abs(positions.get(1) - positions.get(0)) == 1 ) { horizontal = true; } }
    }
}
