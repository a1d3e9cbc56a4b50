/*
 * Reads PKCS#7 signed envelopes, raw or Base64-wrapped and possibly nested, and reports for each
 * signer who signed and whether the checks passed. leggi drives the flow: unoStrato uses
 * forseBase64 and signedData to reach the SignedData node through the byte parser uno, then builds
 * one Firmatario per SignerInfo with unFirmatario. The content of one layer becomes the input of
 * the next, until it is no longer an envelope or six layers have been opened. cheCosE then labels
 * the final bytes. Malformed structure is thrown as Rifiutato, while failed or impossible
 * cryptographic checks go into each signer's perche list.
 */
package it.ralrerio.app

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

/**
 * Legge le buste firmate .p7m e riferisce i fatti di ogni firma.
 *
 * Niente librerie esterne: la busta si legge a mano, byte per byte.
 */
object P7m {
    /**
     * 20 × 1024 × 1024 bytes, the limit leggi checks before any parsing.
     */
    const val BYTE_MASSIMI = 20_971_520
    /**
     * Cap on the number of nested envelopes leggi opens; anything deeper is returned as the
     * content and labelled as another envelope.
     */
    private const val STRATI_MASSIMI = 6
    /**
     * Length byte meaning "indefinite length, ended by two zero bytes"; lunghezza reports it as
     * -1.
     */
    private const val INDEFINITA = 0x80
    /**
     * Content type that signedData requires as the first child of the root node.
     */
    private const val SIGNED_DATA = "1.2.840.113549.1.7.2"

    /** Un pezzo del file p7m: un numero col suo contenuto e i pezzi annidati dentro. */
    class Nodo(
        val classe: Int, val numero: Int, val costruito: Boolean,
        val valore: ByteArray, val crudo: ByteArray,
    ) {
        /**
         * Filled only for constructed nodes, in file order, by uno; primitive nodes keep it empty.
         */
        val figli = mutableListOf<Nodo>()
    }

    /** La busta è rotta, troncata o malformata (≠ "crittograficamente rotta", che è dentro `perche`). */
    class Rifiutato(messaggio: String) : Exception(messaggio)

    /**
     * Returns the decoded length and the index just after the length bytes. Short form: 0x05 gives
     * 5. Long form: 0x82 0x01 0x00 gives n = 2, length 256, next index i + 3. More than 4 length
     * bytes, or too few bytes left, is rejected.
     */
    private fun lunghezza(dato: ByteArray, i: Int): Pair<Int, Int> {
        if (i >= dato.size) throw Rifiutato("Il file finisce prima del previsto.")
        val primo = dato[i].toInt() and 0xFF
        if (primo < 0x80) return primo to i + 1
        if (primo == INDEFINITA) return -1 to i + 1
        val n = primo and 0x7F
        if (n <= 4) {
            val inizio = i + 1
            val fine = inizio + n
            if (fine <= dato.size) {
                var lungh = 0
                for (k in 0 until n) lungh = (lungh shl 8) or (dato[inizio + k].toInt() and 0xFF)
                return lungh to fine
            }
        }
        throw Rifiutato("Il file non è una busta valida.")
    }

