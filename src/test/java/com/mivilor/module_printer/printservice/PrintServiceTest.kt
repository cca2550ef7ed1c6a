/*
 * Drives CupsPrintService through its binder interface the way Android's print spooler does, with
 * Spooler as the client that receives printers and job states. setUp starts an mDNS responder and
 * an IPP printer, points GROUP_ADDRESS and GROUP_PORT at the responder on loopback before the
 * service is created, binds the service and registers the client. tearDown destroys the discovery
 * session and stops both peers. discover() opens a session and waits until the responder has
 * answered at least three queries and exactly one printer has arrived. The tests check the
 * capabilities read during state tracking, the merging of http and https records, and a queued job
 * reaching the printer.
 */
package com.mivilor.module_printer.printservice

import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import com.mivilor.module_printer.detect.Merger
import com.mivilor.module_printer.detect.PrinterRec
import com.mivilor.module_printer.model.service.GROUP_ADDRESS
import com.mivilor.module_printer.model.service.GROUP_PORT
import com.mivilor.module_printer.until
import com.norrovik.printService.resetRouter
import com.norrovik.stubs.IppPrinter
import com.norrovik.stubs.MdnsResponder
import com.norrovik.stubs.StubData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Plays Android's print spooler: the client side of the print service it binds. */
class Spooler : IPrintServiceClient.Stub() {
    /**
     * Keyed by printer id in insertion order, so a printer added again with new capabilities
     * replaces its entry.
     */
    val printers = linkedMapOf<PrinterId, PrinterInfo>()
    /**
     * queue() puts each job here before notifying the service, so setPrintJobState finds it;
     * getValue throws for an unknown id.
     */
    val jobs = mutableMapOf<PrintJobId, PrintJobInfo>()
    /**
     * Records every state change in order; the job test expects STARTED followed by COMPLETED.
     */
    val states = mutableListOf<Int>()
    /**
     * Bytes given to the service when it asks for a job's data; empty unless a test sets them.
     */
    var document = ByteArray(0)

