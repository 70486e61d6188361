package com.liveramp.mobilesdk.util

import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import java.util.Locale

/**
 * Formats a number of seconds as days, hours, minutes and seconds in words of the given locale,
 * leaving out zero units (90061 gives "1 day, 1 hour, 1 minute, 1 second" in English).
 */
class DurationFormatter(private val locale: Locale) {

    fun format(seconds: Long): String? {
        var rest = seconds
        val measures = listOf(86400L to MeasureUnit.DAY, 3600L to MeasureUnit.HOUR, 60L to MeasureUnit.MINUTE, 1L to MeasureUnit.SECOND)
            .mapNotNull { (unitSeconds, unit) ->
                (rest / unitSeconds).takeIf { it > 0 }?.let { count ->
                    rest %= unitSeconds
                    Measure(count, unit)
                }
            }
        return MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.WIDE).formatMeasures(*measures.toTypedArray())
    }
}
