/*
 * Checks download and DownloadQueue against a MockWebServer: the bytes written, the order of the
 * callbacks, and that every callback runs on the main looper thread. Callbacks append to events
 * while holding its monitor, because the download works on another thread. add also records in
 * offMain any callback that ran elsewhere. Each test queues one reply, starts a download, and
 * blocks in Wait.until for the final event before asserting. The target is a fresh empty temp
 * file, so a failure that leaves it alone reads back as the empty string.
 */
package com.oblelin.net

import android.os.Looper
import com.rd.veuisdk.Wait
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * The server is started at construction so server.url works at once. JUnit makes a new
     * instance, with a new server and file, for each test.
     */
    private val server = MockWebServer().apply { start() }
    private val file = File.createTempFile("download", ".bin")
    private val events = mutableListOf<String>()
    // the callbacks that ran off the main thread
    private val offMain = mutableListOf<String>()

    @After
    fun stop() {
        server.shutdown()
    }

    /**
     * The check holds the same lock as add, so it never reads the list while a callback is
     * appending.
     */
    private fun waitFor(event: String) = Wait.until { synchronized(events) { event in events } }

    private fun add(event: String) = synchronized(events) {
        events.add(event)
        // Only the event's kind is kept, without progress counts, so for example "progress
        // 10/5000" is recorded as "progress".
        if (!Looper.getMainLooper().isCurrentThread) offMain.add(event.substringBefore(' '))
    }

    private val callback = object : DownloadCallback {
        override fun onStart() { add("start") }
        override fun onProgress(currentByte: Long, totalBytes: Long) { add("progress $currentByte/$totalBytes") }
        override fun onSuccess() { add("success") }
        override fun onComplete() { add("complete") }
        override fun onFailure() { add("failure") }
    }

    @Test
    fun downloadWritesTheFileAndReportsEachStep() {
        val body = "x".repeat(5000)
        server.enqueue(MockResponse().setBody(body))

        download(server.url("/a.zip").toString(), file.path, callback)
        waitFor("complete")

        assertEquals(body, file.readText())
        assertEquals("start", events.first())
        // For the 5000-byte body, the last progress report gives 5000 of 5000, so the total and
        // the final count both equal the body length.
        assertEquals("progress 5000/5000", events.last { it.startsWith("progress") })
        assertEquals(listOf("success", "complete"), events.takeLast(2))
        assertEquals(listOf<String>(), offMain)
    }

    @Test
    fun aFailedRequestCallsOnFailure() {
        // The connection is dropped before any status is sent. start has already run by then, so
        // failure and complete follow it.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))

        download(server.url("/a.zip").toString(), file.path, callback)
        waitFor("complete")
        assertEquals(listOf("start", "failure", "complete"), events)
        assertEquals(listOf<String>(), offMain)
    }

    @Test
    fun anErrorStatusIsAFailureAndLeavesTheFileAlone() {
        server.enqueue(MockResponse().setResponseCode(404).setBody("not found"))

        download(server.url("/a.zip").toString(), file.path, callback)
        waitFor("complete")
        // A 404 still ends with failure then complete, and its "not found" body is never written
        // to the file.
        assertEquals(listOf("failure", "complete"), events.takeLast(2))
        assertEquals("", file.readText())
    }

    @Test
    fun theQueueDownloadsAndRefusesAUrlAlreadyQueued() {
        server.enqueue(MockResponse().setBody("zip"))
        val queue = DownloadQueue(object : DownloadQueueCallback {
            override fun onStart(queue: DownloadQueue, url: String) {}
            override fun onProgress(queue: DownloadQueue, url: String, currentByte: Long, totalBytes: Long) {}
            override fun onDownloaded(queue: DownloadQueue, url: String, filename: String) {
                synchronized(events) { events.add("downloaded $filename") }
            }
            override fun onFailure(queue: DownloadQueue, url: String) {}
        })
        val url = server.url("/b.zip").toString()

        assertTrue(queue.add(url, file.path))
        // The same URL is refused while its first download is still in the queue.
        assertFalse(queue.add(url, file.path))
        waitFor("downloaded ${file.path}")
        assertEquals("zip", file.readText())
        // Once onDownloaded has run, the finished entry has left the queue.
        assertEquals(0, queue.getSize())
    }
}
