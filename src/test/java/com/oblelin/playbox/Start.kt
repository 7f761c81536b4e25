/*
 * Reads the file named by the calls system property line by line, hands each line to AppHost and
 * prints every line the host emits; close runs only after the last call.
 */
package com.oblelin.playbox

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README):
 * mvn -B -q test -Dtest=Start -Dcalls=FILE -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the app and makes the calls of FILE, one a line, printing events and results.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AppHost.DeviceRetriever::class])
class Start {
    @Test
    fun start() {
        val host = AppHost { println(it) }
        File(System.getProperty("calls")).forEachLine { host.call(it) }
        host.close()
    }
}
