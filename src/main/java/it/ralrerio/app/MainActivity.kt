/*
 * Shows the signed files opened in this session as a list of cards, fed from three sources: the
 * system file picker, intents that share or open files at launch, and intents that arrive again at
 * the running activity. Every incoming address goes through leggi, which reads the bytes on a
 * background thread, passes them to P7m.leggi and posts a Scheda back on the main thread, holding
 * either the reading or a message. The Compose tree reads schede and sto, so adding, clearing or
 * finishing a read redraws the screen. From a card the user can save a reading's contenuto through
 * a create-document request, which needs daSalvare set first, or write it to the cache and hand it
 * to another app.
 */
package it.ralrerio.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException

/**
 * La schermata dell'app: la lista dei documenti aperti in questa sessione.
 */
class MainActivity : ComponentActivity() {

    /**
     * Una busta aperta in questa sessione: o letta, oppure con il motivo
     * per cui non si è potuta leggere. Le tengo tutte, non solo le buone.
     */
    class Scheda(
        val nome: String,
        val quantiByte: Long,
        val lettura: P7m.Lettura?,
        val guaio: String?,
    )

    /**
     * Observable list that Compose reads. New cards go in at index 0, so the newest file is on
     * top. Failed reads are kept too, with guaio set and lettura null.
     */
    internal val schede = mutableStateListOf<Scheda>()
    /**
     * True while at least one read is in flight. The buttons and the header read it to swap their
     * labels for "Sto leggendo…" and to hide "Pulisci".
     */
    private var sto by mutableStateOf(false)
    /**
     * Counts reads started but not yet posted back. It goes up in leggi and down in the
     * runOnUiThread block, so with the callers shown here it changes only on the main thread.
     */
    private var inLettura = 0

    /** Una busta alla volta si può salvare: tengo quella di cui si chiede il salvataggio. */
    private var daSalvare: P7m.Lettura? = null

    // Il selettore del telefono: restituisce uno o più file, come li vuole l'utente.
    private val scegli = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { indirizzi -> indirizzi.forEach { leggi(it) } }

    // "Salva con nome": il sistema mi riporta solo dove andare a scrivere.
    private val salva = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { indirizzo ->
        val lettura = daSalvare
        // A null address means the user cancelled the save dialog. A null daSalvare means there is
        // no pending reading. In either case nothing is written.
        if (indirizzo != null && lettura != null) {
            try {
                contentResolver.openOutputStream(indirizzo)?.use { it.write(lettura.contenuto) }
            } catch (e: Exception) {
                mostra("Non sono riuscito a salvare: ${e.message}")
            }
        }
        // Cleared whether the write succeeded, failed or was cancelled, so a later result cannot
        // write an old reading.
        daSalvare = null
    }

    override fun onCreate(salvataggio: Bundle?) {
        // L'app va a tutto schermo.
        enableEdgeToEdge()
        super.onCreate(salvataggio)
        // The UI is set before the launch intent is handled. Cards added by dallIntent then land
        // in a list that the composed screen is already observing.
        setContent { Veste { Schermata() } }
        dallIntent(intent) // È partito aprendo il file direttamente da qualche parte.
    }

    // Viene aperta una seconda volta (da "condividi" o da "apri con"): non la
    // si ricrea, arriva solo il nuovo dato qui.
    override fun onNewIntent(nuovo: Intent) {
        super.onNewIntent(nuovo)
        // Replaces the stored intent so that later calls to getIntent return the new one and not
        // the one the activity was first started with.
        setIntent(nuovo)
        dallIntent(nuovo)
    }

