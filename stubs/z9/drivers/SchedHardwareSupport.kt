// Stand-in for the z9 platform's schedule checks; the platform itself is not part of this project.
package z9.drivers

import z9.om.sched.Sched

object SchedHardwareSupport {
    /** Fails on an element a daily period cannot hold: one whose stop is not after its start. */
    fun requireBasicWeeklySched(sched: Sched) {
        for (element in sched.elements) {
            val start = element.start ?: continue
            val stop = element.stop ?: continue
            if (!stop.after(start)) {
                throw UnconvertableDomainObjectException("Sched ${sched.unid}: element stops at or before its start")
            }
        }
    }
}
