/*
 * Checks AlvaZaAuth's licence answers in a Robolectric app context after init with a key and
 * secret. Deleting the private "alvaza" dir makes enableEditorBase report AUTH_NONACTIVATED and
 * run init again, after which export stays off with AUTH_NONACTIVATED_STR as its message. An empty
 * app key instead yields AUTH_EXPIRED.
 */
package com.alvaza.base.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlvaZaAuthTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theLicenceServerRefusesAndInitRunsAgain() {
        AlvaZaAuth.init(context, "appkey", "secret");
        File dir = context.getDir("alvaza", Context.MODE_PRIVATE);
        // File.delete removes a directory only when it is empty, so this also asserts that init
        // left no files in it.
        assertTrue(dir.delete());

        assertEquals(AlvaZaAuth.AUTH_NONACTIVATED, AlvaZaAuth.enableEditorBase());
        // reinit went through init again, which makes the private dir anew
        assertTrue(dir.isDirectory());
        assertFalse(AlvaZaAuth.exportEnable());
        assertEquals(AlvaZaAuth.AUTH_NONACTIVATED_STR, AlvaZaAuth.exportFailedMsg());
    }

    @Test
    public void withoutAKeyTheServerIsNotAsked() {
        AlvaZaAuth.init(context, "", "secret");
        // the server would answer AUTH_NONACTIVATED; the Java side answers AUTH_EXPIRED itself
        assertEquals(AlvaZaAuth.AUTH_EXPIRED, AlvaZaAuth.enableEditorBase());
    }
}