    /**
     * Parses one tag-length-value element at i and returns the node with the index just past it,
     * recursing into constructed children. Tag byte 0x30 gives classe 0, costruito true, numero
     * 16; 0xA0 gives classe 2, numero 0, the context [0] the other methods test for.
     */
    private fun uno(dato: ByteArray, i: Int, profondita: Int = 0): Pair<Nodo, Int> {
        // Una busta vera non supera qualche decina di livelli: oltre, è malformata o ostile.
        if (profondita > 40) throw Rifiutato("Busta troppo annidata.")
        if (i >= dato.size) throw Rifiutato("Il file finisce prima del previsto.")
        val b = dato[i].toInt() and 0xFF
        val numero = b and 0x1F
        // Tag numbers that continue into further bytes are not handled, so any such element
        // rejects the whole file.
        if (numero == 0x1F) throw Rifiutato("Busta in forma non supportata.")
        val classe = (b shr 6) and 0x03
        val costruito = (b and 0x20) != 0
        val (lungh, c) = lunghezza(dato, i + 1)
        // Indefinite length: children are read one after another until a pair of zero bytes, so
        // valore stops before that pair while crudo includes it and the returned index skips it.
        if (lungh < 0) {
            // Only constructed elements may use indefinite length; a primitive one has no children
            // to find the end with.
            if (!costruito) throw Rifiutato("Il file non è una busta valida.")
            val figli = mutableListOf<Nodo>()
            var j = c
            while (true) {
                // Both bytes of the end marker must exist, otherwise the loop would read past the
                // array.
                if (j + 1 >= dato.size) {
                    throw Rifiutato("Il file è troncato: manca la fine di un pezzo.")
                }
                if (dato[j].toInt() == 0 && dato[j + 1].toInt() == 0) break
                val (f, nuova) = uno(dato, j, profondita + 1); figli.add(f); j = nuova
            }
            val n = Nodo(classe, numero, true, dato.copyOfRange(c, j), dato.copyOfRange(i, j + 2))
            n.figli.addAll(figli)
            return n to (j + 2)
        }
        // Definite length: the content must fit inside the array, and constructed content is split
        // into children up to exactly fine.
        val fine = c + lungh
        if (fine > dato.size) throw Rifiutato("Il file è troncato: manca un pezzo della busta.")
        val n = Nodo(classe, numero, costruito, dato.copyOfRange(c, fine), dato.copyOfRange(i, fine))
        if (costruito) {
            var j = c
            while (j < fine) { val (f, nuova) = uno(dato, j, profondita + 1); j = nuova; n.figli.add(f) }
        }
        return n to fine
    }

    /**
     * Parses only the first element from offset 0; any bytes after it are ignored.
     */
    fun albero(dato: ByteArray): Nodo = uno(dato, 0).first

    /** Ricompone il contenuto di un pezzo, anche se spezzettato in più pezzi. */
    fun byteDi(nodo: Nodo): ByteArray {
        if (!nodo.costruito) return nodo.valore
        var t = ByteArray(0)
        for (f in nodo.figli) t += byteDi(f)
        return t
    }

    /**
     * Decodes an object identifier: the first byte gives the first two arcs (byte / 40 and byte %
     * 40), then 7-bit groups accumulate until a byte without the high bit. Example: 0x2A 0x86 0x48
     * gives "1.2", then 0x86 adds 6 and 0x48 makes 6 × 128 + 72 = 840, so "1.2.840". An empty
     * value gives "".
     */
    private fun oid(nodo: Nodo): String {
        val v = nodo.valore
        if (v.isEmpty()) return ""
        val primo = v[0].toInt() and 0xFF
        val parti = mutableListOf("${primo / 40}", "${primo % 40}")
        var x = 0L
        for (idx in 1 until v.size) {
            val b = v[idx].toLong() and 0xFF
            x = (x shl 7) or (b and 0x7F)
            if (b and 0x80 == 0L) { parti += x.toString(); x = 0 }
        }
        return parti.joinToString(".")
    }

    /**
     * Tag 30 (BMPString) is two-byte big-endian text; every other string type is read as UTF-8.
     */
    private fun testo(nodo: Nodo): String =
        if (nodo.numero == 30) String(nodo.valore, Charsets.UTF_16BE).trim()
        else String(nodo.valore, Charsets.UTF_8).trim()

    /**
     * Turns a UTC time (tag 23, two-digit year) or a generalized time into "dd/mm/yyyy hh:mm UTC",
     * cutting at "Z" or "+". A two-digit year of 50 or more gets "19" in front, 49 or less "20".
     * Strings shorter than 12 characters after that are returned unchanged.
     */
    private fun quando(nodo: Nodo): String {
        val grezzo = String(nodo.valore, Charsets.US_ASCII).trim()
        var s = grezzo.substringBefore("Z").substringBefore("+")
        if (nodo.numero == 23 && s.length >= 10) {
            val anno = s.substring(0, 2).toIntOrNull() ?: 0
            s = (if (anno >= 50) "19" else "20") + s
        }
        if (s.length < 12) return grezzo
        return "${s.substring(6, 8)}/${s.substring(4, 6)}/${s.substring(0, 4)} " +
            "${s.substring(8, 10)}:${s.substring(10, 12)} UTC"
    }

