/*
 * Fills a ListView with six rank rows, each offering one or two weapon patterns drawn as previews.
 * WeaponRow holds a row's rank data, weapon IDs and lock flags. weaponsAdapter inflates each row,
 * draws the patterns, shows an in-game price and attaches click listeners. A click passes through
 * weaponOnClick, which shows a toast for locked or already-used rows and otherwise calls setWeapon
 * to record the choice and redraw the game target. State is shared through static fields of
 * ActivityGame and GameActivity.
 */
package syrelix.shipcombat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class WeaponsList {
	private Context context;

	public weaponsAdapter weapons_adapter;	
	private ArrayList<WeaponRow> arrayWeaponRows;
	
	// user
	private int userStars;
	

    /**
     * Constructor which prepares weapons list.
     */
    public WeaponsList(Context parentContext, ListView weaponsList, int userStars, int userRank) {
		context = parentContext;
		// Kept for the stars-needed text built for each row.
		this.userStars = userStars;
		
		// add rows model 
		arrayWeaponRows = new ArrayList <WeaponRow>();
		// Row index i is also the index into the GameActivity rank arrays, which must hold at
		// least six entries.
		for (int i=0; i<6; i++) {		// one row per rank
			WeaponRow wr = new WeaponRow(i, userRank);
			arrayWeaponRows.add(wr);
		}        		
		
		// model and adapter, assign adapter to weaponsList
        weapons_adapter = new weaponsAdapter(parentContext, R.layout.weapons_row, arrayWeaponRows);
		weaponsList.setAdapter(weapons_adapter);		

    }
    
    
     /**
      * Builds the locked-row message by replacing %s in weaponLocked with the shortfall rankStars
      * - userStars. For example, 10 - 9 = 1 uses the singular moreStar string, while 10 - 7 = 3
      * uses the plural one.
      */
     private String getStarsNeededText(int rankStars)
     {
     	int stars_needed = rankStars-userStars;
     	
     	String stars_text = String.valueOf(stars_needed)+" "+context.getString(R.string.moreStars);
         if (stars_needed==1) stars_text = String.valueOf(stars_needed)+" "+context.getString(R.string.moreStar);
     	String text = context.getString(R.string.weaponLocked).replace("%s", stars_text);
     	return text;
     		
     }
     
     
    /**
     * Checks run in order: rank lock, then opponent lock, then use history, so a row locked by
     * rank always reports stars needed first. History is looked up by row position, not weapon ID,
     * so both weapons of a row share one entry. Only when all checks pass is the weapon ID read
     * from the clicked view's tag, which getView sets.
     */
    private void weaponOnClick(View v, Boolean weaponsUnlocked, String stars_needed_text, int weaponRowID, Boolean weaponsLockedForOpponent){
        if ( !weaponsUnlocked ){
        	// weapon is locked
            ActivityGame.messageToast.setDuration(Toast.LENGTH_SHORT);
            ActivityGame.messageText.setText(stars_needed_text);
            ActivityGame.messageToast.show();
    		
        } else if (weaponsLockedForOpponent) {
        	// weapon is above the opponent's rank
            ActivityGame.messageToast.setDuration(Toast.LENGTH_SHORT);
            ActivityGame.messageText.setText(R.string.weaponLockedForOpponent);
            ActivityGame.messageToast.show();
        } else if (ActivityGame.weaponHistory.indexOf(weaponRowID)!=-1) {
        	// weapon is already used
            ActivityGame.messageToast.setDuration(Toast.LENGTH_SHORT);
            ActivityGame.messageText.setText(R.string.weaponAlreadyUsed);
            ActivityGame.messageToast.show();
        } else {
        	// set weapon
        	setWeapon((Integer)v.getTag());
        }    }

     
    /**
     * The highlight is added after the pattern dots, so the RelativeLayout draws it above them.
     */
    private void addActiveImg(RelativeLayout weaponTarget) {
        ImageView img = new ImageView(context);
        img.setImageDrawable(((Activity) context).getResources().getDrawable(R.drawable.weapon_active));
        weaponTarget.addView(img);
    }
     
     
    /**
     * selectedWeapon is stored before the redraw; the TargetLayout built with gameTarget true also sets
     * ActivityGame.weaponOffsets and the target deltas.
     */
    private void setWeapon(int clickedWeaponID) {
        ActivityGame.selectedWeapon = clickedWeaponID;
    	
        // trigger away mode button
        if (ActivityGame.inGame) ((ActivityGame) context).exitAwayMode();
        
        // redraw target
        new TargetLayout(context, ActivityGame.targetLayout, clickedWeaponID, true);
        ActivityGame.weaponButton.setImageDrawable(context.getResources().getDrawable(R.drawable.weapon_button));
        ActivityGame.weaponsPanel.setVisibility(View.GONE);
        // The target is shown only if ActivityGame.awayMode is false at this point, after the
        // possible exitAwayMode call above.
        if (!ActivityGame.awayMode) ActivityGame.targetLayout.setVisibility(View.VISIBLE);
     }


    /**
     * Represents single weapon row.
     */
    protected class WeaponRow {
        // rank name
    	public String  rankName;
    	// icon
    	public int rankDrawable;
        // min stars
    	public int rankStars;
    	// show second target
    	public Boolean showTarget2 = true;
        // weapons
        public int weapon1;    
        public int weapon2;    
        // flag: weapons unlocked
        public Boolean weaponsUnlocked = false;
        // flag: weapons not available for already chosen opponent
        public Boolean weaponsLockedForOpponent = false;
        
        
        /**
         * Rows 1 to 4 map to weapon IDs 2i-1 and 2i. Rows 0 and 5 carry a single weapon (0 and 9),
         * with weapon2 = -1 and the second target hidden. A row unlocks when i is at most
         * userRank. During a game, it is locked for the opponent when i exceeds
         * ActivityGame.opponentRank; outside a game that flag stays false.
         */
        public WeaponRow(int i, int  userRank){
			rankName = GameActivity.rankNames[i];
			rankDrawable = GameActivity.rankIcons[i];
			rankStars = GameActivity.starThresholds[i];

        	switch (i) {
			case 0:
				weapon1 = 0;
				weapon2 = -1;
				break;
			case 1:
				weapon1 = 1;
				weapon2 = 2;
				break;
			case 2:
				weapon1 = 3;
				weapon2 = 4;
				break;
			case 3:
				weapon1 = 5;
				weapon2 = 6;
				break;
			case 4:
				weapon1 = 7;
				weapon2 = 8;
				break;
			case 5:
				weapon1 = 9;
				weapon2 = -1;
				break;
        	}
        	
        	if (i==0 || i==5) showTarget2 = false;
        	
            if (i<=userRank) this.weaponsUnlocked = true;
            
	        if (ActivityGame.inGame && i>ActivityGame.opponentRank) {	        	
	        		this.weaponsLockedForOpponent = true;
	        }
        };

    }
	
	protected class weaponsAdapter extends ArrayAdapter<WeaponRow> {
		
		private ArrayList<WeaponRow> items;

		/**
		 * Constructor:
		 */
		public weaponsAdapter(Context _context, int textViewResourceId, ArrayList<WeaponRow> _list) {
			super(_context, textViewResourceId, _list);			
			// This is the same list handed to the superclass, so positions index both alike.
			items = _list;
		}

		
		/**
		 * <p>
		 * Represent individual weapon row.
		 * Inflate layout.
		 * Add onClick events to each image.
		 * </p>
		 *  
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

				// A new row is inflated on every call and convertView is not reused, so no dots or
				// highlight overlays from an earlier row carry over.
				LayoutInflater vi = ((Activity)context).getLayoutInflater();
				v = vi.inflate(R.layout.weapons_row, null);
			
			// get current row
			final WeaponRow weaponRow = items.get(position);
			
			// prepare layout objects to reuse in onClickListeners
			// rank name
            final TextView rankNameTxt;
            if (weaponRow != null) {
					rankNameTxt = (TextView) v.findViewById(R.id.rankName);
					rankNameTxt.setText(weaponRow.rankName);
	                rankNameTxt.setCompoundDrawablesWithIntrinsicBounds(((Activity)context).getResources().getDrawable(weaponRow.rankDrawable), null, null, null);
					// targets
					final RelativeLayout weaponTarget1 = (RelativeLayout)v.findViewById(R.id.weaponTarget1);
					final RelativeLayout weaponTarget2 = (RelativeLayout)v.findViewById(R.id.weaponTarget2);
					// tags
					weaponTarget1.setTag(weaponRow.weapon1);
					// pass value to onClick listener
					final Boolean weaponsUnlocked = weaponRow.weaponsUnlocked;
					// Values are copied into finals so the click listeners below capture this
					// row's state as it was when the row was bound.
					final String stars_needed_text  = getStarsNeededText(weaponRow.rankStars);
					final int weaponRowID = position;
					final Boolean weaponsLockedForOpponent = weaponRow.weaponsLockedForOpponent;
					
					TargetLayout weaponLayout = new TargetLayout(context, weaponTarget1, weaponRow.weapon1, false);
					
					// price
					int wPrice = 0;
					// Price grows with pattern size. Integer division makes any stake under 25
					// free, and a one-cell pattern always costs 0. For example,
					// multiplayerGameStars 100 with a 3-cell pattern gives 4*2 = 8, shown as -8
					// with a star icon.
					if (GameActivity.inGame) wPrice = (GameActivity.multiplayerGameStars/25)*(weaponLayout.patterns.get(weaponRow.weapon1).cells.length-1);
					TextView weaponPrice = (TextView)v.findViewById(R.id.weaponPrice);
					String weaponPrice_text = "-"+String.valueOf(wPrice);
					if (wPrice==0){
						weaponPrice_text = context.getString(R.string.free);
					} else {
						weaponPrice.setCompoundDrawablesWithIntrinsicBounds(((Activity)context).getResources().getDrawable(android.R.drawable.star_on), null, null, null);
					}
					weaponPrice.setText(weaponPrice_text);
					// Outside a game the price view is hidden whatever its text.
					if (!ActivityGame.inGame) weaponPrice.setVisibility(View.GONE);
					
		            weaponTarget1.setOnClickListener(new View.OnClickListener(){
		                public void onClick(View v) {
		                	weaponOnClick(v, weaponsUnlocked, stars_needed_text, weaponRowID, weaponsLockedForOpponent);
		                }
		            });
		            
		            // The second target gets a tag and a listener only when the row has a second
		            // weapon.
		            if (weaponRow.weapon2!=-1){
						weaponTarget2.setTag(weaponRow.weapon2);
						weaponLayout = new TargetLayout(context, weaponTarget2, weaponRow.weapon2, false);
			            weaponTarget2.setOnClickListener(new View.OnClickListener(){
			                public void onClick(View v) {
			                	weaponOnClick(v, weaponsUnlocked, stars_needed_text, weaponRowID, weaponsLockedForOpponent);
			                }
			            });
		            }
		            
		            // INVISIBLE rather than GONE keeps the slot's space, so single-weapon rows
		            // stay aligned with two-weapon rows.
		            if (!weaponRow.showTarget2) {
		            	View w2 = v.findViewById(R.id.weaponTarget2);
		            	w2.setVisibility(View.INVISIBLE);
		            }

		            // Highlights whichever preview matches the current selection.
		            if (weaponRow.weapon1==ActivityGame.selectedWeapon) addActiveImg(weaponTarget1);
		            if (weaponRow.weapon2==ActivityGame.selectedWeapon) addActiveImg(weaponTarget2);

		            // The disabled overlay is hidden only for unlocked, unused rows. The opponent
		            // lock is not shown here; it is enforced only on click.
		            if (weaponRow.weaponsUnlocked && (ActivityGame.weaponHistory.indexOf(weaponRowID)==-1)) {
		            	v.findViewById(R.id.weaponsDisabled).setVisibility(View.INVISIBLE);
		            }
            }

			return v;
		}
	}		
	

}
