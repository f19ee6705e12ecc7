/*
 * Shows the shared chatMessages list and lets the player append messages under their own username,
 * re-sorting with ChatComparator after each addition. chatOpen is true from onResume to onDestroy.
 * onDestroy clears unreadChat and saves the typed text in a static draft, which onResume puts back
 * into the field. Rows are drawn by the nested ChatAdapter, which colours each name by whether it
 * matches the player.
 */
package syrelix.shipcombat.multiplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import syrelix.shipcombat.GameActivity;
import syrelix.shipcombat.R;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityMultiplayerInGameChat extends GameActivity {
	
	public ListView chatList;
	private Button sendButton;
	private EditText messageInput;
	/**
	 * Static, so the draft outlives this activity instance and is restored when the chat is opened
	 * again.
	 */
	private static String draftText = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.multiplayer_ingame_chat); 
		
        Button ButtonClose = (Button)findViewById(R.id.ButtonClose);
        
        ButtonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
		
		// add message editText listener
		sendButton = (Button)findViewById(R.id.ButtonSend);
        
		sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	sendMessage();
            }
        });
		
		messageInput = (EditText)findViewById(R.id.messageField);
		
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // send on the IME send action, on a missing key event or on the "enter" key
                if ((actionId == EditorInfo.IME_ACTION_SEND) || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    
                  // Routes the key action through the button so sending has one path.
                  sendButton.performClick(); // press send
                  
                  return true;
                }
                return false;
            }
        });
        
        
		
        chatList = (ListView) findViewById(R.id.inGameChatList);
        // Sorted before the adapter is attached, so the first draw is already in order.
        Collections.sort(chatMessages, new ChatComparator());
        // The subclass disables every row, so messages show but cannot be selected.
        chatAdapter = new NonSelectableChatAdapter(this, this, R.layout.multiplayer_ingame_chat_row, chatMessages);
        chatList.setAdapter(chatAdapter);
	}
	
	/**
	 * Empty input is ignored; otherwise the field is cleared and the message is appended to the
	 * shared list.
	 */
	public void sendMessage() {
    	
    	// get input
    	String message = messageInput.getText().toString();
    	
    	if(message.equals("")) {
    		return;
    	}
    	messageInput.setText("");
    	
    	// add new chat message to the list
    	ChatMessage chatMessage = new ChatMessage(username,message);
    	chatMessages.add(chatMessage);
    	// The list is re-sorted after each add, and the adapter must be notified for the ListView
    	// to show the new row.
    	Collections.sort(chatMessages, new ChatComparator());
    	chatAdapter.notifyDataSetChanged();
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Restores text saved by onDestroy of an earlier instance.
		messageInput.setText(draftText); // restore draft text
		chatOpen = true;
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    setResult(RESULT_OK);
	    
	    unreadChat=0; // reset unread counter
	    
	    // Read before the activity is gone so the next instance can restore it.
	    draftText = messageInput.getText().toString(); // save draft text
	    
	    chatOpen = false;
	}
	
	
	
	/**
	 * Keeps the same list object it was given, so additions to chatMessages appear after
	 * notifyDataSetChanged.
	 */
	public class ChatAdapter extends ArrayAdapter<ChatMessage> {
        public ArrayList<ChatMessage> messages;
        public boolean closeOnCount = false;
        private LayoutInflater inflater=null;

        public ChatAdapter(Context context, int textViewResourceId, ArrayList<ChatMessage> items) {
            super(context, textViewResourceId, items);
            messages = items;
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // When set, any count query from the list finishes the activity; it starts false and
            // nothing shown here sets it.
            if(closeOnCount) {
            	finish();
            }
        	
            return messages.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	View v = convertView;
            ViewHolder holder;

            // Inflates and caches the two text views only for new rows; recycled rows reuse the
            // holder from their tag.
            if (v == null) {

                v = inflater.inflate(R.layout.multiplayer_ingame_chat_row, null);
                holder = new ViewHolder();
                holder.usernameView = (TextView) v.findViewById(R.id.username);
                holder.messageView = (TextView) v.findViewById(R.id.message);

                // cache view fields into the holder
                v.setTag(holder);

            } else {
                // view already defined, recycle view and retrieve the holder
                holder = (ViewHolder) v.getTag();
            }

            // Setting all values in listview
            ChatMessage chatMessage = messages.get(position);
            if (chatMessage != null) {
            	holder.usernameView.setText(chatMessage.username + ": ");
            	// Own messages are those whose username equals the logged-in username and get the
            	// player colour.
            	if(chatMessage.username.equals(username)) {
            		holder.usernameView.setTextColor(getResources().getColor(R.color.messagePlayer));
            	} else {
            		holder.usernameView.setTextColor(getResources().getColor(R.color.messageOpponent));
            	}
            	holder.messageView.setText(chatMessage.message);
            }
            return v;
        }
    }

    /**
     * Caches a row's name and message views so recycled rows skip findViewById.
     */
    public static class ViewHolder{
        public TextView usernameView;
        public TextView messageView;
    }
}
