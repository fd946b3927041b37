/*
 * Identifies a period by uid; adGroupIndex -1 marks content, and any other value marks an ad.
 */
package source

data class PeriodId(val uid: Any, val adGroupIndex: Int = -1) {
    fun isAd() = adGroupIndex != -1
}