    /**
     * Name attributes kept by nomeX500, under the keys read by chiE, codiceFiscale and
     * unFirmatario; any other attribute is skipped.
     */
    private val NOMI = mapOf(
        "2.5.4.3" to "nomeComune", "2.5.4.4" to "cognome", "2.5.4.42" to "nome",
        "2.5.4.5" to "codice", "2.5.4.6" to "paese", "2.5.4.10" to "organizzazione",
        "2.5.4.11" to "reparto", "2.5.4.97" to "codiceOrganizzazione",
    )

    /**
     * Each pair holds the name for MessageDigest and the prefix used to build the Signature
     * algorithm name, as in "SHA256withRSA".
     */
    private val IMPRONTE = mapOf(
        "1.3.14.3.2.26" to ("SHA-1" to "SHA1"),
        "2.16.840.1.101.3.4.2.1" to ("SHA-256" to "SHA256"),
        "2.16.840.1.101.3.4.2.2" to ("SHA-384" to "SHA384"),
        "2.16.840.1.101.3.4.2.3" to ("SHA-512" to "SHA512"),
        "2.16.840.1.101.3.4.2.4" to ("SHA-224" to "SHA224"),
    )

    /**
     * Only "RSA" and "ECDSA" lead to a signature check in unFirmatario; "RSA-PSS" is only noted,
     * and an unlisted identifier becomes "sconosciuto".
     */
    private val FIRME = mapOf(
        "1.2.840.113549.1.1.1" to "RSA", "1.2.840.113549.1.1.5" to "RSA",
        "1.2.840.113549.1.1.11" to "RSA", "1.2.840.113549.1.1.12" to "RSA",
        "1.2.840.113549.1.1.13" to "RSA", "1.2.840.113549.1.1.14" to "RSA",
        "1.2.840.10045.4.1" to "ECDSA", "1.2.840.10045.4.3.2" to "ECDSA",
        "1.2.840.10045.4.3.3" to "ECDSA", "1.2.840.10045.4.3.4" to "ECDSA",
        "1.2.840.113549.1.1.10" to "RSA-PSS",
    )

    /**
     * Pulls fields out of a certificate node by position inside its first child: after the
     * optional [0] version, index 0 is the serial, 2 the issuer, 3 the validity and 4 the subject.
     * Too few children throws here, and unoStrato then drops that certificate.
     */
    private class Certificato(nodo: Nodo) {
        private val pezzi: List<Nodo> = nodo.figli[0].figli.let { tutti ->
            if (tutti.isNotEmpty() && tutti[0].classe == 2 && tutti[0].numero == 0) {
                tutti.drop(1) // salta la versione [0] EXPLICIT
            } else {
                tutti
            }
        }
        val seriale: ByteArray = pezzi[0].valore
        val emittente: Nodo = pezzi[2]
        val emittenteCrudo: ByteArray = pezzi[2].crudo
        val validita: Nodo = pezzi[3]
        val soggetto: Nodo = pezzi[4]

        // Parsed again with the platform's X.509 factory only to obtain the public key; on any
        // failure it is null and the signature check is skipped.
        val x509: X509Certificate? = try {
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(nodo.crudo))
                as X509Certificate
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Walks each RDN set and each type/value pair; when a name type repeats, the first value is
     * kept.
     */
    private fun nomeX500(nodo: Nodo): Map<String, String> {
        val risultato = mutableMapOf<String, String>()
        for (rdn in nodo.figli) {
            for (ava in rdn.figli) {
                if (ava.figli.size == 2) {
                    val nome = NOMI[oid(ava.figli[0])] ?: continue
                    if (nome !in risultato) risultato[nome] = testo(ava.figli[1])
                }
            }
        }
        return risultato
    }

    /**
     * Strips at most one leading prefix, compared without regard to case: "tinit-ABC" becomes
     * "ABC". A missing code gives "".
     */
    private fun codiceFiscale(nome: Map<String, String>): String {
        var cf = nome["codice"]?.trim() ?: ""
        for (prefisso in listOf("TINIT-", "IT:", "TIN-", "CF:")) {
            if (cf.uppercase().startsWith(prefisso)) { cf = cf.substring(prefisso.length); break }
        }
        return cf
    }

