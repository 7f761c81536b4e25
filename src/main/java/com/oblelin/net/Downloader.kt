/*
 * Downloads a URL with OkHttp and streams the response body into the file at the given path,
 * reporting progress and outcome through an optional DownloadCallback. onStart is posted before
 * the request is enqueued. OkHttp's callback thread then hands the response to a coroutine that
 * copies it chunk by chunk. Every callback is delivered through launchOnUI, and a null callback
 * means the download runs silently.
 */
package com.oblelin.net

import android.util.Log
import com.oblelin.common.utils.launchOnUI
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

fun download(url: String, filename:String, callback: DownloadCallback?){
    // A new client is built on every call, so separate downloads share no connection pool.
    val client = OkHttpClient()
    Log.i("http", "download start")
    val request = Request.Builder()
            .url(url)
            .build()
    launchOnUI {
        callback?.onStart()
    }
    client.newCall(request).enqueue(object : Callback {

        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            // Posted to the UI thread like the other callbacks, onComplete after onFailure.
            callback?.let {
                launchOnUI {
                    it.onFailure()
                    it.onComplete()
                }
            }
        }
        override fun onResponse(call: Call, response: Response) {
            // The copy runs in a GlobalScope coroutine; each onProgress is posted to the UI thread.
            GlobalScope.launch {
                var input: InputStream? = null
                // Each successful read writes up to 2048 bytes and posts one onProgress, so a
                // 10,000-byte body produces at least five progress calls.
                val buf = ByteArray(2048)
                var fos: FileOutputStream? = null
                val file = File(filename)
                try {
                    // An error status is a failure, and its body is not written to the file.
                    if (!response.isSuccessful) {
                        throw Exception("error")
                    }
                    val responseBody = response.body() ?: throw Exception("error")
                    input = responseBody.byteStream()
                    if (input == null) {
                        throw Exception("error")
                    }
                    // OkHttp returns -1 here when the length is unknown, and that value is passed
                    // to onProgress as the total.
                    val len: Long = responseBody.contentLength()
                    // The file is opened only after the status and body checks pass, so a failed
                    // response never truncates an existing file.
                    fos = FileOutputStream(file)
                    var current = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) {
                            break
                        } else {
                            fos.write(buf, 0, n)
                            current += n
                            // The value is copied into a val so each posted lambda keeps the count
                            // from its own chunk rather than a later one.
                            val done = current
                            callback?.let {
                                launchOnUI {
                                    it.onProgress(done, len)
                                }
                            }
                        }
                    }
                    fos.flush()
                    callback?.let {
                        launchOnUI {
                            it.onSuccess()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback?.let {
                        launchOnUI {
                            it.onFailure()
                        }
                    }
                } finally {
                    // Posted from finally, so onComplete follows both onSuccess and onFailure.
                    callback?.let {
                        launchOnUI {
                            it.onComplete()
                        }
                    }
                    // The two closes are guarded separately, so a failure closing one stream
                    // doesn't skip the other.
                    try {
                        input?.close()
                    } catch (e: IOException) {
                    }
                    try {
                        fos?.close()
                    } catch (e: IOException) {
                    }
                }
            }
        }
    })

}
