package syrelix.shipcombat;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Board is a 10x10 grid with cells numbered 0..99 as row * 10 + column, so 47 is row 4, column 7.
 */
public class BoardShips {

	protected ArrayList<Integer> allShipsPositions = new ArrayList<Integer>(); // ships positions
	protected ArrayList<Integer> allShipsInvalidPositions = new ArrayList<Integer>(); // invalid positions after created new ship
	
	// KILL MODE arrays
	protected ArrayList<Integer> hitsAndInvalidPositions = new ArrayList<Integer>(); // all hits and invalid positions
	protected ArrayList<Integer> hitsPositions = new ArrayList<Integer>(); // all hit positions (for accuracy - don't add invalid positions)
	protected ArrayList<ArrayList<Integer>> weaponsShots = new ArrayList<ArrayList<Integer>>();
	protected ArrayList<Integer> accuratePositions = new ArrayList<Integer>(); // all hit ship positions

	// Ships array
	protected ArrayList<Ship> SHIPS_LIST = new ArrayList<Ship>();
	protected ArrayList<Integer> lastWeaponPositions = new ArrayList<Integer>();
	protected int lastLuckyPos = -1;
	
	public BoardShips(final int rules) {
		int[] shipSizes = new int[] { 5, 4, 3, 3, 2 }; // Ships
		// Rules 1 uses ten smaller ships; any other value uses the five-ship set.
		if (rules == 1) { // jos 10 pienempaa laivaa 
			shipSizes = new int[] { 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 };			
		}
		for (int i = 0; i < shipSizes.length; i++) {
			SHIPS_LIST.add(new Ship(shipSizes[i], allShipsPositions, allShipsInvalidPositions));
			// Must run after the ship is added, because addInvalidPositions looks the ship up in
			// SHIPS_LIST by its first position.
			addInvalidPositions(SHIPS_LIST.get(i).shipPositions, allShipsInvalidPositions);
		}
	}

