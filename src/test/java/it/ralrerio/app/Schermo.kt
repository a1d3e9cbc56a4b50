package it.ralrerio.app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Per i test e per l'avvio: legge e tocca la schermata di MainActivity, attraverso la semantica di Compose. */
object Schermo {

    /** Un file delle risorse di prova come indirizzo, come lo darebbe "apri con". */
    fun file(nome: String): Uri = Uri.fromFile(File(Schermo::class.java.getResource("/$nome")!!.toURI()))

    /** Lascia girare il thread principale finché le schede lette sono [quante]. */
    fun aspetta(activity: MainActivity, quante: Int) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (activity.schede.size == quante) {
                repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
                return
            }
            Thread.sleep(10)
        }
        throw AssertionError("Schede: ${activity.schede.size} invece di $quante")
    }

    private fun radice(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { radice(g.getChildAt(it)) } }

    private fun nodo(activity: MainActivity): SemanticsNode =
        radice(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode

    private fun testiDi(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.children.flatMap { testiDi(it) }

    /** Ogni testo della schermata, nell'ordine in cui sta. */
    fun testi(activity: MainActivity): List<String> = testiDi(nodo(activity))

    /** Tocca il comando che porta [testo]. */
    fun tocca(activity: MainActivity, testo: String) {
        fun cerca(n: SemanticsNode): SemanticsNode? = n.children.firstNotNullOfOrNull { cerca(it) }
            ?: n.takeIf { SemanticsActions.OnClick in n.config && testo in testiDi(it) }
        val comando = cerca(nodo(activity)) ?: throw AssertionError("Nessun comando «$testo»")
        comando.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
