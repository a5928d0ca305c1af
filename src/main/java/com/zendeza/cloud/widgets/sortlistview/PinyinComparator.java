/*
 * Sorts SortModel entries for the letter list. A null section letter counts as "#", "#" entries go
 * after all others, and ties on the letter are broken by comparing the pinyin spellings of the
 * names.
 */
package com.zendeza.cloud.widgets.sortlistview;

import java.util.Comparator;

/**
 * Orders by section letter A to Z with "#" last; within a letter, by the name's pinyin.
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        String l1 = o1.getSortLetters() == null ? "#" : o1.getSortLetters();
        String l2 = o2.getSortLetters() == null ? "#" : o2.getSortLetters();
        boolean other1 = "#".equals(l1);
        boolean other2 = "#".equals(l2);
        if (other1 != other2) {
            return other1 ? 1 : -1;
        }
        // This is plain string order, so an upper-case letter and its lower-case form are not
        // treated as equal.
        int result = l1.compareTo(l2);
        if (result == 0) {
            CharacterParser parser = CharacterParser.getInstance();
            result = parser.getSelling(o1.getName()).compareTo(parser.getSelling(o2.getName()));
        }
        return result;
    }
}
