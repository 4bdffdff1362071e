package com.fenvono.emojifootball;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * One puzzle: {id, answer, images} from the emoji table. A null row gives an Emoji whose
 * getError() is true.
 */
public class Emoji {
    private String Answer;
    private String Images;
    private boolean Error;

    public Emoji(String[] brand) {
        Error = brand == null;
        if (!Error) {
            Answer = brand[1];
            Images = brand[2];
        }
    }

    public boolean getError() {
        return Error;
    }

    public String getAnswer() {
        return Answer;
    }

    /** The emoji, separated by spaces. */
    public String getImages() {
        return Images;
    }

    /** The answer's letters, one a string. */
    public String[] getLetters() {
        String[] letters = new String[Answer.length()];
        for (int i = 0; i < letters.length; i++) letters[i] = Answer.substring(i, i + 1);
        return letters;
    }

    public static String getButtonsStringFromArray(String[] array) {
        return TextUtils.join("", array);
    }

    /** Splits the buttons into two rows of ButtonsLayout, the first taking the odd one. */
    public static String setStringToHalf(String buttons) {
        int half = (buttons.length() + 1) / 2;
        return buttons.substring(0, half) + " " + buttons.substring(half);
    }

    /** An array kept by saveArray; nothing kept reads as one empty entry. */
    public static String[] getSavedArray(SharedPreferences prefs, String key) {
        return prefs.getString(key, "").split(",");
    }

    public static void saveArray(SharedPreferences prefs, String key, String[] array) {
        prefs.edit().putString(key, TextUtils.join(",", array)).commit();
    }
}
