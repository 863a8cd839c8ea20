package com.navercorp.ntracker.ntrackersdk

import androidx.annotation.Keep

/**
 * Conversion events; eventName is sent as conv_type.
 */
@Keep
enum class NTrackerConversionEvent(val eventName: String) {
    PURCHASE("purchase"),
    IN_APP_PURCHASE("in_app_purchase")
}
