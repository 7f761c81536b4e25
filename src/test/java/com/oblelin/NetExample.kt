/*
 * Runs the client's HTTP calls, its two download paths and an ImgButton's touch animation end to
 * end, and prints what each gives instead of asserting. A MockWebServer stands in for the backend,
 * and Api.baseUrl must point at it before the first call. The upload step stores the sent bytes in
 * uploaded. The URL it returns is then fetched by download and again by a DownloadQueue, so both
 * downloads depend on the upload having run first. Each download is awaited through its final
 * callback, and the saved file is compared with the one sent. The server is shut down before the
 * button part, which needs no network.
 */
package com.oblelin

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.Transformation
import com.alibaba.fastjson.JSON
import com.oblelin.net.Api
import com.oblelin.net.DownloadCallback
import com.oblelin.net.DownloadQueue
import com.oblelin.net.DownloadQueueCallback
import com.oblelin.net.download
import com.oblelin.widget.ImgButton
import com.rd.veuisdk.Wait
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URLConnection
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Example: the HTTP client, the downloader and the download queue against a local server that
 * makes each reply from its request, then an ImgButton pressed and released in an Activity.
 * mvn -B -q test -Dtest=NetExample -Dsurefire.failIfNoSpecifiedTests=false -Dfile=FILE
 * (without -Dfile a 10000-byte file is made).
 */
@RunWith(RobolectricTestRunner::class)
class NetExample {
    /**
     * MockWebServer serves requests on its own threads, so this list is synchronized. An upload's
     * index in it is the N a later /files/N request reads back.
     */
    private val uploaded = Collections.synchronizedList(ArrayList<ByteString>())

