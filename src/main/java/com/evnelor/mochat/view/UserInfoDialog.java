package com.evnelor.mochat.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelor.app.ThemeHelper;
import com.evnelor.mochat.PhotoImageLoader;
import com.evnelor.mochat.R;
import com.evnelor.mochat.core.ChatUserDetails;

/**
 * Shows a user's id as the title, with display name and avatar, in an alert dialog.
 */
public class UserInfoDialog {
    public static void showUserInfo(Context context, ChatUserDetails details) {
        Context dialogContext = new ContextThemeWrapper(context,
            ThemeHelper.lightTheme ? R.style.MoChatDialog_Light_Orange : R.style.MoChatDialog);

        // Below API level 11 the content is inflated with the dialog-themed context; from 11 on,
        // the caller's context is used.
        Context themedContext = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
            dialogContext : context;
        LayoutInflater inflater = (LayoutInflater)themedContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        
        final View view = inflater.inflate(R.layout.user_info_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setTitle(details.id);
        builder.setView(view);
        
        TextView txt = (TextView)view.findViewById(R.id.text);
        txt.setText(details.displayName);

        ImageView photo = null;
        // Without a photo URL, no photo is loaded and the photo view stays as inflated.
        if(details.photoUrl != null) {
            photo = (ImageView)view.findViewById(R.id.photo);
            // swap the 32x32 size in the url for the avatar size
            // If the size is 64, "32x32" in the url becomes "64x64". At 32 the url is left as is.
            // The details object passed in is modified in place.
            int size = PhotoImageLoader.getAvatarSize(2);
            if(size != 32)
                details.photoUrl = details.photoUrl.replace("32x32", 
                    Integer.toString(size) + "x" + Integer.toString(size));
            PhotoImageLoader.getInstance().loadPhoto(details.photoUrl, photo);
        }
        
        builder.setPositiveButton("確定", new NoOpClickListener());
        
        // Any exception from show is swallowed, so the dialog simply does not appear.
        try {
            builder.show();
        }
        catch(Exception e) {
        }
    }
}