	/**
	 * Each JSON object maps the keys "0", "1", ... to cell numbers as strings. A parse error stops
	 * the loop, leaving only the ships read so far.
	 */
	public BoardShips(final JSONArray jsonArrayShips) { // PRERECORDED
		try {
			for (int i = 0; i < jsonArrayShips.length(); i++) {
				final JSONObject joShip = (JSONObject) jsonArrayShips.get(i);
				final ArrayList<Integer> shipPositions = new ArrayList<Integer>();
				for (int j = 0; j < joShip.length(); j++) {				
					final int pos = Integer.parseInt(joShip.getString(String.valueOf(j)));
					shipPositions.add(pos);
				}
				SHIPS_LIST.add(new Ship(shipPositions, allShipsPositions));
				addInvalidPositions(shipPositions, allShipsInvalidPositions);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isShipDestroyedByPosition(final int targetPos) {
		for (int i = 0; i < SHIPS_LIST.size(); i++) {
			if (SHIPS_LIST.get(i).shipPositions.indexOf(targetPos) != -1) {
				if (SHIPS_LIST.get(i).destroyed) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isAllShipsDestroyed() {
		boolean allDestroyed = true;
		mainloop: for (int i = 0; i < SHIPS_LIST.size(); i++) {
			if (!SHIPS_LIST.get(i).destroyed) {
				allDestroyed = false;
				break mainloop;
			}
		}
		return allDestroyed;
	}

	// Ships check for prerecorded game type:
	
	/**
	 * @param rules (0 = five ships, 1 = ten ships)
	 * 
	 * @return Returns true if valid
	 */
	public boolean validateShips(final int rules) {
		// Only checks ship count and that each ship stays in one row or column; it does not check
		// that cells are contiguous or that ships do not touch.
		boolean valid = true;
		
		if (rules == 0 && SHIPS_LIST.size() != 5) {
			valid = false;
		} else if (rules == 1 && SHIPS_LIST.size() != 10) {
			valid = false;
		} else {
			// Lets check if some ship is deploying in two different lines (rows or columns count must be same on all lane positions):
			for (int i = 0; i < SHIPS_LIST.size(); i++) {
				final Ship ship = SHIPS_LIST.get(i);
				final int pos0 = ship.shipPositions.get(0);
				if (ship.directionHorizontal) {
					// Integer division already truncates, so floor has no effect here; row is pos
					// / 10.
					final int row0 = (int) Math.floor(pos0 / 10);
					for (int j = 1; j < ship.shipPositions.size(); j++) {
						final int pos = ship.shipPositions.get(j);
						final int row = (int) Math.floor(pos / 10);
						if (row != row0) {
							valid = false;
							break;
						}
					}
				} else {
					// Same as pos % 10, e.g. 47 gives column 7.
					final int column0 = pos0 - ((int) Math.floor(pos0 / 10) * 10);
					for (int j = 1; j < ship.shipPositions.size(); j++) {
						final int pos = ship.shipPositions.get(j);
						final int column = pos - ((int) Math.floor(pos / 10) * 10);
						if (column != column0) {
							valid = false;
							break;
						}
					}
				}
			}
		}
		
		return valid;
	}

	/**
	 * Marks every ship cell and its up to eight neighbours, clipped to 0..99, both in the given
	 * list and in the ship's own shipInvalidPositions. Duplicates are skipped.
	 */
	public void addInvalidPositions(final ArrayList<Integer> shipPositions, final ArrayList<Integer> arrayPositions) {
		// Adds invalid positions to array (inside board and outside i.e. water edges), so that no ships can deploy in water edges or done mouse-clicks on top of ships:
		int[] posArray = new int[] { -11, -10, -9, -1, 1, 9, 10, 11 }; // normally around any board ship position
		final int[] leftPosArray = new int[] { -10, -9, 1, 10, 11 }; // if ship start from left border
		final int[] rightPosArray = new int[] { -11, -10, -1, 9, 10 }; // if ship start from right border

		int pos = -1;
		// The ship owning these positions must already be in SHIPS_LIST; otherwise the index is -1
		// and get throws.
		int shipIndex = getShipIndex(shipPositions.get(0));
		for (int i = 0; i < shipPositions.size(); i++) {
			pos = shipPositions.get(i); // ship positions
			if (arrayPositions.indexOf(pos) == -1) { // if not already exists
				arrayPositions.add(pos);
			}			
			if (SHIPS_LIST.get(shipIndex).shipInvalidPositions.indexOf(pos) == -1) { // if not already exists into this Ship object positions
				SHIPS_LIST.get(shipIndex).shipInvalidPositions.add(pos);
			}
			// The offset set is chosen per cell so that neighbours at column 0 or 9 do not wrap
			// into the adjacent row, e.g. cell 40 must not mark 39.
			final int row = (int) Math.floor(pos / 10);
			final int column = pos - (row * 10);
			if (column == 0) {
				posArray = leftPosArray;
			} else if (column == 9) {
				posArray = rightPosArray;
			}
			for (int p = 0; p < posArray.length; p++) {
				final int invalidPos = pos + posArray[p];
				if (invalidPos >= 0 && invalidPos < 100) {
					if (arrayPositions.indexOf(invalidPos) == -1) { // if not already exists
						arrayPositions.add(invalidPos);
					}
					if (SHIPS_LIST.get(shipIndex).shipInvalidPositions.indexOf(invalidPos) == -1) { // if not already exists into this Ship object positions
						SHIPS_LIST.get(shipIndex).shipInvalidPositions.add(invalidPos);
					}
				}
			}
		}
	}

	/**
	 * Every shot counts toward accuracy, misses included. The vibration runs only when both flags
	 * are true.
	 */
	public boolean fire(final int targetPos, final boolean vibrate, final boolean vibration) {
		// Returns true, if target position was position of a ship
		boolean damage = false;
		hitsPositions.add(targetPos);
		hitsAndInvalidPositions.add(targetPos);

		// The quick check against all ship cells avoids scanning every ship on a miss.
		if (allShipsPositions.indexOf(targetPos) != -1) {
			for (int i = 0; i < SHIPS_LIST.size(); i++) { // tarkistetaan kaikki listan alukset
				if (SHIPS_LIST.get(i).shipPositions.indexOf(targetPos) != -1) {
					damage = true;
					SHIPS_LIST.get(i).shipHitsPositions.add(targetPos); // lis‰t‰‰n osuma tarkistettavaan alukseen
					accuratePositions.add(targetPos);
					if (vibrate && vibration) {
						ActivityMain.vibrator.vibrate(40);
					}

					if (SHIPS_LIST.get(i).shipHitsPositions.size() == SHIPS_LIST.get(i).shipLength) { // If whole ship is hit => Destroyed
						SHIPS_LIST.get(i).destroyed = true;
						// A sunk ship's surrounding cells are added to hitsAndInvalidPositions,
						// since no other ship can sit there.
						addInvalidPositions(SHIPS_LIST.get(i).shipPositions, hitsAndInvalidPositions);
						// lastLuckyPos keeps the last hit on a ship still afloat, and is reset to
						// -1 once that ship sinks.
						lastLuckyPos = -1;
					} else {
						lastLuckyPos = targetPos;
					}
					
				}
			}
		}
		
		return damage;
	}

	

	/**
	 * Throws on an empty list.
	 */
	public int getMinArrayListValue(final ArrayList<Integer> list) {
		return Collections.min(list);
	}

	public int getMaxArrayListValue(final ArrayList<Integer> list) {
		return Collections.max(list);
	}

	// for all boards and for all ships!!:
	public int getShipIndex(final int pos) {
		for (int i = 0; i < SHIPS_LIST.size(); i++) {
			if (SHIPS_LIST.get(i).shipPositions.indexOf(pos) != -1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Neighbour cells shared with another ship's invalid zone are kept so the other ship's
	 * exclusion area stays intact. Each ship cell must be present in allShipsPositions.
	 */
	public void removeShipByIndex(final int shipIndex) {
		// Remove ships positions from both all ships arrays (allShipsPositions, allShipsInvalidPositions):
		final ArrayList<Integer> positions = SHIPS_LIST.get(shipIndex).shipPositions;
		int[] posArray = new int[] { -11, -10, -9, -1, 1, 9, 10, 11 }; // normally around any board ship position
		final int[] leftPosArray = new int[] { -10, -9, 1, 10, 11 }; // if ship start from left border
		final int[] rightPosArray = new int[] { -11, -10, -1, 9, 10 }; // if ship start from right border
		for (int i = 0; i < positions.size(); i++) {			
			final int pos = positions.get(i);			
			final int posIndex = allShipsInvalidPositions.indexOf(pos);
			if (posIndex != -1) { allShipsInvalidPositions.remove(posIndex); }			
			final int row = (int) Math.floor(pos / 10);
			final int column = pos - (row * 10);
			if (column == 0) {
				posArray = leftPosArray;
			} else if (column == 9) {
				posArray = rightPosArray;
			}
			for (int p = 0; p < posArray.length; p++) {
				final int invalidPos = pos + posArray[p];			
				if (invalidPos >= 0 && invalidPos < 100) {					
					// The check uses the other ships' own shipInvalidPositions lists, which is why
					// addInvalidPositions fills them per ship.
					if (allShipsInvalidPositions.indexOf(invalidPos) != -1 && !otherShipsUseThisInvalidPosition(shipIndex, invalidPos)) {						
						final int invalidPosIndex = allShipsInvalidPositions.indexOf(invalidPos);
						allShipsInvalidPositions.remove(invalidPosIndex);
					}
				}
			}
			final int allShipsPositionsIndex = allShipsPositions.indexOf(pos);			
			allShipsPositions.remove(allShipsPositionsIndex);
		}		
		SHIPS_LIST.remove(shipIndex);		
	}
	
	private boolean otherShipsUseThisInvalidPosition(final int shipIndex, final int invalidPos) {
		boolean result = false;
		// Checks from all other ships invalid positions:
		for (int i = 0; i < SHIPS_LIST.size(); i++) {
			if (i != shipIndex) {
				if (SHIPS_LIST.get(i).shipInvalidPositions.indexOf(invalidPos) != -1) {					
					result = true;
					break;
				}
			}
		}		
		return result;
	}

	/**
	 * With no shots fired the division is 0/0, which gives NaN, and the result rounds to 0.
	 * Example: 3 hits out of 8 shots is 37.5, which rounds to 38.
	 */
	public int getAccuracy() {
		final int totalCount = hitsPositions.size(); // from all arrays added fire hits
		final int accurateCount = accuratePositions.size(); // only from player arrays
		final float accuracy = (float) accurateCount / (float) totalCount;		
		return Math.round(accuracy * 100);
	}

	public int getDestroyedShipsCount() {
		int count = 0;
		for (int i = 0; i < SHIPS_LIST.size(); i++) {
			if (SHIPS_LIST.get(i).destroyed) {
				count++;
			}
		}
		return count;
	}

}
