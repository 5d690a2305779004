/*
 * Captures the application Context when the platform creates this provider at app start and
 * exposes it through a static field. Every query, type, insert, update and delete call is a no-op
 * that returns null or zero.
 */
package com.syrarix.x5

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * 随应用启动，保存应用的 Context 供 X5Util 使用
 */
class StaticX5ContentProvider : ContentProvider() {

    companion object {
        /**
         * Reading it before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var x5context: Context
    }

    override fun onCreate(): Boolean {
        x5context = context!!.applicationContext
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int = 0
}
