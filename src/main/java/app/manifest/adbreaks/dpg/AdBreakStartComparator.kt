/*
 * Sorts ad breaks by start time; compareValues places nulls before any non-null value.
 */
package app.manifest.adbreaks.dpg

import ads.breaks.model.AdBreakInfo

class AdBreakStartComparator : Comparator<AdBreakInfo> {
    override fun compare(a: AdBreakInfo?, b: AdBreakInfo?): Int {
        return compareValues(a?.startTimeMs, b?.startTimeMs)
    }
}
