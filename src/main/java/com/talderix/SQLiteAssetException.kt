package com.talderix

import android.database.sqlite.SQLiteException

/**
 * @param msg The message to report.
 */
class SQLiteAssetException(msg: String?) : SQLiteException(msg)
