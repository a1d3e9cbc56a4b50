/*
 * Drives MainActivity under Robolectric the way the phone would: from the launcher, through "open
 * with" ACTION_VIEW intents, through ACTION_SEND shares, and through the document picker and save
 * dialog. Each test starts a fresh activity with Schermo.avvia and delivers any later file with
 * controllo.newIntent. Before reading the screen, it calls Schermo.aspetta with the total tab
 * count expected so far, because that call polls until activity.schede has exactly that size and
 * every tab name is on screen. Replies from the picker and the save dialog are injected with
 * receiveResult on the request the activity started.
 */
package it.ralrerio.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Le strade dell'app, attraverso MainActivity come la apre il telefono. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AppTest {

    private fun vista(uri: Uri) = Intent(Intent.ACTION_VIEW, uri)

    /**
     * Texts come back in semantics-tree order, so indexOf compares positions on screen.
     */
    private fun testi(controllo: ActivityController<MainActivity>) = Schermo.testi(controllo.get())

    @Test
    fun ilSelettoreApreDueFileInDueSchede() {
        // A launcher start loads no file, so there is nothing to wait for before tapping.
        val controllo = Schermo.avvia(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        val activity = controllo.get()
        Schermo.tocca(activity, "Apri un file .p7m")
        // The tap must have started an activity for result; keeping that request lets
        // receiveResult route the reply back to it.
        val richiesta = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, richiesta.intent.action)
        // A multiple selection arrives as ClipData items rather than as the intent's data, and
        // both items must become tabs.
        val scelti = Intent().apply {
            clipData = ClipData.newRawUri("", Schermo.file("documento.pdf.p7m")).apply {
                addItem(ClipData.Item(Schermo.file("fattura.xml.p7m")))
            }
        }
        shadowOf(activity).receiveResult(richiesta.intent, Activity.RESULT_OK, scelti)
        Schermo.aspetta(activity, 2)
        assertTrue(testi(controllo).containsAll(listOf("documento.pdf.p7m", "fattura.xml.p7m")))
    }

    @Test
    fun apriConMostraIlFirmatarioEUnSecondoFileVaSopra() {
        val controllo = Schermo.avvia(vista(Schermo.file("documento.pdf.p7m")))
        Schermo.aspetta(controllo.get(), 1)
        val prima = testi(controllo)
        for (t in listOf("Mario Rossi", "RSSMRA80A01H501U", "Studio Rossi", "CA di Prova",
            "Documento intatto", "Firma verificata", "Salva «documento.pdf»")) {
            assertTrue("$t in $prima", t in prima)
        }
        controllo.newIntent(vista(Schermo.file("annidato.p7m")))
        Schermo.aspetta(controllo.get(), 2)
        val dopo = testi(controllo)
        // The range 0 until the index of the first file fails both when the nested file is missing
        // (-1) and when it is listed after the older tab, so the new tab must be on top.
        assertTrue(dopo.indexOf("annidato.p7m") in 0 until dopo.indexOf("documento.pdf.p7m"))
        assertTrue("Anna Bianchi" in dopo)
    }

    @Test
    fun condividiUnoOPiuAllegati() {
        val uno = Intent(Intent.ACTION_SEND).setType("application/pkcs7-mime")
            .putExtra(Intent.EXTRA_STREAM, Schermo.file("documento.pdf.p7m"))
        val controllo = Schermo.avvia(uno)
        Schermo.aspetta(controllo.get(), 1)
        val due = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(
            Intent.EXTRA_STREAM, arrayListOf(Schermo.file("fattura.xml.p7m"), Schermo.file("pem.p7m")),
        )
        controllo.newIntent(due)
        // Three is the one shared file plus the two from ACTION_SEND_MULTIPLE.
        Schermo.aspetta(controllo.get(), 3)
        assertTrue(testi(controllo).containsAll(listOf("documento.pdf.p7m", "fattura.xml.p7m", "pem.p7m")))
    }

    @Test
    fun quelCheNonSiLeggeDaUnaSchedaColMotivoESenzaBottoni() {
        // The file has a .p7m name but plain-text content, so it must be rejected by its content.
        val testo = File.createTempFile("lettera", ".p7m").apply { writeText("Cara Anna, ti scrivo.") }
        val controllo = Schermo.avvia(vista(Uri.fromFile(testo)))
        Schermo.aspetta(controllo.get(), 1)
        // The missing file still counts as a tab, which is why the wait below expects two.
        controllo.newIntent(vista(Uri.fromFile(File(testo.parentFile, "sparito.p7m"))))
        Schermo.aspetta(controllo.get(), 2)
        val t = testi(controllo)
        assertTrue("Questo file non è una busta firmata (.p7m)." in t)
        assertTrue(t.any { it.startsWith("Questo file non si trova più") })
        // Failed tabs must offer no save or open command.
        assertFalse(t.any { it.startsWith("Salva") || it.startsWith("Prova ad aprire") })
    }

    @Test
    fun salvaScriveIlDocumentoDoveDiceIlTelefono() {
        val controllo = Schermo.avvia(vista(Schermo.file("documento.pdf.p7m")))
        val activity = controllo.get()
        Schermo.aspetta(activity, 1)
        Schermo.tocca(activity, "Salva «documento.pdf»")
        val richiesta = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, richiesta.intent.action)
        // The suggested file name is the document name without .p7m.
        assertEquals("documento.pdf", richiesta.intent.getStringExtra(Intent.EXTRA_TITLE))
        val dove = File.createTempFile("salvato", ".pdf")
        shadowOf(activity).receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dove)))
        // No wait follows receiveResult, so the bytes must already be written when it returns.
        assertArrayEquals(File(Schermo.file("documento.pdf").path).readBytes(), dove.readBytes())
    }

    @Test
    fun provaAdAprireLaBustaRimastaDentroLaPassaAUnAltraApp() {
        val controllo = Schermo.avvia(vista(Schermo.file("sette.p7m")))
        val activity = controllo.get()
        Schermo.aspetta(activity, 1)
        // The innermost content here is still an envelope, so the save label names the envelope
        // instead of a document.
        assertTrue("Salva la busta" in testi(controllo))
        Schermo.tocca(activity, "Prova ad aprire il PDF")
        val passato = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, passato.action)
        // The content Uri path mirrors the cache file below: aperti/ followed by the file name.
        assertEquals("content://it.ralrerio.app.documenti/aperti/sette.p7m", passato.data.toString())
        assertEquals("application/pkcs7-mime", passato.type)
        assertTrue(passato.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val scritto = File(activity.cacheDir, "aperti/sette.p7m").readBytes()
        // The cached copy must hold the bytes of the first tab's lettura.contenuto.
        assertArrayEquals(activity.schede[0].lettura!!.contenuto, scritto)
    }

    @Test
    fun pulisciSvuotaLaListaETornaLaPresentazione() {
        val controllo = Schermo.avvia(vista(Schermo.file("documento.pdf.p7m")))
        Schermo.aspetta(controllo.get(), 1)
        Schermo.tocca(controllo.get(), "Pulisci")
        val t = testi(controllo)
        // Clearing removes every tab and shows the introduction text and the open command again.
        assertFalse("documento.pdf.p7m" in t)
        assertTrue("Apri un file .p7m" in t)
        assertTrue(t.any { it.startsWith("Apri i file firmati digitalmente") })
    }
}
