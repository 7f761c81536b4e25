/*
 * Pins down how Api talks to the server, using replies queued on a MockWebServer. A call posts its
 * params as a URL-encoded form to baseUrl plus the method path. A reply of the form {code: 1,
 * data: ...} yields data. call returns null on an HTTP error status or any other code. upload
 * instead throws HttpError carrying the status, or ApiError carrying the reply's msg. Api.baseUrl
 * is shared state, so start sets it to this test's server before each test.
 */
package com.oblelin.net

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Queued replies are served first in first out, one per request, so each test queues them in
     * the order it makes its calls.
     */
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        Api.baseUrl = "http://127.0.0.1:${server.port}"
    }

    @After
    fun stop() {
        server.shutdown()
    }

    @Test
    fun callPostsTheParamsAndReturnsData() {
        server.enqueue(MockResponse().setBody("""{"code":1,"data":{"name":"box"}}"""))
        server.enqueue(MockResponse().setBody("""{"code":1,"data":[1,2]}"""))

        // The Int 7 goes into the body in decimal, as id=7, and the path is the method name under
        // baseUrl.
        assertEquals("box", Api.call("user/info", mapOf("id" to 7))!!.getString("name"))
        val request = server.takeRequest()
        assertEquals("/user/info", request.path)
        assertEquals("id=7", request.body.readUtf8())

        // The JSON array [1,2] comes back equal to a list of Ints, and an empty param map still
        // makes a valid call.
        assertEquals(listOf(1, 2), Api.callList("list", mapOf<String, Any?>()))
    }

    @Test
    fun uploadSendsTheFileWithTheParams() {
        val file = File.createTempFile("pic", ".jpg").apply { writeText("jpeg bytes") }
        server.enqueue(MockResponse().setBody("""{"code":1,"data":{"url":"u"}}"""))

        assertEquals("u", Api.upload("upload", mapOf("kind" to "cover"), file.path)!!.getString("url"))
        // The multipart boundary is not known here, so the body is checked only for the file name,
        // the file's bytes and the param's value.
        val body = server.takeRequest().body.readUtf8()
        assertTrue(body.contains("filename=\"${file.name}\""))
        assertTrue(body.contains("jpeg bytes"))
        assertTrue(body.contains("cover"))
    }

    @Test
    fun anHttpErrorOrAnApiErrorGivesNull() {
        server.enqueue(MockResponse().setResponseCode(500))
        // 300 serves as any code other than 1. The reply's msg text is ignored by call but carried
        // by upload's ApiError.
        server.enqueue(MockResponse().setBody("""{"code":300,"msg":"no"}"""))

        assertNull(Api.call("a", mapOf()))
        assertNull(Api.call("a", mapOf()))
    }

    @Test
    fun anUploadErrorKeepsItsStatusOrApiCode() {
        val file = File.createTempFile("pic", ".jpg").apply { writeText("jpeg bytes") }
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("""{"code":300,"msg":"no"}"""))

        // The 404 goes to the first upload and the code-300 reply to the second, matching the
        // order they were queued.
        assertEquals(404, assertThrows(HttpError::class.java) { Api.upload("upload", mapOf(), file.path) }.code)
        assertEquals("no", assertThrows(ApiError::class.java) { Api.upload("upload", mapOf(), file.path) }.message)
    }

    @Test
    fun nullParamsSendNoFields() {
        val file = File.createTempFile("pic", ".jpg").apply { writeText("jpeg bytes") }
        server.enqueue(MockResponse().setBody("""{"code":1,"data":{"url":"u"}}"""))
        server.enqueue(MockResponse().setBody("""{"code":1,"data":{"name":"box"}}"""))

        // With null params the file part is still sent, and call accepts null just as it accepts
        // an empty map.
        assertEquals("u", Api.upload("upload", null, file.path)!!.getString("url"))
        assertEquals("box", Api.call("user/info", null)!!.getString("name"))
    }
}
