/*
 * Backs a list of talk entries: items is what the list shows, sorted newest first, and
 * originalItems is the full snapshot the filter searches. setItems replaces the contents under the
 * filter's lock, drops the snapshot and re-runs any active search. getView binds each shown entry
 * to a recycled row through its holder. Both lists are touched on the UI thread and by the
 * filter's worker, so changes to them hold the filter object as a lock.
 */
package com.evnelor.mochat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelor.mochat.PhotoImageLoader;
import com.evnelor.mochat.R;
import com.evnelor.mochat.core.TalkEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TalkListAdapter 
    extends BaseAdapter
    implements Filterable {
    /**
     * The rows are drawn from this list. After filtering, it is replaced by the filter's result
     * list rather than edited in place.
     */
    List<TalkEntry> items = new ArrayList<TalkEntry>();
    /**
     * Unfiltered snapshot. Null means there is no snapshot yet, and the next filtering pass copies
     * items into it.
     */
    List<TalkEntry> originalItems = new ArrayList<TalkEntry>();
    TalkListFilter filter;
    Context context;
    LayoutInflater inflater;
    
    /**
     * Shown whenever an entry has no photo URL.
     */
    Drawable defaultPhoto;
    
    public TalkListAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        defaultPhoto = context.getResources().getDrawable(R.drawable.default_profile);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) { 
        // The row position doubles as the id, so ids change when sorting or filtering moves an
        // entry.
        return position; 
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TalkListViewHolder holder = null;

        // A recycled row carries its holder in its tag, so the findViewById lookups below run only
        // once per inflated row.
        if (convertView != null) {
            holder = (TalkListViewHolder)convertView.getTag();
        }
        
        if (convertView == null) {
            holder = new TalkListViewHolder(this);
            
            convertView = inflater.inflate(
                R.layout.talk_entry, null);
                    
            holder.sender = (TextView)convertView.findViewById(R.id.txtSender);
            holder.message = (TextView)convertView.findViewById(R.id.txtMsg);
            holder.unreadCount = (TextView)convertView.findViewById(R.id.txtUnreadCount);
            holder.date = (TextView)convertView.findViewById(R.id.date);
            holder.photo = (ImageView)convertView.findViewById(R.id.photo);
            
            convertView.setTag(holder);
        }

        TalkEntry entry = (TalkEntry)getItem(position);
        holder.sender.setText(entry.name);
        holder.message.setText(entry.message);
        // A count of zero or less hides the badge and clears its text, so a recycled row never
        // shows the previous entry's count.
        if(entry.unreadCount > 0) {
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(String.valueOf(entry.unreadCount));
        }
        else {
            holder.unreadCount.setVisibility(View.GONE);
            holder.unreadCount.setText("");
        }
        holder.date.setText(entry.getTimeText());
        loadPhoto(holder.photo, entry.photoUrl);
        
        return convertView;
    }
    
    /**
     * With a URL the loader fills the view. Without one, it calls the loader's cancelLoad for this
     * view and then shows the default photo, so a recycled row does not keep an earlier entry's
     * picture.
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

        
    public void setItems(TalkEntry[] list) {
        // A null array is treated as empty.
        if(list == null)
            list = new TalkEntry[0];
        
        // This locks the same filter object that performFiltering holds, so the worker never
        // copies items while they are being rebuilt. Nulling originalItems makes the next
        // filtering pass take its snapshot from the new items.
        synchronized (getFilter()) {
            items.clear();
            for(TalkEntry entry : list) {
                items.add(entry);
            }

            this.originalItems = null;
            sortItems();
        }
        notifyDataSetChanged();
        
        // re-apply the current filter to the new items
        String constraint = ((TalkListFilter)getFilter()).constraint;
        // Only a non-empty search is re-run. The filter then copies the new items, which are still
        // the full list, and narrows them.
        if(constraint != null && constraint.length() > 0) {
            getFilter().filter(constraint);
        }
    }

    public void sortItems() {
        // An empty list needs no sort, so no comparator is made.
        if(items.size() == 0)
            return;
        Collections.sort(items, new TalkEntryComparator(this));
    }
    
    @Override
    public Filter getFilter() {
        // Created on first use and kept, so every caller and every lock uses one instance.
        if(filter == null)
            filter = new TalkListFilter(this);
        return filter;
    }
}
