package com.evnelor.mochat;

import java.util.Comparator;

/**
 * 比較器用來比較使用者名稱。
 */
class CaseInsensitiveComparator implements Comparator {

    final BlockList blockList;

    /**
     * 建立實體物件。
     * @param blockList 黑名單物件。
     */
    CaseInsensitiveComparator(BlockList blockList) {
        this.blockList = blockList;
    }

    /**
     * 比較大小。
     */
    @Override
    public int compare(Object lhs, Object rhs) {
        // Both arguments must be Strings, or the cast throws ClassCastException.
        return compareIgnoreCase((String) lhs, (String) rhs);
    }

    /**
     * 依字母順來比較大小，不分大小寫。
     * @param lhs 第一個字串。
     * @param rhs 第二個字串。
     * @return 兩者比較後的結果。若小於０就表示第一個字串先於第二個字串。
     */
    public int compareIgnoreCase(String lhs, String rhs) {
        // "Bob" and "bob" compare as 0. Both strings must be non-null, and the default locale
        // decides the lower-casing.
        return lhs.toLowerCase().compareTo(rhs.toLowerCase());
    }
}
