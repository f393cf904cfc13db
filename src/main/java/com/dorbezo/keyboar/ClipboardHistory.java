package com.dorbezo.keyboar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Keeps up to MAX_CLIPS distinct clips, newest first, with a set of pinned ones. Every change is
 * written straight to SharedPreferences.
 */
public class ClipboardHistory {
    private static final int MAX_CLIPS = 50;
    private static final String PREFS_NAME = "KeyboardClipboardPrefs";
    private static final String CLIPS_KEY = "saved_clips";
    private static final String PINNED_KEY = "pinned_clips";
    
    private final LinkedList<String> clips;
    private final Set<String> pinnedClips;
    private final Context context;
    private int currentIndex = -1;

    public ClipboardHistory(Context context) {
        this.context = context;
        this.clips = new LinkedList<>();
        this.pinnedClips = new HashSet<>();
        loadSavedHistory();
    }

    public void addClip(String clip) {
        if (clip == null || clip.trim().isEmpty()) return;
        
        // Removing first keeps each text only once, so adding an existing clip again moves it to
        // the front instead of duplicating it.
        clips.remove(clip);
        clips.addFirst(clip);
        
        // Drop the oldest non-pinned items; stop if only pinned ones remain
        while (clips.size() > MAX_CLIPS) {
            // Each pass drops the oldest unpinned clip. If every clip is pinned, nothing can go,
            // so the loop stops and the list may stay above MAX_CLIPS.
            boolean removed = false;
            Iterator<String> iterator = clips.descendingIterator();
            while (iterator.hasNext()) {
                if (!pinnedClips.contains(iterator.next())) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (!removed) break;
        }
        
        saveHistory();
    }

    public void pinItem(int index) {
        if (index >= 0 && index < clips.size()) {
            // Pinning also moves the item to the front, so any indexes a caller holds shift after
            // this call.
            String item = getClipboardItems().get(index);
            if (!pinnedClips.contains(item)) {
                pinnedClips.add(item);
                clips.remove(item);
                clips.addFirst(item);
                saveHistory();
            }
        }
    }

    public void unpinItem(int index) {
        if (index >= 0 && index < clips.size()) {
            String item = getClipboardItems().get(index);
            // Unpinning leaves the item where it is. It only becomes open to eviction again.
            if (pinnedClips.contains(item)) {
                pinnedClips.remove(item);
                saveHistory();
            }
        }
    }

    public void removeItem(int index) {
        if (index >= 0 && index < clips.size()) {
            String item = getClipboardItems().get(index);
            clips.remove(item);
            pinnedClips.remove(item);
            saveHistory();
        }
    }

    public boolean isPinned(String item) {
        return pinnedClips.contains(item);
    }

    /**
     * Returns a new list with pinned clips first, then the rest, each group in stored order. Its
     * indexes are the ones pinItem, unpinItem and removeItem take.
     */
    public ArrayList<String> getClipboardItems() {
        ArrayList<String> result = new ArrayList<>();
        // Add pinned items first
        for (String item : clips) {
            if (pinnedClips.contains(item)) {
                result.add(item);
            }
        }
        // Add non-pinned items
        for (String item : clips) {
            if (!pinnedClips.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public String getPrevious() {
        if (clips.isEmpty()) return null;
        
        // A currentIndex below zero means browsing has not started, so the first call goes to the
        // oldest clip. Later calls stop at index 0 rather than wrapping, and an index left past the
        // end by removed clips is taken from the end.
        if (currentIndex < 0) {
            // Start from the oldest
            currentIndex = clips.size() - 1;
        } else {
            // Move towards newer items
            currentIndex = Math.max(0, Math.min(currentIndex, clips.size()) - 1);
        }
        return clips.get(currentIndex);
    }

    public String getNext() {
        if (clips.isEmpty()) return null;
        
        // Browsing starts at the newest clip and stops at the last index rather than wrapping.
        if (currentIndex < 0) {
            // Start from the most recent
            currentIndex = 0;
        } else {
            // Move towards older items
            currentIndex = Math.min(clips.size() - 1, currentIndex + 1);
        }
        return clips.get(currentIndex);
    }

    private void saveHistory() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Both are stored as string sets, so the order of clips is not kept across a restart.
        // Loading only moves the pinned ones to the front.
        editor.putStringSet(CLIPS_KEY, new HashSet<>(clips));
        editor.putStringSet(PINNED_KEY, pinnedClips);
        editor.apply();
    }

    private void loadSavedHistory() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> savedClips = prefs.getStringSet(CLIPS_KEY, new HashSet<>());
        clips.addAll(savedClips);
        Set<String> savedPinned = prefs.getStringSet(PINNED_KEY, new HashSet<>());
        pinnedClips.addAll(savedPinned);
        
        // Sort to ensure pinned items are at the top
        ArrayList<String> temp = new ArrayList<>(clips);
        for (String item : temp) {
            if (pinnedClips.contains(item)) {
                clips.remove(item);
                clips.addFirst(item);
            }
        }
    }

    public void clearHistory() {
        clips.clear();
        pinnedClips.clear();
        // The reset makes the next getPrevious or getNext start over from an end.
        currentIndex = -1;
        saveHistory();
    }

    public boolean isEmpty() {
        return clips.isEmpty();
    }

    public int getSize() {
        return clips.size();
    }
}
