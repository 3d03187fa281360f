package com.sohu.health.util;

/**
 * Simple hash functions.
 */
public class HashAlgorithms {

    /**
     * Additive hash: the length of the key plus the sum of its characters. The same key always
     * gives the same value (used as a notification id); null gives 0.
     */
    public static int additiveHash(String key) {
        if (key == null) {
            return 0;
        }
        int hash = key.length();
        for (int i = 0; i < key.length(); i++) {
            hash += key.charAt(i);
        }
        return hash;
    }
}
