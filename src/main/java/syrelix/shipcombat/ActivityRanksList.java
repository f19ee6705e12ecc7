package syrelix.shipcombat;

import android.os.Bundle;

/**
 * The six ranks, each with its icon, name and the stars it needs; opened from the user bar's
 * stars button.
 */
public class ActivityRanksList extends GameActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title and the layout are the whole screen; the six ranks come from ranks_list alone.
		setTitle(R.string.ranksTitle);
		setContentView(R.layout.ranks_list);
	}
}
