/*
 * Tests whether a value is null or holds nothing, checking strings, collections, maps, Android
 * sparse arrays and arrays of any element type by their length or size; isNotEmpty is the plain
 * negation of isEmpty.
 */
package com.torbedex.app.utils

import android.util.SparseArray
import android.util.SparseBooleanArray
import android.util.SparseIntArray
import android.util.SparseLongArray
import java.lang.reflect.Array

object EmptyUtils {
    /**
     * Return whether the object is null or empty.
     *
     * @param obj The object.
     * @return `true`: yes<br></br>`false`: no
     */
    @JvmStatic
    fun isEmpty(obj: Any?): Boolean {
        if (obj == null) {
            return true
        }
        if (obj is String) {
            // Only a zero length counts, so a string of spaces is not empty.
            return obj.length == 0
        }
        if (obj is Collection<*>) {
            return obj.isEmpty()
        }
        if (obj is Map<*, *>) {
            return obj.isEmpty()
        }
        if (obj is SparseArray<*>) {
            return obj.size() == 0
        }
        if (obj is SparseBooleanArray) {
            return obj.size() == 0
        }
        if (obj is SparseIntArray) {
            return obj.size() == 0
        }
        if (obj is SparseLongArray) {
            return obj.size() == 0
        }
        // Arrays are measured through reflection, so primitive arrays such as IntArray work too;
        // any other non-null value, such as a number, is never empty.
        return if (obj.javaClass.isArray) {
            Array.getLength(obj) == 0
        } else false
    }

    /**
     * Return whether the object is not null and not empty.
     *
     * @param obj The object.
     * @return `true`: yes<br></br>`false`: no
     */
    @JvmStatic
    fun isNotEmpty(obj: Any?): Boolean {
        return !isEmpty(obj)
    }
}