    override fun getPrintJobInfos() = jobs.values.toList()
    override fun getPrintJobInfo(id: PrintJobId) = jobs[id]
    override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
        jobs.getValue(id).state = state
        states += state
        return true
    }
    override fun setPrintJobTag(id: PrintJobId, tag: String?) = true
    override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) {
        // Under Robolectric the pipe is a file: the bytes are written before the service reads it.
        ParcelFileDescriptor.AutoCloseOutputStream(fd.dup()).use { it.write(document) }
    }
    override fun setProgress(id: PrintJobId, progress: Float) {}
    override fun setStatus(id: PrintJobId, status: CharSequence?) {}
    override fun setStatusRes(id: PrintJobId, res: Int, pkg: CharSequence?) {}
    override fun onPrintersAdded(list: ParceledListSlice<*>) = list.list.forEach { (it as PrinterInfo).let { p -> printers[p.id] = p } }
    override fun onPrintersRemoved(list: ParceledListSlice<*>) = list.list.forEach { printers.remove(it as PrinterId) }
    override fun onCustomPrinterIconLoaded(id: PrinterId, icon: Icon?) {}
}

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    private val data = StubData.load()
    private val responder = MdnsResponder(data.printers)
    private val ipp = IppPrinter(data.printers[0])
    private val spooler = Spooler()
    private lateinit var service: IPrintService

    @Before
    fun setUp() {
        responder.start()
        ipp.start()
        // These are set before the service is created so that discovery queries go to the local
        // responder.
        GROUP_ADDRESS = "127.0.0.1"
        GROUP_PORT = responder.port
        val printService = Robolectric.buildService(CupsPrintService::class.java).create().get()
        // onBind with the print service action returns the binder, and asInterface wraps it for
        // in-process calls.
        service = IPrintService.Stub.asInterface(printService.onBind(Intent(PrintService.SERVICE_INTERFACE)))
        service.setClient(spooler)
    }

    @After
    fun tearDown() {
        service.destroyPrinterDiscoverySession()
        responder.stop()
        ipp.stop()
        resetRouter()
    }

    private fun discover(): PrinterInfo {
        service.createPrinterDiscoverySession()
        service.startPrinterDiscovery(arrayListOf())
        // single() below then fails if discovery added more than one printer.
        until { responder.queries >= 3 && spooler.printers.isNotEmpty() }
        return spooler.printers.values.single()
    }

    @Test
    fun discoveryAddsPrinterAndTrackingReadsItsCapabilities() {
        val printer = discover()
        assertEquals("中盈ZY1900NW", printer.name)
        assertEquals("http://127.0.0.2:631/printers/ZY1900NW", printer.id.localId)
        // Discovery alone reports two media sizes; full capabilities arrive only with state
        // tracking.
        assertEquals(listOf("ISO_A4", "ISO_A5"), printer.capabilities!!.mediaSizes.map { it.id })

        service.startPrinterStateTracking(printer.id)
        // Tracking sends the printer again with capabilities read from the IPP printer, and the
        // test waits until three media sizes are listed.
        until { spooler.printers.getValue(printer.id).capabilities!!.mediaSizes.size == 3 }
        val caps = spooler.printers.getValue(printer.id).capabilities!!
        assertEquals("iso_a4_210x297mm", caps.defaults.mediaSize!!.id)
        // Widths are in thousandths of an inch, so US Letter at 8.5 inches is 8500.
        assertEquals(8500, caps.mediaSizes.first { it.id == "na_letter_8.5x11in" }.widthMils)
        assertEquals(listOf(203, 300, 600), caps.resolutions.map { it.horizontalDpi })
        assertEquals(300, caps.defaults.resolution!!.horizontalDpi)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME or PrintAttributes.COLOR_MODE_COLOR, caps.colorModes)
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, caps.defaults.colorMode)
        // Minimum margins are also in mils: 118 on the left and right, 165 on the top and bottom.
        assertEquals(118, caps.minMargins.leftMils)
        assertEquals(165, caps.minMargins.topMils)
        assertEquals(118, caps.minMargins.rightMils)
        assertEquals(165, caps.minMargins.bottomMils)
    }

    @Test
    fun mergerKeepsHttpRecordsMissingFromHttps() {
        val https = mutableListOf(PrinterRec("b", "https", "10.0.0.2", 631, "q"))
        // "b" already exists over https, so its http record is dropped; "a" exists only over http,
        // so it is kept, and the result lists a before b.
        Merger().merge(listOf(PrinterRec("b", "http", "10.0.0.2", 631, "q"), PrinterRec("a", "http", "10.0.0.3", 631, "q")), https)
        assertEquals(listOf("a (http on 10.0.0.3)", "b (https on 10.0.0.2)"), https.map { it.toString() })
    }

    private fun queue(printer: PrinterInfo): PrintJobInfo {
        val job = PrintJobInfo()
        // A new id per call, so the second job below does not replace the first in the spooler's
        // map.
        job.id = PrintJobId()
        job.printerId = printer.id
        job.state = PrintJobInfo.STATE_QUEUED
        job.label = "invoice"
        job.documentInfo = PrintDocumentInfo.Builder("invoice.pdf").build()
        spooler.jobs[job.id] = job
        service.onPrintJobQueued(job)
        return job
    }

    @Test
    fun queuedJobReachesPrinterAndCompletes() {
        // Read relative to the working directory, the same path the other tests use.
        spooler.document = File("stubs/data/invoice.pdf").readBytes()
        val printer = discover()
        val job = queue(printer)
        until { job.state == PrintJobInfo.STATE_COMPLETED }
        // The IPP printer must have received exactly one job, with the same bytes the spooler
        // handed over.
        assertTrue(ipp.jobs.single().contentEquals(spooler.document))
        assertEquals(listOf(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), spooler.states)

        // With the IPP printer stopped, the next job must end in the failed state.
        ipp.stop()
        val failing = queue(printer)
        until { failing.state == PrintJobInfo.STATE_FAILED }
    }
}
