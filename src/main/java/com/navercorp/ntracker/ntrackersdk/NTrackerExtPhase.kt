package com.navercorp.ntracker.ntrackersdk

import androidx.annotation.Keep

/**
 * Phase passed to NTrackerExt.configure. RELEASE sends to the collector, DEBUG to the staging one.
 */
@Keep
enum class NTrackerExtPhase {
    DEBUG,
    RELEASE
}