    // echo: the form's fields; range: from..to; upload: what was sent; files/N: the Nth upload's bytes
    private val server = MockWebServer().apply {
        // JSON replies are wrapped as {code: 1, data: ...}, the envelope that ApiTest shows Api
        // treats as a success.
        setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body is read once here because three routes need it. A GET to /files/N
                // simply has an empty body.
                val body = request.body.readByteString()
                // Any path other than the three named ones is taken as /files/N and returns the
                // raw stored bytes with no JSON envelope, so a download gets exactly what was
                // uploaded. For example, from=1 and to=5 on /range answer [1, 2, 3, 4, 5].
                val data: Any = when (request.path) {
                    "/echo" -> form(body)
                    "/range" -> form(body).let { (it["from"]!!.toInt()..it["to"]!!.toInt()).toList() }
                    "/upload" -> upload(request.getHeader("Content-Type"), body)
                    else -> return MockResponse().setBody(Buffer().write(uploaded[request.path.substringAfter("/files/").toInt()]))
                }
                // Any data that fastjson can serialize is passed through as is: a map, a list or
                // the upload's summary.
                return MockResponse().setBody(JSON.toJSONString(mapOf("code" to 1, "data" to data)))
            }
        })
    }

    /** The posted form's fields. */
    private fun form(body: ByteString) = HttpUrl.parse("http://h/?" + body.utf8())!!.let { url ->
        url.queryParameterNames().associateWith { url.queryParameter(it) }
    }

    /** Keeps the multipart body's file part; answers its name, type, byte count and URL. */
    private fun upload(type: String, body: ByteString): Map<String, Any> {
        // Each search for a marker starts at a given offset, so later markers are looked for only
        // after the file name and never in earlier form parts.
        fun at(s: String, from: Int) = body.indexOf(ByteString.encodeUtf8(s), from)
        // The offsets skip the markers themselves: filename=" is 10 characters, "Content-Type: "
        // is 14 and the blank line is 4. For a part like filename="a.bin", then a Content-Type of
        // image/png, a blank line and DATA, name points at the a, mime at image/png and start at
        // the D.
        val name = at("filename=\"", 0) + 10
        val mime = at("Content-Type: ", name) + 14
        val start = at("\r\n\r\n", name) + 4
        // The file's bytes end where CRLF, two dashes and the boundary from the request's
        // Content-Type header begin. Only the first part that has a filename is kept.
        uploaded += body.substring(start, at("\r\n--" + type.substringAfter("boundary="), start))
        return mapOf("name" to body.substring(name, at("\"", name)).utf8(), "type" to body.substring(mime, at("\r\n", mime)).utf8(),
                "bytes" to uploaded.last().size(), "url" to "/files/${uploaded.size - 1}")
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With -Dfile absent or empty, a file of 10000 bytes is made. Its values count 0, 1, 2 and
        // so on, wrapping at 256 because toByte keeps the low 8 bits.
        val file = File(System.getProperty("file", "").ifEmpty {
            File(activity.cacheDir, "sample.bin").apply { writeBytes(ByteArray(10000) { it.toByte() }) }.path
        })
        println("file: $file (${file.length()} bytes)")
        // Keeps MockWebServer from logging every request at INFO level among the printed results.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        // server.url("/") ends in a slash. It is trimmed so that baseUrl has the same shape as in
        // ApiTest, where a call to user/info reaches the path /user/info.
        Api.baseUrl = server.url("/").toString().trimEnd('/')
        println("call echo: " + Api.call("echo", mapOf("name" to "playbox", "n" to 3)))
        println("callList range: " + Api.callList("range", mapOf("from" to 1, "to" to 5)))
        val reply = Api.upload("upload", mapOf(), file.path,
                URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")!!
        println("upload: $reply")
        // The reply's url is a path such as /files/0, and server.url resolves it against the
        // running server.
        val url = server.url(reply.getString("url")).toString()

        val events = Collections.synchronizedList(ArrayList<String>())
        // Progress callbacks overwrite this, so only the last count reached is printed.
        var progress = ""
        val target = File(activity.cacheDir, "download-" + file.name)
        download(url, target.path, object : DownloadCallback {
            override fun onStart() { events += "onStart" }
            override fun onProgress(currentByte: Long, totalBytes: Long) { progress = "$currentByte/$totalBytes" }
            override fun onSuccess() { events += "onSuccess" }
            override fun onComplete() { events += "onComplete" }
            override fun onFailure() { events += "onFailure" }
        })
        // Both outcomes are awaited, because DownloadTest shows a failed download also ends with
        // onComplete after onFailure.
        Wait.until { "onComplete" in events || "onFailure" in events }
        println("download: $events, last onProgress $progress, file ${target.length()} bytes, same as sent: ${target.readBytes().contentEquals(file.readBytes())}")

        // Clearing keeps the queue's events apart from the single download's. The progress value
        // is overwritten by the queue's callbacks.
        events.clear()
        val queued = File(activity.cacheDir, "queued-" + file.name)
        val queue = DownloadQueue(object : DownloadQueueCallback {
            override fun onStart(queue: DownloadQueue, url: String) { events += "onStart" }
            override fun onProgress(queue: DownloadQueue, url: String, currentByte: Long, totalBytes: Long) {
                progress = "$currentByte/$totalBytes"
            }
            override fun onDownloaded(queue: DownloadQueue, url: String, filename: String) { events += "onDownloaded" }
            override fun onFailure(queue: DownloadQueue, url: String) { events += "onFailure" }
        })
        // add returns whether the URL was queued, and getSize counts what is still in the queue.
        println("DownloadQueue.add: ${queue.add(url, queued.path)}, size ${queue.getSize()}")
        Wait.until { "onDownloaded" in events || "onFailure" in events }
        println("DownloadQueue: $events, last onProgress $progress, size ${queue.getSize()}, file ${queued.length()} bytes, same as sent: ${queued.readBytes().contentEquals(file.readBytes())}")
        server.shutdown()

        val button = ImgButton(activity).also { activity.setContentView(it) }
        // A press and then a release. Each touch gives the button an animation, which is read
        // right after that touch.
        for ((action, name) in listOf(MotionEvent.ACTION_DOWN to "down", MotionEvent.ACTION_UP to "up")) {
            val now = SystemClock.uptimeMillis()
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
            // the animation's first frame, then a frame once it has run (it holds its last look)
            val t = Transformation()
            // The first getTransformation call fixes the animation's start at now when no start
            // time was set. The call a second later then reads its end state, provided it lasts
            // under 1000 ms.
            button.animation.getTransformation(now, t)
            button.animation.getTransformation(now + 1000, t)
            // In Android's 3×3 matrix array, index 0 is the x scale and index 4 the y scale.
            val m = FloatArray(9).also { t.matrix.getValues(it) }
            println("ImgButton $name: alpha ${t.alpha}, scale ${m[0]}x${m[4]}")
        }
    }
}
