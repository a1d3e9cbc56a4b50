package it.ralrerio.app

// Azione per scheda: chiede dove salvare il contenuto della lettura.
internal class ChiediDoveSalvareAction(
    private val activity: MainActivity,
    private val lettura: P7m.Lettura,
) : () -> Unit {
    override fun invoke() {
        // The reading is fixed at construction, so each card saves only its own.
        activity.chiediDoveSalvare(lettura)
    }
}
