/*
 * Settings screen with one notification checkbox, set from ChatPreferences when the views are
 * built and handled by SettingsToggleListener, plus an entry to the block list.
 */
package com.evnelor.mochat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

public class TalkSettingsActivity extends BaseActivity {
    ChatPreferences settings;
    CheckedTextView notificationCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMenuEnabled(false);
        super.onCreate(savedInstanceState);
        // Must be loaded before setupViews, which reads the notification flag from it.
        settings = ChatPreferences.getInstance();

        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.talk_settings_activity);

        notificationCheckBox = (CheckedTextView) findViewById(R.id.enable_notification);
        notificationCheckBox.setChecked(settings.isMoTalkNotificationEnabled());
        notificationCheckBox.setOnClickListener(new SettingsToggleListener(this));
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of going through the base class's back handling.
        finish();
    }

    /**
     * Public with a single View argument, the form used for click handlers declared on views.
     */
    public void OnBlocklistClicked(View view) {
        startActivity(new Intent(this, TalkBlocklistActivity.class));
    }

}