    /**
     * Given name plus surname when both are present, otherwise common name, organization, surname,
     * or "".
     */
    private fun chiE(nome: Map<String, String>): String {
        val n = nome["nome"]
        val c = nome["cognome"]
        if (!n.isNullOrBlank() && !c.isNullOrBlank()) return "$n $c"
        return nome["nomeComune"] ?: nome["organizzazione"] ?: c ?: ""
    }

    /**
     * The text fields are empty strings when the signer's certificate is not found in the
     * envelope.
     */
    data class Firmatario(
        // Chi ha firmato: i fatti, come arrivano dal certificato.
        val chi: String,
        val codiceFiscale: String,
        val organizzazione: String,
        val certificatore: String,
        val dal: String,
        val al: String,
        val firmatoIl: String,
        val algoritmo: String,
        val impronta: String,
        // Il verdetto di ogni prova. null = questa prova non si è potuta fare.
        val integro: Boolean?, // l'impronta del documento firmato coincide col contenuto?
        val firma: Boolean?,   // la firma coincide con la chiave del certificato?
        // Ciò che non torna o non si è potuto verificare, e perché.
        val perche: List<String>,
    )

    /**
     * contenuto is null when the envelope carries no content (detached signature).
     */
    private class UnoStrato(
        val forma: String, val contenuto: ByteArray?, val firmatari: List<Firmatario>,
    )

