/*
 * Opens the private preferences file KEYSTORE_SETTING, separate from SharedHelper's file, and
 * defines the language key applanguageSOK.
 */
package com.torbedex.app.helper

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesHelper(context: Context) {

    private val preferences :SharedPreferences = context.getSharedPreferences("KEYSTORE_SETTING",Context.MODE_PRIVATE);

    companion object{
        const val languageKey = "applanguage"+"SOK";
    }
}
