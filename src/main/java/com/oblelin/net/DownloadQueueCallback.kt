/*
 * Receives per-URL download events from a DownloadQueue, each tagged with the queue and its source
 * URL.
 */
package com.oblelin.net

interface DownloadQueueCallback {
    fun onStart(queue: DownloadQueue, url:String)
    fun onProgress(queue: DownloadQueue, url:String, currentByte:Long, totalBytes:Long)
    fun onDownloaded(queue: DownloadQueue, url:String, filename:String)
    fun onFailure(queue: DownloadQueue, url:String)
}