    /**
     * Reads a SignerInfo by position: index 1 identifies the certificate, 2 the digest algorithm,
     * then an optional [0] with the signed attributes, the signature algorithm and the signature
     * bytes. It runs the two checks, digest against content and signature against key, recording
     * each reason a check fails or cannot run.
     */
    private fun unFirmatario(
        si: Nodo, certificati: List<Certificato>, contenuto: ByteArray?,
    ): Firmatario {
        val figli = si.figli
        val identificatore = figli[1]
        val digest = figli[2].figli
        val oidImpronta = oid(digest[0])
        val (nomeImpronta, siglaImpronta) = IMPRONTE[oidImpronta] ?: ("sconosciuta" to "")
        var resto = figli.drop(3)
        var attributi: Nodo? = null
        /**
         * Signed attributes are optional; without them the signature algorithm is the next element
         * after the digest algorithm.
         */
        if (resto.isNotEmpty() && resto[0].classe == 2 && resto[0].numero == 0) {
            attributi = resto[0]; resto = resto.drop(1)
        }
        val oidFirma = if (resto.isNotEmpty()) oid(resto[0].figli[0]) else ""
        val firmaGrezza = if (resto.size > 1) resto[1].valore else byteArrayOf()
        val algoritmoFirma = FIRME[oidFirma] ?: "sconosciuto"

        val mappaAttributi = attributi(attributi)
        val perche = mutableListOf<String>()

        // IL CERTIFICATO
        var certificato: Certificato? = null
        /**
         * Issuer-and-serial form: the match needs the same serial and the issuer bytes exactly as
         * encoded. Falling back to the serial alone still finds a certificate whose issuer is
         * encoded differently, and leaves a note.
         */
        if (identificatore.classe == 0 && identificatore.numero == 16 && identificatore.figli.size == 2) {
            val serialeSi = identificatore.figli[1].valore
            val emittenteSi = identificatore.figli[0].crudo
            certificato = certificati.find {
                it.seriale.contentEquals(serialeSi) && it.emittenteCrudo.contentEquals(emittenteSi)
            }
            if (certificato == null) {
                certificato = certificati.find { it.seriale.contentEquals(serialeSi) }
                if (certificato != null) {
                    perche.add(
                        "Il certificato è stato riconosciuto dal numero di serie: " +
                            "l'emittente è scritto in una forma diversa.",
                    )
                }
            }
        } else if (certificati.size == 1) {
            certificato = certificati[0]
        }

        val nomeS: String; val cfS: String; val orgS: String; val emitS: String; val dalS: String; val alS: String
        if (certificato != null) {
            val nome = nomeX500(certificato.soggetto)
            nomeS = chiE(nome); cfS = codiceFiscale(nome); orgS = nome["organizzazione"] ?: ""
            emitS = chiE(nomeX500(certificato.emittente))
            dalS = quando(certificato.validita.figli[0]); alS = quando(certificato.validita.figli[1])
        } else {
            perche.add("Il certificato di questo firmatario non è dentro la busta: " +
                "nome e validità non si possono leggere.")
            nomeS = ""; cfS = ""; orgS = ""; emitS = ""; dalS = ""; alS = ""
        }
        /**
         * The signing-time attribute, if present, formatted by quando; otherwise "".
         */
        val firmatoS = mappaAttributi["1.2.840.113549.1.9.5"]?.let { quando(it) } ?: ""

        // A — l'impronta del documento firmato coincide col contenuto?
        var integro: Boolean? = null
        /**
         * The declared digest is the value node of this attribute; its content bytes are compared
         * with the digest computed over the envelope content.
         */
        val dichiarata = mappaAttributi["1.2.840.113549.1.9.4"]
        /**
         * The order sets which single reason is recorded: unknown digest first, then missing
         * content, then missing attributes. integro stays null in each of these cases.
         */
        if (siglaImpronta.isEmpty()) {
            perche.add("Impronta di tipo sconosciuto ($oidImpronta).")
        } else if (contenuto == null) {
            perche.add(
                "Firma «staccata»: il documento non è dentro la busta, quindi non si può confrontare.",
            )
        } else if (dichiarata != null) {
            integro = MessageDigest.getInstance(nomeImpronta).digest(contenuto)
                .contentEquals(dichiarata.valore)
            if (integro == false) {
                perche.add("L'impronta del documento non corrisponde a quella firmata: " +
                    "il contenuto è stato cambiato dopo la firma.")
            }
        } else {
            perche.add("Firma senza attributi: forma antica.")
        }

        // B — la firma coincide con la chiave pubblica del certificato?
        var firma: Boolean? = null
        val chiave = certificato?.x509?.publicKey
        /**
         * Verification needs signed attributes, a public key, a known digest and an RSA or ECDSA
         * family; otherwise firma stays null.
         */
        if (attributi != null && chiave != null && siglaImpronta.isNotEmpty() &&
            (algoritmoFirma == "RSA" || algoritmoFirma == "ECDSA")) {
            // Gli attributi firmati si verificano col tag SET (0x31) al posto di [0].
            val datiAttributi = attributi.crudo.copyOf().also { it[0] = 0x31 }
            // Any exception while building or running the verifier yields null with its class name
            // in perche, not false.
            firma = try {
                val verifica = Signature.getInstance("${siglaImpronta}with$algoritmoFirma")
                verifica.initVerify(chiave); verifica.update(datiAttributi); verifica.verify(firmaGrezza)
            } catch (e: Exception) {
                perche.add("La firma non si è potuta ricalcolare (${e.javaClass.simpleName}).")
                null
            }
            if (firma == false) perche.add("La firma non corrisponde alla chiave del certificato.")
        } else if (certificato != null && algoritmoFirma == "RSA-PSS") {
            perche.add("Firma RSA-PSS: qui non viene ricalcolata (il confronto del documento qui sopra vale lo stesso).")
        }

        return Firmatario(
            chi = nomeS, codiceFiscale = cfS, organizzazione = orgS, certificatore = emitS,
            dal = dalS, al = alS, firmatoIl = firmatoS,
            algoritmo = algoritmoFirma, impronta = nomeImpronta,
            integro = integro, firma = firma, perche = perche,
        )
    }

    /**
     * Returns the envelope bytes with a label of their form. Bytes starting with 0x30 are taken as
     * binary, DER or BER by the second byte. Otherwise the text loses lines framed by five dashes,
     * anything up to the first blank line, and every non-Base64 character, then must reach at
     * least 64 characters and decode to bytes starting with 0x30.
     */
    private fun forseBase64(dato: ByteArray): Pair<ByteArray, String> {
        if (dato.isNotEmpty() && dato[0].toInt() == 0x30) {
            val forma = if (dato.size > 1 && (dato[1].toInt() and 0xFF) == INDEFINITA) "BER (lunghezza indefinita)" else "DER"
            return dato to forma
        }
        var s = String(dato, Charsets.ISO_8859_1)
        s = Regex("(?m)^-{5}[^\\r\\n]*-{5}\\s*$").replace(s, "")
        if (s.contains("\r\n\r\n")) {
            s = s.substringAfter("\r\n\r\n")
        } else if (s.contains("\n\n")) {
            s = s.substringAfter("\n\n")
        }
        s = s.replace(Regex("[^A-Za-z0-9+/=]"), "")
        if (s.length < 64) throw Rifiutato("Questo file non è una busta firmata (.p7m).")
        val decodificato = try {
            Base64.getMimeDecoder().decode(s)
        } catch (_: IllegalArgumentException) {
            throw Rifiutato("Questo file non è una busta firmata (.p7m).")
        }
        if (decodificato.isEmpty() || decodificato[0].toInt() != 0x30) {
            throw Rifiutato("Questo file non è una busta firmata (.p7m).")
        }
        return decodificato to "Base64"
    }

