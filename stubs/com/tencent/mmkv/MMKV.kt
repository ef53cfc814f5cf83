// Stand-in for MMKV (com.tencent:mmkv): the served AAR loads a native library built for phones
// only, which cannot load under Robolectric. This one keeps the values in SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key, defaultValue)

    fun encode(key: String, value: Boolean): Boolean =
        preferences.edit().putBoolean(key, value).commit()

    companion object {
        private lateinit var context: Context

        @JvmStatic
        fun initialize(context: Context) {
            // Stores the context only; MMKV's initialize also loads native code, returning its
            // root directory.
            this.context = context
        }

        @JvmStatic
        fun defaultMMKV(): MMKV =
            MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
    }
}
