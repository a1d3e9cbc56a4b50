package it.ralrerio.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Per i test e per l'avvio: legge e tocca la schermata di MainActivity, attraverso la semantica di Compose. */
object Schermo {

    /** Un file delle risorse di prova come indirizzo, come lo darebbe "apri con". */
    fun file(nome: String): Uri = Uri.fromFile(File(Schermo::class.java.getResource("/$nome")!!.toURI()))

    /**
     * Avvia MainActivity con [intent]. Compose tiene in un campo statico il Choreographer del primo
     * test, che Robolectric poi azzera: prima di ogni avvio il suo dispatcher torna su quello nuovo.
     */
    fun avvia(intent: Intent): ActivityController<MainActivity> {
        // AndroidUiDispatcher.Main is shared by every test in the process, so its fields carry
        // over from the previous one.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        ReflectionHelpers.setField(dispatcher, "choreographer", Choreographer.getInstance())
        // Clearing both scheduled flags lets the dispatcher schedule again on the new
        // Choreographer.
        ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Lascia girare il thread principale. Robolectric non disegna, e Compose misura al disegno:
     * la misura la chiede qui, come la regola di prova di Compose.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun lascia(activity: MainActivity) {
        // Moves the paused main looper 50 ms ahead, running posted tasks and the frame callbacks
        // that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        radice(activity.window.decorView)!!.measureAndLayoutForTest()
    }

    /** Aspetta che le schede lette siano [quante], tutte sullo schermo. */
    fun aspetta(activity: MainActivity, quante: Int) {
        // At most 300 rounds; the 20 ms of real sleep, about 6 s at worst, lets work off the main
        // thread finish.
        repeat(300) {
            lascia(activity)
            // The count alone could match before Compose has redrawn; the names must also be on
            // screen.
            if (activity.schede.size == quante && testi(activity).containsAll(activity.schede.map { it.nome })) return
            Thread.sleep(20)
        }
        throw AssertionError("Schede: ${activity.schede.size} invece di $quante: ${testi(activity)}")
    }

    /**
     * Depth-first, the first view that is a Compose root; null if none.
     */
    private fun radice(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { radice(g.getChildAt(it)) } }

    private fun nodo(activity: MainActivity): SemanticsNode =
        radice(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode

    /**
     * The unmerged tree keeps each Text node apart; a node's own text comes before its children's.
     */
    private fun testiDi(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.children.flatMap { testiDi(it) }

    /** Ogni testo della schermata, nell'ordine in cui sta. */
    fun testi(activity: MainActivity): List<String> = testiDi(nodo(activity))

    /** Tocca il comando che porta [testo]. */
    fun tocca(activity: MainActivity, testo: String) {
        // Children are searched first, so the innermost clickable node holding the text wins over
        // an outer clickable container.
        fun cerca(n: SemanticsNode): SemanticsNode? = n.children.firstNotNullOfOrNull { cerca(it) }
            ?: n.takeIf { SemanticsActions.OnClick in n.config && testo in testiDi(it) }
        val comando = cerca(nodo(activity)) ?: throw AssertionError("Nessun comando «$testo»")
        comando.config[SemanticsActions.OnClick].action!!.invoke()
        // Runs what the click posted and lays out again before the next read.
        lascia(activity)
    }
}