    /**
     * Checks that the root carries the signed-data type and returns the SignedData node found
     * inside the root's second child. It doubles as a probe: cheCosE and leggi call it only to
     * learn whether bytes are an envelope.
     */
    private fun signedData(dato: ByteArray): Pair<Nodo, String> {
        val (contenitore, forma) = forseBase64(dato)
        val radice = albero(contenitore)
        if (radice.figli.isEmpty()) throw Rifiutato("Questo file non è una busta firmata (.p7m).")
        if (oid(radice.figli[0]) != SIGNED_DATA) {
            throw Rifiutato("Questo file è una busta PKCS#7, ma non contiene una firma.")
        }
        if (radice.figli.size < 2 || radice.figli[1].figli.isEmpty()) {
            throw Rifiutato("Busta firmata vuota.")
        }
        return radice.figli[1].figli[0] to forma
    }

    /**
     * Maps each attribute type to the first node inside its value set; a repeated type keeps the
     * first occurrence, and entries without a value are skipped.
     */
    private fun attributi(nodo: Nodo?): Map<String, Nodo> {
        val mappa = mutableMapOf<String, Nodo>()
        if (nodo == null) return mappa
        for (coppia in nodo.figli) {
            if (coppia.figli.size < 2 || coppia.figli[1].figli.isEmpty()) continue
            val tipo = oid(coppia.figli[0])
            if (tipo !in mappa) mappa[tipo] = coppia.figli[1].figli[0]
        }
        return mappa
    }

    /**
     * Opens one envelope. In SignedData, index 2 is the encapsulated content; elements from index
     * 3 on are certificates in [0] and the SignerInfo set. Certificates that cannot be read are
     * dropped without a note, and a later SignerInfo set replaces an earlier one.
     */
    private fun unoStrato(dato: ByteArray): UnoStrato {
        val (nodo, forma) = signedData(dato)
        val figli = nodo.figli
        if (figli.size < 4) throw Rifiutato("Busta firmata incompleta.")
        val encap = figli[2]
        // null = firma «staccata»
        val contenuto = if (encap.figli.size >= 2 && encap.figli[1].figli.isNotEmpty()) {
            // byteDi joins the chunks when the content is split into several pieces.
            byteDi(encap.figli[1].figli[0])
        } else null
        val certificati = mutableListOf<Certificato>()
        var infoFirme: List<Nodo> = emptyList()
        for (pezzo in figli.drop(3)) {
            if (pezzo.classe == 2 && pezzo.numero == 0) { // [0] certificati
                for (c in pezzo.figli) {
                    if (c.classe == 0 && c.numero == 16) {
                        try { certificati.add(Certificato(c)) } catch (_: Exception) {}
                    }
                }
            } else if (pezzo.classe == 0 && pezzo.numero == 17) { // SET SignerInfo
                infoFirme = pezzo.figli
            }
        }
        return UnoStrato(forma, contenuto, infoFirme.map { unFirmatario(it, certificati, contenuto) })
    }

    data class Documento(
        val nome: String, val tipo: String, val mime: String, val quantiByte: Int,
        // Quel che resta dentro l'ultima busta aperta è ancora una busta firmata.
        val eBusta: Boolean,
    )
    /**
     * One opened envelope: its form label and its signers, outermost first in Lettura.strati.
     */
    data class Strato(val forma: String, val firmatari: List<Firmatario>)

    /** davero: il documento vero, o null se dentro resta una busta o non c'è niente (firma staccata). */
    class Lettura(
        val strati: List<Strato>, val documento: Documento, val contenuto: ByteArray,
        val davero: Documento?,
    )

