/*
 * Keeps a fixed set of emoji code points grouped under four named categories, built once when
 * getInstance first creates the single shared instance. getAllCategories lists the names that
 * getCategory accepts.
 */
package com.dorbezo.keyboar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EmojiManager {
    /**
     * Stays null until the first getInstance call creates it.
     */
    private static EmojiManager instance;
    private HashMap<String, ArrayList<Integer>> categories;

    private EmojiManager() {
        categories = new HashMap<>();
        initializeEmojis();
    }

    public static EmojiManager getInstance() {
        if (instance == null) {
            instance = new EmojiManager();
        }
        return instance;
    }

    private void initializeEmojis() {
        // Smileys & Emotion
        ArrayList<Integer> smileys = new ArrayList<>(Arrays.asList(
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605,
            0x1F606, 0x1F607, 0x1F608, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60C, 0x1F60D, 0x1F60E, 0x1F60F, 0x1F610, 0x1F611
        ));

        // Symbols & Hearts
        ArrayList<Integer> hearts = new ArrayList<>(Arrays.asList(
            0x2764, 0x1F49B, 0x1F49A, 0x1F499, 0x1F49C, 0x1F5A4,
            0x1F493, 0x1F494, 0x1F495, 0x1F496, 0x1F497, 0x1F498
        ));

        // Animals & Nature
        ArrayList<Integer> animals = new ArrayList<>(Arrays.asList(
            0x1F436, 0x1F431, 0x1F42D, 0x1F439, 0x1F430, 0x1F98A,
            0x1F43B, 0x1F43C, 0x1F428, 0x1F42F, 0x1F981, 0x1F42E
        ));

        // Sports & Activities
        ArrayList<Integer> sports = new ArrayList<>(Arrays.asList(
            0x26BD, 0x1F3C0, 0x1F3C8, 0x26BE, 0x1F3BE, 0x1F3D0,
            0x1F3C9, 0x1F3B1, 0x1F3D3, 0x1F3F8, 0x1F3BF, 0x26F3
        ));

        // These four keys are the only names getCategory knows, and each list holds code points as
        // ints.
        categories.put("وجوه", smileys);
        categories.put("قلوب", hearts);
        categories.put("حيوانات", animals);
        categories.put("رياضة", sports);
    }

    public ArrayList<Integer> getCategory(String category) {
       // An unknown name gets a new empty list, while a known name gets the stored list itself, so
       // a caller's edits change the shared category.
       return categories.getOrDefault(category, new ArrayList<>());
    }

    public ArrayList<String> getAllCategories() {
       // The names come from a HashMap, so their order need not match the order they were added
       // in.
       return new ArrayList<>(categories.keySet());
    }
}
