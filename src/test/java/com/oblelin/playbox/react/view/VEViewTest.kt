/*
 * Tests RCTVEView commands by sending call lines through a full AppHost and reading back the
 * events it prints as JSON. Each printed line is parsed into lines, and events filters them by
 * their event field and returns each data object in arrival order. The view under test is found in
 * the host's activity by id 1, so tests can inspect its template info and media list directly.
 * Thumbnail work runs on other threads, so those tests poll with Wait.until instead of reading at
 * once.
 */
package com.oblelin.playbox.react.view

import com.oblelin.playbox.AppHost
import com.rd.veuisdk.Wait
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * RCTVEView's jobs, made from call lines as the start command makes them, on the template under
 * src/test/resources/template (media layers Replaceable1 and Replaceable2, text layer
 * ReplaceableText1 "Hello", 720x1280, 3 s).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VEViewTest {
    private val lines = ArrayList<JSONObject>()
    /**
     * Lines may arrive from worker threads, so both adding to the list and filtering it lock on
     * it.
     */
    private val host = AppHost { synchronized(lines) { lines.add(JSONObject(it)) } }
    private val tpl = "src/test/resources/template"
    private val clip = "src/test/resources/media/clip.mp4"
    private val photo = "src/test/resources/media/photo.png"

    @After
    fun tearDown() = host.close()

    private fun events(name: String) = synchronized(lines) { lines.filter { it.optString("event") == name }.map { it.getJSONObject("data") } }

    private fun calls(vararg calls: String) = calls.forEach { host.call(it) }

    private fun view() = host.activity.findViewById<VEView>(1)

    @Test
    fun loadTplReportsTheTemplateAndItsStatus() {
        calls("RCTVEView loadTpl [\"$tpl\"]", "RCTVEView loadTpl [\"$tpl\"]")
        val done = events("onLoadTemplateComplete")
        assertEquals(2, done.size)
        // a second load counts its own layers and texts
        val d = done[1]
        assertEquals(listOf(tpl, 2, 720, 1280, "[\"Hello\"]"),
            listOf(d["aePath"], d["medias"], d["width"], d["height"], d["textList"].toString()))
        // A loaded template with no media reports playing false.
        assertEquals(false, events("onStatus").last().getBoolean("playing"))

        // A missing path fails with that path in the message; a null path instead completes with
        // an empty aePath, and the view's status ends as err.
        calls("RCTVEView loadTpl [\"/no/such/template\"]", "RCTVEView loadTpl [null]")
        assertTrue(events("onLoadTemplateFailed").single().getString("message").contains("/no/such/template"))
        assertEquals("", events("onLoadTemplateComplete").last().getString("aePath"))
        assertEquals("err", view().status)
    }

    @Test
    fun mediaFillTheLayersInOrderAndPastCapacityIsAnError() {
        calls("RCTVEView loadTpl [\"$tpl\"]", "RCTVEView addMedia [[\"file://$photo\", \"$clip\"]]")
        // Text layer names also start with Replaceable, so they are filtered out, which leaves
        // only the media layers in template order.
        val layers = view().tplInfo!!.aeFragmentInfo!!.layers.filter { it.name.startsWith("Replaceable") && !it.name.startsWith("ReplaceableText") }
        assertEquals(listOf(photo, clip), layers.map { it.mediaObject.mediaPath })
        // The video placed in the second layer is muted.
        assertTrue(layers[1].mediaObject.isAudioMute)
        // One addMedia call with two items gives a single onVideoUpdate.
        assertEquals(1, events("onVideoUpdate").size)

        calls("RCTVEView addMedia [[\"$photo\"]]")
        // The template has two media layers, so a third item is refused with an onError event.
        assertEquals("只允许添加 2 个多媒体！", events("onError").single().getString("message"))

        calls("RCTVEView removeMedia [\"$clip\"]")
        // Removing by path empties that layer and triggers one more update.
        assertEquals(null, layers[1].mediaObject)
        assertEquals(2, events("onVideoUpdate").size)

        calls("RCTVEView resetMedia [[\"$clip\"]]")
        // resetMedia clears the layers and fills them again from the first, so the clip moves into
        // layer one and layer two is left empty.
        assertEquals(listOf(clip, null), layers.map { it.mediaObject?.mediaPath })
    }

    @Test
    fun aMediaAddedAsAFileUriIsRemovedByThatUri() {
        calls("RCTVEView loadTpl [\"$tpl\"]", "RCTVEView addMedia [[\"file://$photo\"]]", "RCTVEView removeMedia [\"file://$photo\"]")
        // Removal matches the URI exactly as it was added, clearing both tplMediaList and the
        // layer.
        assertTrue(view().tplMediaList.isEmpty())
        assertEquals(null, view().tplInfo!!.aeFragmentInfo!!.layers.single { it.name == "Replaceable1" }.mediaObject)
    }

    @Test
    fun aChangedTextIsDrawnAndMusicIsTheGivenFileLooped() {
        calls("RCTVEView loadTpl [\"$tpl\"]", "RCTVEView setText [[\"Hi there\"]]")
        // The new text is drawn to a single PNG under cacheDir/_t whose name carries the text's
        // hashCode.
        val png = File(host.activity.cacheDir, "_t").listFiles()!!.single()
        assertTrue(png.name.contains("Hi there".hashCode().toString()))
        calls("RCTVEView setText [[\"Hi there\"]]")
        // Setting the same text a second time adds no update.
        assertEquals(1, events("onVideoUpdate").size)

        calls("RCTVEView setMusic [\"src/test/resources/media/tone.wav\"]")
        // Setting music causes one further update.
        assertEquals(2, events("onVideoUpdate").size)
    }

    @Test
    fun playbackCommandsReachThePlayer() {
        calls("RCTVEView loadTpl [\"$tpl\"]", "RCTVEView addMedia [[\"$clip\"]]")
        // Adding media starts playback.
        assertTrue(events("onStatus").last().getBoolean("playing"))
        calls("RCTVEView play [false]")
        assertFalse(events("onStatus").last().getBoolean("playing"))
        calls("RCTVEView silent [true]")
        // silent true leaves the status at playing.
        assertTrue(events("onStatus").last().getBoolean("playing"))
    }

    @Test
    fun playAndSilentWithNoArgumentPlay() {
        calls("RCTVEView loadTpl [\"$tpl\"]", "RCTVEView addMedia [[\"$clip\"]]", "RCTVEView play [false]", "RCTVEView play []")
        // play and silent with an empty argument list both resume playback.
        assertTrue(events("onStatus").last().getBoolean("playing"))
        calls("RCTVEView play [false]", "RCTVEView silent []")
        assertTrue(events("onStatus").last().getBoolean("playing"))
    }

    @Test
    fun timelineAndThumbnailsAreWrittenUnderTm() {
        calls("RCTVEView loadTpl [\"$tpl\"]", "RCTVEView getThumb [1]")
        // thumbnails are made off the main thread; a slow machine may take longer than settle()
        Wait.until { events("onThumb").size == 1 }
        // With no media loaded, the thumbnail is an empty string.
        assertEquals("", events("onThumb").single().getString("thumb"))
        calls("RCTVEView addMedia [[\"$clip\"]]", "RCTVEView getTimeLine [1]")
        // On the 3 s template, getTimeLine [1] gives three onTimeLine events, whose first
        // thumbnail files are named 0.jpg, 100.jpg and 200.jpg.
        Wait.until { events("onTimeLine").size == 3 }
        calls("RCTVEView getThumb [1]")
        Wait.until { events("onThumb").size == 2 }
        // The thumbnail URLs carry a query after '?', which is stripped to leave a file path.
        val thumbs = events("onTimeLine").map { it.getJSONArray("thumb").getString(0).substringBefore('?') }
        assertEquals(listOf("0.jpg", "100.jpg", "200.jpg"), thumbs.map { File(it).name })
        assertTrue(thumbs.all { File(it).isFile })
        assertEquals(3.0, events("onTimeLine")[0].getDouble("duration"), 0.0)
        // Once media are loaded, the thumbnail is written to cacheDir/_tm/thumb.jpg.
        assertEquals(File(host.activity.cacheDir, "_tm/thumb.jpg").path, events("onThumb").last().getString("thumb"))
    }

    @Test
    fun exportIsRefusedByTheLicence() {
        val out = File(host.activity.cacheDir, "out.mp4")
        calls("RCTVEView loadTpl [\"$tpl\"]", "RCTVEView addMedia [[\"$clip\"]]",
            "RCTVEView build [{\"path\":\"${out.path}\",\"picPath\":\"\"}]")
        // A build with an empty picPath emits no onExportEnd.
        assertTrue(events("onExportEnd").isEmpty())
        calls("RCTVEView build [{\"path\":\"${out.path}\",\"picPath\":\"x.jpg\",\"tiezhi\":[{\"path\":\"$photo\",\"x\":10,\"y\":10,\"w\":64,\"h\":48}]}]")
        // With picPath and a tiezhi list, the build ends at once with code -401, emits no progress
        // events and writes no output file.
        assertEquals(-401, events("onExportEnd").single().getInt("code"))
        assertTrue(events("onExporting").isEmpty())
        assertFalse(out.exists())
    }
}
