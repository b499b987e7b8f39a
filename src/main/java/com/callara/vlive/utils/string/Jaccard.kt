package com.callara.vlive.utils.string

import info.debatty.java.stringsimilarity.ShingleBased
import java.io.Serializable
import java.util.Objects

/**
 * Compute the Jaccard index of set similarity of two given strings.
 *
 * N-Shingling is used to transform the strings into sets.
 *
 * The distance gives a number within range `0..1`, where a value
 * of `0` represents maximal possible similarity, and `1` represents minimum
 * similarity between any two strings.
 */
object Jaccard : ShingleBased(3), Serializable {

    /**
     * Compute the Jaccard distance of two given strings.
     */
    fun distance(first: String?, second: String?): Double {
        return 1.0 - similarity(first, second)
    }

    /**
     * Compute the Jaccard similarity coefficient of two given strings.
     */
    fun similarity(first: String?, second: String?): Double {
        Objects.requireNonNull(first, "s1 must not be null");
        Objects.requireNonNull(second, "s2 must not be null");

        // Equal strings, including two empty ones, return 1 early. If both profiles were empty,
        // union.size would be 0 and the division would give NaN.
        if (first == second) {
            return 1.0;
        }

        val profileFirst = getProfile(first!!)
        val profileSecond = getProfile(second!!)

        val union = HashSet<String>()
        union.addAll(profileFirst.keys)
        union.addAll(profileSecond.keys)

        // Different strings that are both too short to yield any shingle share nothing.
        if (union.isEmpty()) {
            return 0.0;
        }

        // Inclusion–exclusion gives the intersection size: keys {ab, bc} and {bc, cd} give 2 + 2 -
        // 3 = 1, so similarity is 1/3.
        val intersection = profileFirst.keys.size + profileSecond.keys.size - union.size;
        return 1.0 * intersection / union.size;
    }
}
