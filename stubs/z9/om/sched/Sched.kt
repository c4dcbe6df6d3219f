// Stand-in for the z9 platform's schedule objects; the platform itself is not part of this project.
package z9.om.sched

import java.util.Date

class Sched(var unid: Int? = null, var elements: List<SchedElement> = listOf())

/** A daily period from [start] to [stop] (times of day) on [days], and on holidays when [isHolidays]. */
class SchedElement(
    var start: Date? = null,
    var stop: Date? = null,
    var days: Set<SchedDay> = setOf(),
    var isHolidays: Boolean = false,
    var holTypes: List<HolType> = listOf(),
) {
    fun getSchedDays(): Set<SchedDay> = days
}

enum class SchedDay { SUN, MON, TUES, WED, THUR, FRI, SAT }

/** Limits a grant to [sched], or to outside it when [invert]; inverted without a sched it never grants. */
class SchedRestriction(var sched: Sched? = null, var invert: Boolean = false) {
    val isNever: Boolean get() = invert && sched == null
    val isEmpty: Boolean get() = !invert && sched == null
}

class Hol(
    var unid: Int? = null,
    var date: Date? = null,
    var numDays: Int = 1,
    var isRepeat: Boolean = false,
    var isAllHolTypes: Boolean = false,
    var holTypes: List<HolType> = listOf(),
)

class HolType(var unid: Int? = null)
