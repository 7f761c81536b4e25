/*
 * Tracks URLs being downloaded so the same URL cannot be added twice while unfinished. It relays
 * each download's events to a DownloadQueueCallback, tagged with this queue and the URL.
 */
package com.oblelin.net

class DownloadQueue (val callback: DownloadQueueCallback){
    /**
     * All added URLs not yet finished; success, completion or failure removes them, and getSize
     * counts them.
     */
    private val map = HashMap<String, String>()
    private val waitingMap = HashMap<String, String>()

    fun getSize():Int{
        return map.size
    }

    fun next(){
        if(waitingMap.size < 1){
            return
        }
        // waitingMap is a HashMap, so first() takes whichever key iteration yields, not the
        // earliest added.
        val url = waitingMap.keys.first()
        val filename = waitingMap[url]!!
        waitingMap.remove(url)
        download(url, filename, object : DownloadCallback {
            override fun onStart() {
                callback.onStart(this@DownloadQueue, url)
            }

            override fun onProgress(currentByte: Long, totalBytes: Long) {
                callback.onProgress(this@DownloadQueue, url, currentByte, totalBytes)
            }

            override fun onSuccess() {
                map.remove(url)
                callback.onDownloaded(this@DownloadQueue, url ,filename)
            }

            override fun onComplete() {
                map.remove(url)
            }

            override fun onFailure() {
                map.remove(url)
                callback.onFailure(this@DownloadQueue, url)
            }

        })
    }

    /**
     * Returns false if the URL is still unfinished, e.g. when the same URL is added again
     * mid-download. Since next() runs immediately, each accepted URL starts at once.
     */
    fun add(url:String, filename:String) : Boolean{
        if(map.containsKey(url)){
            return false
        }
        map[url] = filename
        waitingMap.put(url, filename)
        this.next()
        return true
    }

}
