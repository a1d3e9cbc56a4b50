/*
 * Checks P7m.leggi on its own, fed raw bytes from the test resources. The tests cover the three
 * envelope encodings, nested layers, and the integrity and signature outcomes with their reasons.
 * They also cover rejections with their messages and the type and name given to the inner
 * document. Every expectation is read back from the Lettura that leggi returns: its strati, their
 * firmatari, documento, davero and contenuto.
 */
package it.ralrerio.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Le regole di P7m, attraverso leggi come la chiama l'app. */
class P7mTest {

    /**
     * The leading slash resolves the name from the classpath root, and !! fails the test if the
     * resource is missing.
     */
    private fun byte(nome: String) = P7mTest::class.java.getResource("/$nome")!!.readBytes()

    private val pdf = byte("documento.pdf")

    /**
     * single() throws unless there is exactly one layer with exactly one signer.
     */
    private fun unFirmatario(l: P7m.Lettura) = l.strati.single().firmatari.single()

    /**
     * Passes only if leggi throws Rifiutato, and returns its message for comparison.
     */
    private fun rifiuto(dato: ByteArray) =
        assertThrows(P7m.Rifiutato::class.java) { P7m.leggi(dato, "x.p7m") }.message!!

    @Test
    fun leFormeDellaBusta() {
        for ((file, forma) in listOf(
            "documento.pdf.p7m" to "DER",
            "fattura.xml.p7m" to "BER (lunghezza indefinita)",
            "pem.p7m" to "Base64",
        )) {
            val l = P7m.leggi(byte(file), file)
            assertEquals(file, forma, l.strati.single().forma)
            assertEquals(file, true, unFirmatario(l).integro)
            // For a plain document inside the envelope, davero equals documento.
            assertEquals(file, l.documento, l.davero)
        }
        // The Base64 form must decode to exactly the original PDF bytes.
        assertArrayEquals(pdf, P7m.leggi(byte("pem.p7m"), "pem.p7m").contenuto)
    }

    @Test
    fun gliStrati() {
        val due = P7m.leggi(byte("annidato.p7m"), "annidato.p7m")
        assertEquals(listOf("Anna Bianchi", "Mario Rossi"), due.strati.map { it.firmatari.single().chi })
        // Both layers must pass both the integrity check and the signature check.
        assertTrue(due.strati.all { s -> s.firmatari.all { it.integro == true && it.firma == true } })
        assertArrayEquals(pdf, due.contenuto)
        assertFalse(due.documento.eBusta)
        assertEquals(due.documento, due.davero)

        val sette = P7m.leggi(byte("sette.p7m"), "sette.p7m")
        assertEquals(6, sette.strati.size)
        assertTrue(sette.documento.eBusta)
        assertEquals("application/pkcs7-mime", sette.documento.mime)
        // When the innermost content is still an envelope, davero is null.
        assertNull(sette.davero)
    }

    @Test
    fun leProve() {
        val buono = byte("documento.pdf.p7m")
        // Scans every start offset from 0 to size minus the PDF length to find where the PDF sits
        // inside the DER envelope.
        val dove = (0..buono.size - pdf.size).first { buono.copyOfRange(it, it + pdf.size).contentEquals(pdf) }
        // copyOf leaves the original untouched, and changing one content byte breaks only the
        // digest.
        val cambiato = buono.copyOf().also { it[dove + 10]++ }
        val manomesso = unFirmatario(P7m.leggi(cambiato, "documento.pdf.p7m"))
        assertEquals(false, manomesso.integro)
        // The signature over the attributes still verifies even though the content digest no
        // longer matches.
        assertEquals(true, manomesso.firma)
        assertTrue(manomesso.perche.single().startsWith("L'impronta del documento non corrisponde"))

        val staccata = P7m.leggi(byte("staccato.p7m"), "staccato.p7m")
        // A detached signature carries no content, so integrity stays unknown (null) and davero is
        // null.
        assertNull(unFirmatario(staccata).integro)
        assertTrue(unFirmatario(staccata).perche.single().startsWith("Firma «staccata»"))
        assertNull(staccata.davero)

        val antica = unFirmatario(P7m.leggi(byte("senzaattributi.p7m"), "senzaattributi.p7m"))
        assertNull(antica.integro)
        assertNull(antica.firma)
        assertEquals(listOf("Firma senza attributi: forma antica."), antica.perche)

        val pss = unFirmatario(P7m.leggi(byte("pss.p7m"), "pss.p7m"))
        assertEquals("RSA-PSS", pss.algoritmo)
        assertEquals(true, pss.integro)
        // RSA-PSS checks integrity but leaves the signature unverified (null), with one reason.
        assertNull(pss.firma)
        assertTrue(pss.perche.single().startsWith("Firma RSA-PSS"))
    }

    @Test
    fun iRifiuti() {
        assertEquals("File vuoto.", rifiuto(byteArrayOf()))
        assertTrue(rifiuto(ByteArray(P7m.BYTE_MASSIMI + 1)).startsWith("File troppo grande"))
        assertEquals("Questo file non è una busta firmata (.p7m).", rifiuto(pdf))
        val intero = byte("documento.pdf.p7m")
        // Cutting the last 100 bytes must give a truncation message, not the generic rejection.
        assertTrue(rifiuto(intero.copyOf(intero.size - 100)).startsWith("Il file è troncato"))
    }

    @Test
    fun tipoENomeDelDocumento() {
        val documento = P7m.leggi(byte("documento.pdf.p7m"), "busta.p7m").documento
        // The name comes from the name passed to leggi, with .p7m replaced by the detected type's
        // extension.
        assertEquals(listOf("PDF", "application/pdf", "busta.pdf"), listOf(documento.tipo, documento.mime, documento.nome))
        val fattura = P7m.leggi(byte("fattura.xml.p7m"), "IT01234567890_FPR01.xml.p7m.P7M").documento
        assertEquals("fattura elettronica (XML)", fattura.tipo)
        assertEquals("application/xml", fattura.mime)
        // Both suffixes are removed, whatever their case.
        assertEquals("IT01234567890_FPR01.xml", fattura.nome)
    }
}
