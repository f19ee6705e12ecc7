/*
 * Chat adapter whose rows all report disabled, so messages are listed but cannot be selected or
 * clicked.
 */
package syrelix.shipcombat.multiplayer;

import android.content.Context;

import java.util.ArrayList;

class NonSelectableChatAdapter extends ActivityMultiplayerInGameChat.ChatAdapter {
  NonSelectableChatAdapter(ActivityMultiplayerInGameChat activity, Context context, int textViewResourceId, ArrayList items) {
    // ChatAdapter is an inner class, so its constructor needs the enclosing activity as qualifier.
    activity.super(context, textViewResourceId, items);
  }

  @Override
  public boolean isEnabled(int position) {
    return false;
  }
}
