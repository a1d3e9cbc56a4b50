package it.ralrerio.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// Contenuto della LazyColumn: una cella `UnaScheda` per ogni scheda dell'activity.
internal class SchedeLazyColumnContent(private val activity: MainActivity) :
    (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // UnaScheda is called inside with(activity) because it needs MainActivity as receiver;
        // with no key given, cells follow list position.
        lazyColumn.items(activity.schede) { scheda -> with(activity) { UnaScheda(scheda) } }
    }
}
