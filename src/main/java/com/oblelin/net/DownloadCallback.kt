/*
 * Events for a single download: start, byte progress, success, completion and failure.
 */
package com.oblelin.net

interface DownloadCallback {
    fun onStart()
    fun onProgress(currentByte:Long, totalBytes:Long)
    fun onSuccess()
    fun onComplete()
    fun onFailure()
}
