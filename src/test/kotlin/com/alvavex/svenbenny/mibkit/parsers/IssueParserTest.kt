/*
 * Tests two readers of issue XML: IssueParser.parse over an issue folder written into the app's
 * files, and LibraryItemInfo.populateIssueName over an in-memory stream. The first test expects
 * the GUID and keeps only verticals whose folder holds a vertical.xml, in issue.xml order. The
 * second expects the name scan to stop at an empty verticals element, return no link and still
 * take the brand as the issue name.
 */
package com.alvavex.svenbenny.mibkit.parsers

import com.alvavex.svenbenny.applib.LibraryItemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IssueParserTest {
    @Test
    fun readsGuidAndVerticalsAndDropsAVerticalWithoutVerticalXml() {
        val app = RuntimeEnvironment.getApplication()
        val issue = File(app.filesDir, "issue").apply { mkdirs() }
        File(issue, "issue.xml").writeText("""<?xml version="1.0" encoding="UTF-8"?>
<issue mib-version="6.70" orientation="auto" navigation-type="default"><issue-guid>TEST-1</issue-guid><brand>T</brand><device>x_1024x768</device>
<verticals><vertical link="v1" name="Page 1"/><vertical link="v2" name="Missing"/></verticals></issue>""")
        // mkdirs on assets also creates verticals/v1, and parentFile yields that v1 folder for
        // vertical.xml.
        val v1 = File(issue, "verticals/v1/assets").apply { mkdirs() }.parentFile
        File(v1, "vertical.xml").writeText("""<?xml version="1.0" encoding="UTF-8"?>
<vertical vertical-id="v1" orientation="auto"><tower><block id="b1" type="image" width="768" height="1024"><img src="page1.png" x="0" y="0" width="768" height="1024"/></block></tower>
<deck><slide slide-id="s1" height="1024"><block id="d1" type="image" width="768" height="1024"><img src="page1.png" width="768" height="1024"/></block></slide></deck></vertical>""")
        // v2 is listed in issue.xml and its folder exists, but it has no vertical.xml, so the
        // parser must leave it out.
        File(issue, "verticals/v2").mkdirs()

        val mibIssue = IssueParser.parse(issue.absolutePath, app.resources)

        assertEquals("TEST-1", mibIssue.issueGUID)
        // Only v1 remains; a dropped vertical does not leave a gap or a null entry in
        // verticalList.
        assertEquals(listOf("v1"), mibIssue.verticalList.map { it.id })
        assertEquals("Page 1", mibIssue.verticalList[0].name)
    }

    @Test
    fun anEmptyVerticalsElementEndsTheNameScan() {
        val info = LibraryItemInfo()
        // On its own thread: Robolectric's timeout only interrupts the test thread, which a spinning parse ignores.
        val link = CompletableFuture.supplyAsync { info.populateIssueName("<issue><brand>B</brand><verticals/></issue>".byteInputStream()) }
        // An empty verticals element gives no link, hence null. The 10 s bound makes a scan that
        // never ends fail with a TimeoutException.
        assertNull(link.get(10, TimeUnit.SECONDS))
        // The brand text becomes issueName even though no vertical was found.
        assertEquals("B", info.issueName)
    }
}
