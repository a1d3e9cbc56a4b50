package it.ralrerio.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * L'avvio dell'app qui, dove Robolectric fa da telefono:
 * `mvn -q test -Dtest=Avvio -Dp7m=a.p7m,b.p7m`. Il primo file arriva all'avvio come "apri con",
 * gli altri con onNewIntent; senza file l'app si apre come dal launcher. Stampa i testi della
 * schermata e ne salva la foto in target/schermata.png. Surefire da solo non lo esegue.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class Avvio {
    @Test
    fun avvia() {
        // A missing or empty property gives no files, and stray commas add none; relative paths
        // are resolved from the working directory.
        val file = System.getProperty("p7m").orEmpty().split(',').filter { it.isNotBlank() }
            .map { Uri.fromFile(File(it).absoluteFile) }
        val vista = { uri: Uri -> Intent(Intent.ACTION_VIEW, uri) }
        val controllo = Schermo.avvia(
            file.firstOrNull()?.let(vista) ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        )
        val activity = controllo.get()
        // With no files 0 tabs are awaited, otherwise 1 for the first.
        Schermo.aspetta(activity, minOf(file.size, 1))
        file.drop(1).forEachIndexed { i, uri ->
            controllo.newIntent(vista(uri))
            // i starts at 0 on the second file, so after it 2 tabs are expected, after the third
            // 3.
            Schermo.aspetta(activity, i + 2)
        }
        Schermo.testi(activity).forEach(::println)
        val schermo = activity.window.decorView
        // The NATIVE graphics mode makes draw fill real pixels; the size comes from the
        // w411dp-h2400dp screen.
        val foto = Bitmap.createBitmap(schermo.width, schermo.height, Bitmap.Config.ARGB_8888)
        schermo.draw(Canvas(foto))
        File("target/schermata.png").outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Foto della schermata: target/schermata.png")
    }
}