    /**
     * Checked in this order against the start of the data; the first matching prefix wins.
     */
    private val SEGNI = listOf(
        "%PDF-".toByteArray() to Triple("PDF", "pdf", "application/pdf"),
        byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
            to Triple("immagine PNG", "png", "image/png"),
        byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
            to Triple("immagine JPEG", "jpg", "image/jpeg"),
        byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 0x03, 0x04)
            to Triple("cartella compressa ZIP", "zip", "application/zip"),
    )

    /**
     * Riconosce che cos'è il file finale dal suo inizio.
     */
    fun cheCosE(dato: ByteArray): Triple<String, String, String> {
        if (dato.isEmpty()) return Triple("vuoto", "bin", "application/octet-stream")
        for ((segno, trio) in SEGNI) {
            if (dato.size >= segno.size && dato.copyOfRange(0, segno.size).contentEquals(segno)) {
                return trio
            }
        }
        /**
         * A leading 0x30 is only called an envelope if signedData accepts it; otherwise the checks
         * go on.
         */
        if (dato[0].toInt() == 0x30) {
            try {
                signedData(dato)
                return Triple("un'altra busta firmata", "p7m", "application/pkcs7-mime")
            } catch (_: Rifiutato) {
                // non era una busta: si controlla se è testo ordinario
            }
        }
        /**
         * Only the first 4096 bytes are decoded, with a byte-order mark and leading spaces
         * removed. Anything starting with "<" counts as XML, and the word "FatturaElettronica"
         * there marks an invoice.
         */
        val inizio = String(dato.copyOfRange(0, minOf(4096, dato.size)), Charsets.UTF_8)
            .removePrefix("\uFEFF").trimStart()
        if (inizio.startsWith("<?xml") || inizio.startsWith("<")) {
            return if (inizio.contains("FatturaElettronica")) {
                Triple("fattura elettronica (XML)", "xml", "application/xml")
            } else {
                Triple("documento XML", "xml", "application/xml")
            }
        }
        return Triple("file", "bin", "application/octet-stream")
    }

    /**
     * Builds the file name for the extracted document: slashes and backslashes removed,
     * "documento" if nothing is left, every trailing ".p7m" stripped case-insensitively, the
     * extension added only when no dot remains, and the result cut to 120 characters.
     * "atto.P7M.p7m" with "pdf" gives "atto.pdf".
     */
    private fun nomeDentro(nome: String, estensione: String): String {
        var base = nome.replace(Regex("[\\\\/]"), "").trim()
        if (base.isEmpty()) base = "documento"
        while (base.lowercase().endsWith(".p7m")) base = base.dropLast(4)
        if (!base.contains('.')) base = "$base.$estensione"
        return base.take(120)
    }

    /** Legge un .p7m e, dentro le buste una dentro l'altra, arriva al documento vero. */
    fun leggi(dato: ByteArray, nome: String): Lettura {
        if (dato.isEmpty()) throw Rifiutato("File vuoto.")
        if (dato.size > BYTE_MASSIMI) throw Rifiutato("File troppo grande: il tetto è 20 MB.")
        val strati = mutableListOf<Strato>()
        var corrente = dato
        // Each pass opens one envelope and continues only if its content starts with 0x30 and
        // signedData accepts it. After six passes the content may still be an envelope; cheCosE
        // then labels it as such and davero is null.
        while (strati.size < STRATI_MASSIMI) {
            val uno = unoStrato(corrente)
            strati.add(Strato(uno.forma, uno.firmatari))
            // A detached signature leaves empty content, which ends the loop and gives the type
            // "vuoto".
            corrente = uno.contenuto ?: byteArrayOf()
            if (corrente.isEmpty() || corrente[0].toInt() != 0x30) break
            try {
                signedData(corrente) // un'altra busta dentro? Allora si continua...
            } catch (_: Rifiutato) {
                break // ...altrimenti il contenuto trovato è il documento vero
            }
        }
        val (tipo, estensione, mime) = cheCosE(corrente)
        val eBusta = mime == "application/pkcs7-mime"
        val documento = Documento(nomeDentro(nome, estensione), tipo, mime, corrente.size, eBusta)
        return Lettura(strati, documento, corrente, documento.takeUnless { eBusta || corrente.isEmpty() })
    }
}
