/*
 * Looks up a chat user by an ID keyword and shows the result with a photo and a chat button. The
 * search runs as a FindUserTask on a thread pool, while the tips line shows progress. showUser
 * records the result in currentUser, which onChatClicked later uses to open a conversation.
 * talkManager is used to compare the result with the signed-in user, so it must be set before a
 * user is shown.
 */
package com.evnelor.mochat;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelor.mochat.core.ChatUserDetails;
import com.evnelor.telnet.BackgroundTask;

public class UserSearchActivity extends BaseActivity {
    View userInfoContainer;
    TextView tipsText;
    TextView idText;
    EditText keywordInput;
    ImageView photoView;

    ServiceConnection motalkConnection;
    MoTalkBinder talkManager;

    ChatUserDetails currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMenuEnabled(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_search_activity);
        userInfoContainer = findViewById(R.id.userInfo);
        tipsText = (TextView) findViewById(R.id.tips);
        keywordInput = (EditText) findViewById(R.id.keyword);
        photoView = (ImageView) findViewById(R.id.photo);
        idText = (TextView) findViewById(R.id.id);
        keywordInput.setOnEditorActionListener(new SearchEditorActionListener(this));
        keywordInput.setOnFocusChangeListener(new SearchFocusListener(this));
        // The focus task runs 100 ms after onCreate rather than immediately.
        keywordInput.postDelayed(new SearchFocusTask(this), 100l);
        // The screen starts with empty tips and the user panel hidden.
        setTips(null);
        showUser(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        motalkConnection = new UserSearchServiceConnection(this);
        bindService(new Intent(this, MoTalkService.class), motalkConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(motalkConnection);
    }

    void search() {
        String keyword = keywordInput.getText().toString().trim();
        // A keyword that is empty after trimming is ignored without any message.
        if (keyword.length() != 0) {
            setTips("搜尋中...");
            // Runs on the shared thread pool, so several searches can be in flight at once.
            new FindUserTask(this, keyword).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
        }
    }

    void setTips(String message) {
        // null clears the tips line.
        if (message == null)
            tipsText.setText("");
        else
            tipsText.setText(message);
    }

    void showUser(ChatUserDetails details) {
        currentUser = details;
        if (details == null) {
            userInfoContainer.setVisibility(View.GONE);
        } else {
            userInfoContainer.setVisibility(View.VISIBLE);
            // When photoUrl is null, the placeholder and default
            // profile image are shown.
            String photoUrl = details.photoUrl;
            if (photoUrl != null)
                PhotoImageLoader.getInstance().loadPhoto(photoUrl, photoView);
            else {
                PhotoImageLoader.getInstance().cancelLoad(photoView);
                photoView.setImageDrawable(getResources().getDrawable(R.drawable.default_profile));
            }
            idText.setText(details.id);
            // The chat button is disabled when the found ID matches the signed-in username,
            // ignoring case. talkManager must be set by now or this throws.
            findViewById(R.id.chat).setEnabled(!details.id.equalsIgnoreCase(talkManager.getClient().getUsername()));
        }
    }

    public void onChatClicked(View view) {
        // Requires that showUser has recorded a non-null user.
        startActivity(TalkActivity.createIntent(this, currentUser.id));
    }
}
