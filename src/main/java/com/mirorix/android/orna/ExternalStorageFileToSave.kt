/*
 * Both fields start null and stay so until assigned.
 */
package com.mirorix.android.orna

/**
 * A file the page asked to save, kept until the write permission allows writing it.
 */
class ExternalStorageFileToSave {
    var absolutePath: String? = null
    var data: ByteArray? = null
}
