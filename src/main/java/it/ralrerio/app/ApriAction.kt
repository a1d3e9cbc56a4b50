package it.ralrerio.app

// Azione per scheda: apre il contenuto della lettura.
internal class ApriAction(
    private val activity: MainActivity,
    private val lettura: P7m.Lettura,
) : () -> Unit {
    override fun invoke() {
        // Captures one reading per card; invoking it always opens that reading.
        activity.apri(lettura)
    }
}
