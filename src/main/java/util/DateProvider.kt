/*
 * Returns a fresh Date holding the current time on each call.
 */
package util

import java.util.Date

object DateProvider {
    fun currentDate(): Date = Date()
}
