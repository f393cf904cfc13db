/*
 * Backs a list of clipboard entries; each row shows the text, a pin toggle and a delete button.
 * items keeps every entry with pinned ones moved to the front by sortItems, and each change to
 * items or pins calls sortItems, which then refreshes the list. While search is on, getCount,
 * getItem and getView read filteredItems instead; enableSearch builds it as a case-insensitive
 * substring match. Row taps go to OnItemActionListener, and pin and delete taps first change this
 * adapter's own state and then notify the listener.
 */
package com.dorbezo.keyboar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClipboardAdapter extends BaseAdapter {
    private static final String ICON_PINNED = "📎";
    private static final String ICON_PIN = "📌";
    private static final String ICON_DELETE = "❌";
    
    private Context context;
    private List<String> items;
    /**
     * A snapshot taken when enableSearch runs; later changes to items do not alter it until
     * enableSearch is called again.
     */
    private List<String> filteredItems;
    private OnItemActionListener listener;
    private boolean isSearchEnabled = false;
    /**
     * Pin state is kept by text, so equal strings share one pin state.
     */
    private Set<String> pinnedItems;

    public interface OnItemActionListener {
        void onItemClick(String content);
        void onPinClick(String content);
        void onDeleteClick(String content);
    }

    public ClipboardAdapter(Context context, OnItemActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.pinnedItems = new HashSet<>();
        this.filteredItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // The count, and the lists read by getItem and getView, follow the current search mode.
        return isSearchEnabled ? filteredItems.size() : items.size();
    }

    @Override
    public Object getItem(int position) {
        return isSearchEnabled ? filteredItems.get(position) : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever sorting moves an entry.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // A recycled row reuses its ViewHolder, so findViewById runs only when a row is first
        // inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.clipboard_item, parent, false);
            holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.clipText);
            holder.btnPin = convertView.findViewById(R.id.btnPin);
            holder.btnDelete = convertView.findViewById(R.id.btnDelete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The row's string is captured here so the click listeners act on this entry even after
        // the list is re-sorted.
        String text = isSearchEnabled ? filteredItems.get(position) : items.get(position);
        holder.textView.setText(text);
        
        updatePinButtonState(holder, text);
        holder.btnDelete.setText(ICON_DELETE);

        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(text);
                }
            }
        });

        holder.btnPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Toggling re-sorts and refreshes the list before the listener is told; with
                    // no listener set, the tap does nothing.
                    togglePinState(text, holder);
                    listener.onPinClick(text);
                }
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Removal takes the entry out of items and pinnedItems before the listener is
                    // told.
                    remove(text);
                    listener.onDeleteClick(text);
                }
            }
        });

        return convertView;
    }

    private void updatePinButtonState(ViewHolder holder, String text) {
        holder.btnPin.setText(pinnedItems.contains(text) ? ICON_PINNED : ICON_PIN);
    }

    private void togglePinState(String text, ViewHolder holder) {
        if (pinnedItems.contains(text)) {
            pinnedItems.remove(text);
        } else {
            pinnedItems.add(text);
        }
        updatePinButtonState(holder, text);
        sortItems();
    }

    /**
     * The pin set is kept, so pinned texts present in the new list still sort first; this method
     * does not check for duplicates, unlike add.
     */
    public void updateItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        sortItems();
    }

    public void add(String text) {
        // Exact duplicates are ignored; a new entry is appended and then placed behind any pinned
        // entries.
        if (!items.contains(text)) {
            items.add(text);
            sortItems();
        }
    }

    public void remove(String text) {
        items.remove(text);
        pinnedItems.remove(text);
        sortItems();
    }

    public boolean isPinned(String text) {
        return pinnedItems.contains(text);
    }

    /**
     * Changes the pin without calling the listener, for callers that restore saved pin state.
     */
    public void setPinnedStatus(String text, boolean isPinned) {
        if (isPinned) {
            pinnedItems.add(text);
        } else {
            pinnedItems.remove(text);
        }
        sortItems();
    }

    public Set<String> getPinnedItems() {
        // Returns a copy, so callers cannot change the adapter's pin set through it.
        return new HashSet<>(pinnedItems);
    }

    /**
     * For example, [a, b, c] with only c pinned becomes [c, a, b].
     */
    private void sortItems() {
        // Pinned items first, otherwise keep the current order
        Collections.sort(items, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                boolean p1 = pinnedItems.contains(s1);
                boolean p2 = pinnedItems.contains(s2);
                if (p1 && !p2) return -1;
                if (!p1 && p2) return 1;
                // Ties are equal; the sort is stable, so it keeps the earlier order among pinned or
                // among unpinned entries.
                return 0;
            }
        });
        notifyDataSetChanged();
    }

    public void enableSearch(String query) {
        isSearchEnabled = true;
        filteredItems.clear();
        
        for (String item : items) {
            // toLowerCase uses the default locale, and an empty query matches every entry.
            if (item.toLowerCase().contains(query.toLowerCase())) {
                filteredItems.add(item);
            }
        }
        
        notifyDataSetChanged();
    }

    /**
     * Switches back to the full list and empties the snapshot.
     */
    public void disableSearch() {
        isSearchEnabled = false;
        filteredItems.clear();
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView textView;
        TextView btnPin;
        TextView btnDelete;
    }
}
