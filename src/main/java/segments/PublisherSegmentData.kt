package segments

/**
 * The publisher TC segment: the publisher's purposes by consent and by legitimate interest, and
 * its custom purposes (their count, then those granted each way).
 */
data class PublisherSegmentData(
    val purposes: Set<Int>,
    val legIntPurposes: Set<Int>,
    val numCustomPurposes: Int,
    val customPurposes: Set<Int>,
    val customLegIntPurposes: Set<Int>
) {
    fun purposeConsents(): Set<Int> = purposes
    fun purposeLegitimateInterests(): Set<Int> = legIntPurposes
    fun customPurposeConsents(): Set<Int> = customPurposes
    fun customPurposeLegitimateInterests(): Set<Int> = customLegIntPurposes
}
