/*
 * Checks the pure update rules: when to prompt, when returning to the foreground triggers a check,
 * and how a saved stage resumes. It also covers manifest parsing and URL building, checksum
 * checking, size text and note cleanup. No network is involved, and each assertion pins one
 * boundary.
 */
package com.alvito.fee.core

import com.alvito.fee.core.UpdateFlow.Resume
import com.alvito.fee.core.UpdateFlow.Stage
import org.junit.Assert.*
import org.junit.Test
import java.security.MessageDigest

class UpdateRulesTest {
    // J15-J17: prompt, foreground gate, resume per stage, skip and drop decisions.
    @Test fun flowDecisions() {
        // With equal codes the prompt depends on the third argument, and a newer code prompts
        // regardless.
        assertTrue(UpdateFlow.shouldPrompt(24, 24, true))
        assertFalse(UpdateFlow.shouldPrompt(24, 24, false))
        assertTrue(UpdateFlow.shouldPrompt(25, 24, false))
        val gap = UpdateFlow.GAP_MS
        // A check needs at least GAP_MS since the last one. A last-check time later than now also
        // checks, and a third argument of true blocks the check.
        assertFalse(UpdateFlow.shouldCheckOnForeground(10_000 + gap - 1, 10_000, false))
        assertTrue(UpdateFlow.shouldCheckOnForeground(10_000 + gap, 10_000, false))
        assertTrue(UpdateFlow.shouldCheckOnForeground(5_000, 10_000, false))
        assertFalse(UpdateFlow.shouldCheckOnForeground(10_000 + gap, 10_000, true))
        // Only WAIT_PERM resumes, continuing when permission is now granted and asking again
        // otherwise; the other stages do nothing.
        assertEquals(Resume.CONTINUE, UpdateFlow.resume(Stage.WAIT_PERM, true))
        assertEquals(Resume.ASK_PERM, UpdateFlow.resume(Stage.WAIT_PERM, false))
        for (s in listOf(Stage.IDLE, Stage.ASKED, Stage.DOWNLOADING)) assertEquals(Resume.NOTHING, UpdateFlow.resume(s, true))
        assertTrue(UpdateFlow.canIgnore(false))
        assertFalse(UpdateFlow.canIgnore(true))
        // Of all stages, only ASKED is dropped when the host is destroyed.
        assertEquals(listOf(Stage.ASKED), Stage.values().filter { UpdateFlow.shouldDropOnHostDestroy(it) })
    }

    // J15/J16: manifest parsing and the URLs built from it.
    @Test fun manifestAndUrls() {
        // Malformed JSON, or a manifest without versionCode or url, gives null. The sha256 value
        // is trimmed and lowercased.
        assertNull(UpdateMeta.parse("{bad"))
        assertNull(UpdateMeta.parse("""{"url":"a.apk"}"""))
        assertNull(UpdateMeta.parse("""{"versionCode":5}"""))
        val i = UpdateMeta.parse("""{"versionCode":5,"versionName":"1.5","url":"a.apk","sha256":" ABCD "}""")!!
        assertEquals("abcd", i.sha256)
        // Newer means strictly greater than the installed code.
        assertTrue(UpdateMeta.isNewer(i, 4))
        assertFalse(UpdateMeta.isNewer(i, 5))
        // Absolute URLs are kept. Relative ones join the base with exactly one slash, whether or
        // not either side has one.
        assertEquals("https://cdn/x.apk", UpdateMeta.resolveUrl("http://h", "https://cdn/x.apk"))
        assertEquals("http://h/u/x.apk", UpdateMeta.resolveUrl("http://h/", "/u/x.apk"))
        assertEquals("http://h/u/x.apk", UpdateMeta.resolveUrl("http://h", "u/x.apk"))
        assertEquals("http://h/update/latest.json", UpdateMeta.manifestUrl("http://h/"))
    }

    // J17: the package checksum and the size text.
    @Test fun verifyAndSize() {
        val bytes = byteArrayOf(0, 1, 15, -1)
        // The expected hash is computed here as lowercase hex, so the test needs no fixed
        // constant.
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Null means accepted. An empty expected value is accepted, case is ignored, and a
        // mismatch returns a non-null message.
        assertNull(UpdateMeta.verify(bytes, ""))
        assertNull(UpdateMeta.verify(bytes, hex))
        assertNull(UpdateMeta.verify(bytes, hex.uppercase()))
        assertNotNull(UpdateMeta.verify(bytes, "0".repeat(64)))
        // 1536 KiB reads 1.5 MB, and whole values drop the decimal.
        assertEquals("1.5 MB", UpdateMeta.humanSize(1536L * 1024))
        assertEquals("2 KB", UpdateMeta.humanSize(2048))
        assertEquals("512 B", UpdateMeta.humanSize(512))
    }

    // J15: notes become clean bullet lines.
    @Test fun notesParse() {
        // The bullet marks "•", "*" and "-" and the bold markers are stripped. Lines are trimmed
        // and blank ones dropped, and null gives an empty list.
        assertEquals(listOf("a", "b", "c and d", "e"),
            UpdateNotes.parse("• a\r\n\r\n* b\n- **c** and **d**\n  e  "))
        assertEquals(emptyList<String>(), UpdateNotes.parse(null))
    }
}
