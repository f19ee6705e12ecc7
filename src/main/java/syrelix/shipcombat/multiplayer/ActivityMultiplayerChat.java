package syrelix.shipcombat.multiplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import syrelix.shipcombat.ActivityMain;
import syrelix.shipcombat.R;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityMultiplayerChat extends ActivityMain {

    // Local variables
    public ListView chatList; // Chat ListView
    private EditText messageField; // Chat message
    /**
     * Static so a half-typed message survives the activity being destroyed and recreated.
     */
    private static String savedMessage = ""; // Unsent message kept between activity instances

//*** SET ONCREATE ***//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity supplies arrayChat, chat_adapter, preferences and the chat flags used
        // below.
        super.onCreate(savedInstanceState);
        
        // load layout
        setContentView(R.layout.multiplayer_chat);
        // set chat list
        chatList = (ListView) findViewById(R.id.ChatList);
        // Sort chat messages
        Collections.sort(arrayChat, new IStatusUpdateComparator());
        // Set adapter data
        chat_adapter = new chatAdapter(this, R.layout.multiplayer_chat_row, arrayChat);
        chatList.setAdapter(chat_adapter);
        // Chat message
        messageField = (EditText) findViewById(R.id.messageField);
        // Set send button
        Button ButtonSend = (Button) findViewById(R.id.ButtonSend);
        ButtonSend.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local variables
                String username = preferences.getString(PREFERENCE_USERNAME, "");
                String message = messageField.getText().toString();
                // If message is not empty
                if (!message.equals("")){
                     // clear message Field
                    messageField.setText("");
                    // Add chat message to list
                    Chat chat = new Chat(username, message);
                    // Messages typed here are only appended and re-sorted locally in this method.
                    arrayChat.add(chat);
                    // Sort chat messages
                    Collections.sort(arrayChat, new IStatusUpdateComparator());
                    // Notify chat adapter
                    chat_adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs after onCreate, so messageField is already bound when the saved text is restored.
        super.onResume();
        // load saved player message
        messageField.setText(savedMessage);
        // mark chat as open
        chatOpen = true;
    }
    
//*** SET ONDESTROY ***//
    @Override
    protected void onDestroy() {
        // Opening the chat again restores the unsent text saved here and resets the unread count.
        super.onDestroy();
        // Show ads
        ADS.setVisibility(View.VISIBLE);
        // Reset unread message count
        newMessages = 0;
        // Save player message
        savedMessage = messageField.getText().toString();
        // mark chat as closed
        chatOpen = false;
    }

    // CHAT ADAPTER CLASS
    public class chatAdapter extends ArrayAdapter<Chat> {
        public ArrayList<Chat> items; // Chat items list
        /**
         * Checked on every getCount call so the activity closes the next time the list asks for
         * its size.
         */
        public boolean closeActivity = false; // Check if we have to close this Activity

    public chatAdapter(Context context, int textViewResourceId, ArrayList<Chat> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    /**
     * The list calls this whenever it lays out, so finish() may be reached more than once while
     * closeActivity stays true.
     */
    public int getCount() {
        // Check if we have to close this Activity
        if (closeActivity == true) {
            finish();
        }
        // Return number of items in the list
        return items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Rows are recycled, so every field is set again below rather than only on new views.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.multiplayer_chat_row, null);
        }
        Chat chat = items.get(position);
        if (chat != null) {
            // Show username
            TextView username = (TextView) v.findViewById(R.id.username);
            username.setText(chat.USERNAME + ": ");
                // If message from player
                if (chat.USERNAME.equals(preferences.getString(PREFERENCE_USERNAME, ""))){
                    // color player message
                    username.setTextColor(getResources().getColor(R.color.messagePlayer));
                // If message from opponent
                } else {
                    // color opponent message
                    username.setTextColor(getResources().getColor(R.color.messageOpponent));
                }
            // Show message
            TextView message = (TextView) v.findViewById(R.id.message);
            message.setText(chat.MESSAGE);
        }
        // Return created or modified view
        return v;
    }
}
    
}
