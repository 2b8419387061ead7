/*
 * Adapts a conversation's messages for a list, keeping them newest first in messages but handing
 * them out oldest first. Each row uses one of two layouts, incoming or outgoing, chosen by
 * getItemViewType. getView binds the sender's name and photo from the owning TalkView's owner or
 * target channel. The add, insert, remove and replace methods change the list and then refresh the
 * view, except while view.prepending is true, when the refresh is left out.
 */
package com.evnelor.mochat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelor.mochat.PhotoImageLoader;
import com.evnelor.mochat.R;
import com.evnelor.mochat.core.ChannelInfo;
import com.evnelor.mochat.core.TalkMessage;

import java.util.ArrayList;
import java.util.List;

class TalkMessageAdapter extends BaseAdapter {
    final TalkView view;
    int unknownColor = 0;
    int maleColor = 0;
    int femaleColor = 0;
    List<TalkMessage> messages = new ArrayList<TalkMessage>();
    LayoutInflater inflater;
    Drawable defaultPhoto;
    
    public TalkMessageAdapter(TalkView view, Context context) {
        this.view = view;
        this.inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // One TypedValue is reused, so each color is read from value.data right after its own
        // resolveAttribute call overwrites it.
        TypedValue value = new TypedValue();

        context.getTheme().resolveAttribute(R.attr.chatUserMaleColor, value, true);
        maleColor = value.data;
        context.getTheme().resolveAttribute(R.attr.chatUserFemaleColor, value, true);
        femaleColor = value.data;
        context.getTheme().resolveAttribute(R.attr.chatUserUnknownColor, value, true);
        unknownColor = value.data;
        defaultPhoto = view.getResources().getDrawable(R.drawable.default_profile);
    }
    
    @Override
    public int getCount() {
        return messages.size();
    }
    
    // messages are kept newest first; shown oldest first
    @Override
    public Object getItem(int position) {
        // With three messages, position 0 maps to index 2, the oldest, and position 2 maps to
        // index 0, the newest.
        return messages.get(messages.size() - position - 1);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TalkMessageViewHolder holder = null;
        if (v != null)
            holder = (TalkMessageViewHolder)v.getTag();

        int type = getItemViewType(position);
        // A recycled row may come from the other layout. A row whose holder recorded a different
        // type is therefore discarded and a fresh one is inflated.
        if (v == null || holder.viewType != type) {
            holder = new TalkMessageViewHolder(this);
            v = inflater.inflate(
                (type == 0) ? R.layout.talk_msg_text : R.layout.talk_msg_text_self, null);
                    
            holder.sender = (TextView)v.findViewById(R.id.txtSender);
            holder.message = (TextView)v.findViewById(R.id.txtMsg);
            holder.time = (TextView)v.findViewById(R.id.time);
            holder.error = (TextView)v.findViewById(R.id.error);
            holder.photo = (ImageView)v.findViewById(R.id.photo);
            holder.viewType = type;
            
            // Web addresses in the message text become tappable links. This is skipped if the
            // layout has no message view.
            if(holder.message != null) {
                holder.message.setAutoLinkMask(Linkify.WEB_URLS);
            }

            v.setTag(holder);
            // children do not take focus
            ((ViewGroup)v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        TalkMessage m = (TalkMessage)getItem(position);

        // Outgoing messages show the owner's name and photo; incoming ones show the target's.
        ChannelInfo info = m.outgoing ? view.owner : view.target;
        holder.sender.setText(info.name);
        // This resets to the default first, so a recycled row never keeps the previous sender's
        // photo when no photo URL is set.
        holder.photo.setImageDrawable(defaultPhoto);

        holder.time.setText(m.getDisplayTime());

        // A photo load starts only when a URL exists. Otherwise the default photo set above stays.
        if(info != null && info.photoUrl != null) {
            holder.photo.setVisibility(View.VISIBLE);
            loadPhoto(holder.photo, (info != null) ? info.photoUrl : null);
        }
        // On outgoing rows, a hidden message swaps the time for the error text, and a message that
        // is not hidden swaps it back. Visibility changes only when the error's current state
        // differs from the wanted one.
        if(m.outgoing) {
            if(m.hidden && holder.error.getVisibility() != View.VISIBLE) {
                holder.error.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.GONE);
            }
            else if(!m.hidden && holder.error.getVisibility() == View.VISIBLE) {
                holder.error.setVisibility(View.GONE);
                holder.time.setVisibility(View.VISIBLE);
            }
        }
        
        holder.message.setText(m.text);

        return v;
    }
    
    @Override
    public int getItemViewType(int position) {
        TalkMessage m = (TalkMessage)getItem(position);
        // 0 selects the incoming layout in getView and 1 selects the outgoing one.
        return m.outgoing ? 1 : 0;
    }
    
    /**
     * With a URL the loader fills the view. Without one, it calls the loader's cancelLoad for this
     * view and then shows the default photo.
     */
    void loadPhoto(ImageView photo, String url) {
        if(url != null) {
            PhotoImageLoader.getInstance().loadPhoto(url, photo);
        }
        else {
            PhotoImageLoader.getInstance().cancelLoad(photo);
            photo.setImageDrawable(defaultPhoto);
        }
    }
    
    /**
     * No refresh is sent here, unlike in the other methods that change the list.
     */
    public void clearMessages() {
        this.messages.clear();
    }
    
    /**
     * Appends at the end, which in newest-first order is the oldest slot, so the message shows at
     * the top of the list.
     */
    public void addMessage(TalkMessage m) {
        this.messages.add(m);
        if(view.prepending == false)
            notifyDataSetChanged();
    }
    
    /**
     * Finds the first message that m is not before and inserts m ahead of it, keeping newest-first
     * order. For times 10, 8, 5, inserting 7 skips 10 and 8, stops at 5 and gives 10, 8, 7, 5. An
     * equal time goes ahead of the existing one, and an m older than all goes at the end.
     */
    public void insertMessageSorted(TalkMessage m) {
        int i = 0;
        for(; i < messages.size(); i++) {
            if(!m.time.before(messages.get(i).time))
                break;
        }
        this.messages.add(i, m);
        if(view.prepending == false)
            notifyDataSetChanged();
    }
    
    /**
     * Removes the first equal message. If there is no match the list is unchanged, but the refresh
     * still follows.
     */
    public void removeMessage(TalkMessage m) {
        this.messages.remove(m);
        if(view.prepending == false)
            notifyDataSetChanged();
    }
    
    /**
     * Puts n where o was, so n keeps o's place in the order. If o is absent nothing changes, but
     * the refresh still runs.
     */
    public void replaceMessage(TalkMessage o, TalkMessage n) {
        int i = this.messages.indexOf(o);
        if(i >= 0) {
            this.messages.set(i, n);
        }
        if(view.prepending == false)
            notifyDataSetChanged();
    }
}