    /**
     * Tre strade distinte, e nessuna appoggia sull'altra:
     *  - condividi un allegato dalla posta/WhatsApp/Drive -> ACTION_SEND;
     *  - un file lo apro io, "apri con", da qualunque parte -> ACTION_VIEW;
     *  - condivido più allegati insieme -> ACTION_SEND_MULTIPLE.
     */
    private fun dallIntent(intent: Intent?) {
        if (intent == null) return
        // Any other action, such as a plain launch from the home screen, matches no branch and
        // adds nothing.
        when (intent.action) {
            Intent.ACTION_SEND -> prendi(intent, Intent.EXTRA_STREAM)?.let { leggi(it) }
            Intent.ACTION_VIEW -> intent.data?.let { leggi(it) }
            Intent.ACTION_SEND_MULTIPLE -> {
                // A missing extra gives null, and orEmpty turns that into an empty list, so the
                // loop simply does nothing.
                val lista: List<Uri> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }.orEmpty()
                lista.forEach { leggi(it) }
            }
        }
    }

    // getParcelableExtra tipizzato non esiste prima di Tiramisù.
    @Suppress("DEPRECATION")
    private fun prendi(intent: Intent, chiave: String): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both branches return null when the extra is absent or is not a Uri. The SEND branch
            // then reads nothing.
            intent.getParcelableExtra(chiave, Uri::class.java)
        } else {
            intent.getParcelableExtra(chiave)
        }

    /** Legge un file firmato da un indirizzo qualunque e lancia la verifica. */
    private fun leggi(dove: Uri) {
        // Each file starts its own thread; the flag is cleared when the last one in flight ends.
        inLettura++
        sto = true
        // One plain thread per file, so several files shared together are read in parallel. Their
        // cards can therefore appear in any order.
        Thread {
            val nome = nomeDi(dove)
            val scheda = try {
                // The whole file is loaded into memory before parsing. A provider that returns no
                // stream is turned into a Rifiutato, so it goes through the same path as a
                // rejected envelope.
                val byte = contentResolver.openInputStream(dove)?.use { it.readBytes() }
                    ?: throw P7m.Rifiutato("Questo file non si riesce ad aprire.")
                // On success the size is the number of bytes read. Every failure branch below
                // records 0 instead.
                Scheda(nome, byte.size.toLong(), P7m.leggi(byte, nome), null)
            } catch (r: P7m.Rifiutato) {
                // The message carried by Rifiutato is shown to the user as is. The later handlers
                // write their own text instead.
                Scheda(nome, 0, null, r.message)
            } catch (e: SecurityException) {
                Scheda(
                    nome, 0, null,
                    "Il telefono non mi ha dato il permesso di leggere questo file. " +
                        "Aprilo con «Apri un file .p7m» qui sopra, o condividilo con questa " +
                        "app: così il permesso arriva insieme al file.",
                )
            } catch (e: FileNotFoundException) {
                // This handler sits before the generic Exception one, so a file that has vanished
                // gets its own explanation and not the generic one.
                Scheda(
                    nome, 0, null,
                    "Questo file non si trova più: forse è stato spostato o l'app che " +
                        "l'ha mandato l'ha già chiuso.",
                )
            } catch (e: Exception) {
                Scheda(nome, 0, null, "Questa busta non si riesce a leggere.")
            }
            runOnUiThread {
                schede.add(0, scheda)
                // Example: three files are shared, so the counter is 3. The first two results
                // bring it to 2 and then 1, and sto stays true. The third brings it to 0, and sto
                // turns false.
                sto = --inLettura > 0
            }
        }.start()
    }

    private fun nomeDi(dove: Uri): String {
        try {
            // A null projection asks for every column. The provider's display name is used when
            // the cursor has at least one row and that column exists.
            contentResolver.query(dove, null, null, null, null)?.use { c ->
                val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Because use is inline, this return leaves nomeDi itself, and the cursor is still
                // closed on the way out.
                if (col >= 0 && c.moveToFirst()) return c.getString(col)
            }
        } catch (e: Exception) {
        }
        // Senza un nome dal fornitore si prende l'ultimo pezzo dell'indirizzo,
        // o in mancanza un nome qualsiasi.
        return dove.lastPathSegment?.substringAfterLast('/') ?: "documento.p7m"
    }

    /** Salva con nome un file firmato già letto, chiedendo al telefono dove. */
    fun chiediDoveSalvare(lettura: P7m.Lettura) {
        // Only one reading can be pending at a time. A second call before the dialog returns
        // replaces the first, and the result is then written with the second reading's bytes.
        daSalvare = lettura
        // The document's own name is offered as the suggested file name. The declared type is
        // always generic binary.
        salva.launch(lettura.documento.nome)
    }

    /**
     * Scrive il documento nella cache dell'app e lo passa, tramite il
     * FileProvider, a un'app del telefono che lo sappia aprire.
     */
    fun apri(lettura: P7m.Lettura) {
        try {
            // Files handed out go in a dedicated subfolder of the cache. It is created on demand,
            // and mkdirs does nothing if the folder already exists.
            val cartella = File(cacheDir, "aperti").apply { mkdirs() }
            // Whatever was handed out before is deleted first. An app still reading the earlier
            // file may therefore lose it.
            cartella.listFiles()?.forEach { it.delete() } // mai più di uno in giro
            // Slashes are replaced so the name cannot point into a subfolder. For example,
            // "a/b.pdf" becomes "a_b.pdf".
            val f = File(cartella, lettura.documento.nome.replace("/", "_"))
            f.writeBytes(lettura.contenuto)
            // getUriForFile throws if no provider with this authority covers the folder. The catch
            // below then shows the same "no app" message.
            val uri = FileProvider.getUriForFile(this, "$packageName.documenti", f)
            val vista = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, lettura.documento.mime)
                // Without this flag the receiving app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(vista)
        } catch (e: Exception) {
            // Every failure in the block ends here, including a write error or a missing provider,
            // not just a missing viewer app.
            mostra("Nessuna app di questo telefono sa aprire un ${lettura.documento.tipo}.")
        }
    }

    /**
     * LENGTH_LONG, since the messages are full sentences.
     */
    private fun mostra(testo: String) =
        Toast.makeText(this, testo, Toast.LENGTH_LONG).show()

    @Composable
    private fun Veste(dentro: @Composable () -> Unit) {
        val scuro = isSystemInDarkTheme() // si legge dal dispositivo: chiaro o scuro
        MaterialTheme(
            colorScheme = if (scuro) tavolozzaScura() else tavolozzaChiara(),
        ) { dentro() }
    }

    /** Colori per il tema chiaro. */
    private fun tavolozzaChiara() = lightColorScheme(
        primary = Color(0xFF12264D),
        onPrimary = Color.White,
        background = Color(0xFFF4F2EE),
        surface = Color(0xFFFFFEFB),
        onSurface = Color(0xFF1B1F27),
        onSurfaceVariant = Color(0xFF5C6470),
        error = Color(0xFFA3281E),
        outline = Color(0xFFDCD9D2),
    )

    /** Colori per il tema scuro. */
    private fun tavolozzaScura() = darkColorScheme(
        primary = Color(0xFF3D7AB8),
        onPrimary = Color.White,
        background = Color(0xFF14171C),
        surface = Color(0xFF1C2027),
        onSurface = Color(0xFFE8E6E1),
        onSurfaceVariant = Color(0xFF9AA1AC),
        error = Color(0xFFE08C82),
        outline = Color(0xFF2C313A),
    )

    @Composable
    fun Schermata() {
        // The system bar insets are set to zero here. The column adds the status bar padding, and
        // BarraInFondo adds the navigation bar padding, so neither inset is applied twice.
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            // Gli spazi di sistema li gestisce la colonna qui sotto.
            contentWindowInsets = WindowInsets(0),
            bottomBar = { if (schede.isNotEmpty()) BarraInFondo() },
        ) { spazio ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(spazio)
                    .statusBarsPadding()
                    .padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // With no cards, the introduction takes the whole screen and holds its own button.
                // Once there is at least one card, the button moves into the bottom bar.
                if (schede.isEmpty()) {
                    Presentazione()
                } else {
                    Testatina()
                    // The list items come from SchedeLazyColumnContent, which is given the
                    // activity.
                    LazyColumn(
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        content = SchedeLazyColumnContent(this@MainActivity),
                    )
                }
            }
        }
    }

    /** Prima di aprire il primo file: cosa fa l'app, in poche righe. */
    @Composable
    private fun Presentazione() {
        Spacer(Modifier.height(16.dp))
        Text(
            "Verifica P7M",
            fontSize = 24.sp, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(
            "Apri i file firmati digitalmente. Tutto resta su questo telefono: " +
                "niente viene mandato da nessuna parte.",
            modifier = Modifier.padding(top = 4.dp),
            fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        // The picker accepts any type, so whether the file is a valid envelope is left to
        // P7m.leggi in the reading step.
        Button(
            onClick = { scegli.launch(arrayOf("*/*")) },
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The button stays tappable while reading, and only its label changes. More files can
            // be picked at any time.
            Text(if (sto) "Sto leggendo…" else "Apri un file .p7m", fontSize = 16.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Puoi anche condividere un allegato con questa app, o toccarlo dai file del telefono.",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // La spiegazione sta in cima allo spazio rimasto, centrata.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Text(
                "Un file .p7m è un documento chiuso in una busta firmata: il telefono da " +
                    "solo non lo apre.\n\nQui dentro si vede chi ha firmato, se il documento " +
                    "è intatto, e si riprende il documento vero.",
                modifier = Modifier.padding(start = 8.dp, top = 40.dp, end = 8.dp),
                textAlign = TextAlign.Center,
                fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    @Composable
    private fun Testatina() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Verifica P7M",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.weight(1f))
            // "Pulisci" is offered only when no read is in flight. While reading, a status text
            // takes its place.
            if (sto) {
                Text("Sto leggendo…", fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text(
                    "Pulisci",
                    modifier = Modifier.clickable { schede.clear() },
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }

    /** Col mazzo in mano si cerca una busta da un'altra parte: il bottone sta in fondo. */
    @Composable
    private fun BarraInFondo() {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .navigationBarsPadding()
                .padding(horizontal = 18.dp)
                .padding(top = 8.dp, bottom = 14.dp),
        ) {
            Button(
                onClick = { scegli.launch(arrayOf("*/*")) },
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (sto) "Sto leggendo…" else "Apri un file .p7m", fontSize = 16.sp)
            }
        }
    }

    @Composable
    fun UnaScheda(scheda: Scheda) {
        // All signers of all layers, flattened into one list. A failed read has no lettura and
        // gives an empty list.
        val tutti = scheda.lettura?.strati?.flatMap { it.firmatari }.orEmpty()
        // Any explicit false, in either integrity or signature, or any reading error, colours the
        // stripe red.
        val stop = tutti.any { it.integro == false || it.firma == false } || scheda.guaio != null
        // Green needs at least one signer, and every signer must have both checks exactly true. A
        // null counts against it.
        val ok = tutti.isNotEmpty() && tutti.all { it.integro == true && it.firma == true }
        // Example: two signers, one all true and one with integro null, and no guaio. Then stop is
        // false and ok is false, so the stripe takes the outline colour. An envelope with no
        // signers also ends up here.
        val filo = when {
            stop -> MaterialTheme.colorScheme.error
            ok -> verde()
            else -> MaterialTheme.colorScheme.outline
        }
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                // Il colore del filo tiene conto di tutti i firmatari di tutti gli strati.
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .width(4.dp)
                        .height(44.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(filo),
                )
                Column(Modifier.padding(start = 10.dp).weight(1f)) {
                    Text(
                        scheda.nome,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        peso(scheda.quantiByte),
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A card with a reading error shows only the message, with no signers and no
                    // buttons.
                    if (scheda.guaio != null) {
                        Text(
                            scheda.guaio,
                            modifier = Modifier.padding(top = 6.dp),
                            fontSize = 14.sp, color = MaterialTheme.colorScheme.error,
                        )
                    } else {
                        scheda.lettura?.let { l ->
                            for (strato in l.strati) for (f in strato.firmatari) {
                                UnFirmatario(f)
                            }
                            // The note and the "no signature" text depend on whether any layer has
                            // signers, not on the outcome of the checks.
                            if (l.strati.any { it.firmatari.isNotEmpty() }) {
                                // Se non si è potuto verificare nulla si dice anche
                                // questo, non si fa finta che sia andato tutto bene.
                                val nonVerificato = l.strati.any { s ->
                                    s.firmatari.any { f ->
                                        f.integro == null && f.firma == null && f.perche.isEmpty()
                                    }
                                }
                                // Shown when some signer has neither check result and no reason
                                // listed. That is the case where nothing could be verified and
                                // nothing explains why.
                                if (nonVerificato) {
                                    Text(
                                        "Il telefono non mi ha dato la chiave di questo " +
                                            "firmatario, e da solo non sa verificare i file .p7m: " +
                                            "so chi firma, non se il documento è intatto.",
                                        modifier = Modifier.padding(top = 8.dp),
                                        fontSize = 12.sp, fontWeight = FontWeight.Medium,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            } else {
                                Text(
                                    "In questa busta non c'è una firma: si vede soltanto " +
                                        "il documento.",
                                    modifier = Modifier.padding(top = 8.dp),
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Row(
                                modifier = Modifier.padding(top = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The save button is shown for every reading, whether signed or
                                // not. Its label depends on eBusta and on the document name.
                                Button(
                                    onClick = ChiediDoveSalvareAction(this@MainActivity, l),
                                    shape = RoundedCornerShape(8.dp),
                                ) {
                                    Text(
                                        if (l.documento.eBusta) "Salva la busta"
                                        else "Salva «${l.documento.nome}»",
                                        fontSize = 13.sp,
                                    )
                                }
                                // The open button needs both eBusta and a known mime type. That
                                // type is also passed to setDataAndType in apri.
                                if (l.documento.eBusta && l.documento.mime != null) {
                                    Button(
                                        onClick = ApriAction(this@MainActivity, l),
                                        shape = RoundedCornerShape(8.dp),
                                    ) {
                                        Text(
                                            "Prova ad aprire il PDF",
                                            fontSize = 13.sp,
                                        )
                                    }
                                }
                            }
                            // This condition repeats the one on the button above, so the
                            // explanation appears exactly when the button does.
                            if (l.documento.eBusta && l.documento.mime != null)
                                Text(
                                    "Un PDF si legge a destra e a sinistra: «Prova ad " +
                                        "aprirlo» lascia dire al telefono se ci riesce lui. " +
                                        "Se no me lo scrivo io in uno spazio che posso usare.",
                                    modifier = Modifier.padding(top = 4.dp),
                                    fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            // Shown only when the reading has davero. The text points the user to
                            // the first file listed above.
                            if (l.davero != null) {
                                Text(
                                    "Il documento è lì dentro: è il primo dei file " +
                                        "qui sopra — toccalo per aprirlo. Se li apri tutti " +
                                        "con il nome giusto, compaiono anche come singoli " +
                                        "in fondo alla lista.",
                                    modifier = Modifier.padding(top = 6.dp),
                                    fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun UnFirmatario(f: P7m.Firmatario) {
        Column(Modifier.padding(top = 10.dp)) {
            // A blank or empty name falls back to a fixed label.
            Text(
                f.chi.ifBlank { "Firmatario sconosciuto" },
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Each Riga hides itself when its value is blank, so a signer shows only the fields it
            // has.
            Riga("Codice fiscale", f.codiceFiscale)
            Riga("Per conto di", f.organizzazione)
            Riga("Firmato il", f.firmatoIl)
            Riga("Certificato da", f.certificatore)
            Riga("Valido fino al", f.al)
            // The blank parts are dropped before joining. For example, "" and "SHA-256" gives just
            // "SHA-256", with no dangling "e".
            Riga("Firmato con", listOf(f.algoritmo, f.impronta)
                .filter { it.isNotBlank() }.joinToString(" e "))
            Spacer(Modifier.height(6.dp))
            // Each tri-state result maps to a label. A null means "not checked", which is kept
            // apart from a failure.
            Pastiglia(
                when (f.integro) {
                    true -> "Documento intatto"
                    false -> "Documento MANOMESSO"
                    null -> "Documento non confrontabile"
                },
                f.integro,
            )
            Pastiglia(
                when (f.firma) {
                    true -> "Firma verificata"
                    false -> "Firma NON valida"
                    null -> "Firma non ricalcolata"
                },
                f.firma,
            )
            for (motivo in f.perche) {
                Text(
                    motivo, modifier = Modifier.padding(top = 4.dp),
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    @Composable
    private fun Riga(etichetta: String, valore: String) {
        // Returns before emitting anything, so a blank value leaves no empty row or spacing.
        if (valore.isBlank()) return
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
            Text("$etichetta: ", fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(valore, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface)
        }
    }

    @Composable
    private fun Pastiglia(testo: String, esito: Boolean?) {
        // The same three-way mapping as the card stripe: true is green, false is the error colour,
        // and null is the muted text colour.
        val colore = when (esito) {
            true -> verde()
            false -> MaterialTheme.colorScheme.error
            null -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(colore),
            )
            Spacer(Modifier.width(6.dp))
            Text(testo, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = colore)
        }
    }

    /** Il verde non è nella tavolozza di Material: uno per il tema chiaro, uno per lo scuro. */
    @Composable
    private fun verde(): Color =
        if (isSystemInDarkTheme()) Color(0xFF5FB98C) else Color(0xFF17694A)

    /**
     * Binary units with integer division below 1 MB. For example, 1023 gives "1023 byte" and 1500
     * gives "1 kB".
     */
    fun peso(quanti: Long): String = when {
        quanti < 1024 -> "$quanti byte"
        // Example: 3,000,000 bytes fall through to the next branch, where 3,000,000 / 1,048,576 ≈
        // 2.86, shown as "2.9 MB". format uses the default locale, so the decimal separator may be
        // a comma.
        quanti < 1024 * 1024 -> "${quanti / 1024} kB"
        else -> "%.1f MB".format(quanti / (1024.0 * 1024.0))
    }
}
