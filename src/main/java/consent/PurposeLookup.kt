package consent

import app.config.ConsentConfigHolder

object PurposeLookup {
    /**
     * Maps a purpose set identifier to the matching set of purpose ids.
     */
    fun getPurposeSet(identifier: Int): MutableSet<Int> {
        // Identifiers without a case here yield a new empty set instead of failing.
        return when (identifier) {
            96 -> ConsentConfigHolder.Purposes.purposeSet96()
            100 -> ConsentConfigHolder.Purposes.purposeSet100()
            101 -> ConsentConfigHolder.Purposes.purposeSet101()
            102 -> ConsentConfigHolder.Purposes.purposeSet102()
            103 -> ConsentConfigHolder.Purposes.purposeSet103()
            else -> mutableSetOf()
        }
    }
}
