/*
 * Wraps the core NTracker facade in a static API that Java can call. configure initializes the
 * facade. setInflow stores click IDs from an incoming URI and then logs an app_open conversion.
 * The trackConversionEvent overloads turn conversion items into a parameter map for logConversion,
 * and the purchase and in-app purchase helpers only fix the event name before delegating to the
 * full trackConversionEvent. setInflow checks NTracker.Facade.isInitialized() and logs an error
 * instead of tracking, so configure should run before it.
 */
package com.navercorp.ntracker.ntrackersdk

import android.content.Context
import android.net.Uri
import androidx.annotation.Keep
import com.navercorp.ntracker.ntrackersdk.core.NTracker
import com.navercorp.ntracker.ntrackersdk.core.NTrackerPrefs
import com.navercorp.ntracker.ntrackersdk.core.Option
import com.navercorp.ntracker.ntrackersdk.core.Phase
import com.navercorp.ntracker.ntrackersdk.core.DebugLog.d as log
import com.navercorp.ntracker.ntrackersdk.core.DebugLog.e as loge

@Keep
class NTrackerExt {
    @Keep
    companion object {
        private val TAG = "NTrackerExt"

        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun configure(
            context: Context?,
            serviceID: String,
            phase: NTrackerExtPhase = NTrackerExtPhase.RELEASE
        ) {
            // Any phase other than RELEASE maps to Phase.DEBUG, and DISABLE_APP_LIFECYCLE is
            // always passed as the only option.
            NTracker.facade.initialize(
                context,
                serviceID,
                if (phase == NTrackerExtPhase.RELEASE) Phase.RELEASE else Phase.DEBUG,
                setOf(Option.DISABLE_APP_LIFECYCLE)
            )
        }

        @JvmStatic
        @Synchronized
        fun enableDebugLog(enabled: Boolean) {
            NTracker.facade.enableLog(enabled)
        }

        @JvmStatic
        fun setInflow(uri: Uri?) {
            // A null URI does nothing at all, not even the uninitialized error log.
            uri?.let { uri ->
                if (NTracker.Facade.isInitialized()) {
                    val conversionType = "app_open"

                    val logM = "setInflow API called successfully. (inflow uri - [$uri])"
                    log(TAG, logM)

                    // Save user flow data
                    NTrackerPrefs.saveClickIdsFromUri(uri)
                    // Click IDs are saved before the conversion is logged, and the app_open event
                    // is sent with no parameters.
                    NTracker.Facade.logConversion(conversionType, null)
                } else {
                    val logM = "NTracker SDK is not initialized."
                    loge(TAG, logM)
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun trackConversionEvent(
            name: NTrackerConversionEvent,
            value: Number? = null,
            items: Array<NTrackerConversionItem>? = null
        ) {
            // Totals are added only when items are given, and an empty array gives total_quantity
            // 0 and total_pay_amount 0.0. For example, quantities 2 and 3 with payAmounts 10 and
            // 5.5 give totals 5 and 15.5. The amount is a Double even when every payAmount is an
            // Int.
            val additionalInfo = items?.let {
                val totalQuantity = it.sumOf { item -> item.quantity }
                val totalPayAmount = it.sumOf { item -> item.payAmount.toDouble() }
                mapOf(
                    "total_quantity" to totalQuantity,
                    "total_pay_amount" to totalPayAmount
                )
            }

            // NaN or infinite values become 0, the same rule the item init uses for payAmount,
            // while a null value leaves conv_value out.
            val finiteValue: Number? = value?.let {
                if (it.toDouble().isNaN() || it.toDouble().isInfinite()) 0 else it
            }

            // Null entries are dropped, so with no value and no items an empty map is logged.
            val parameters = listOfNotNull(
                finiteValue?.let { "conv_value" to it },
                items?.let { "items" to it.map { item -> item.toMap() } },
                additionalInfo?.let { "conversion_info" to it }
            ).toMap()

            NTracker.Facade.logConversion(name.eventName, parameters)
        }

        /**
         * Lets Java callers pass items without a value, which the overloads generated for the
         * method above cannot do.
         */
        @JvmStatic
        fun trackConversionEvent(name: NTrackerConversionEvent, items: Array<NTrackerConversionItem>) {
            trackConversionEvent(name, null, items)
        }

        /**
         * The value is required here, while the items-only overload below sends no conv_value.
         */
        @JvmStatic
        @JvmOverloads
        fun trackInAppPurchaseEvent(value: Number, items: Array<NTrackerConversionItem>? = null) {
            trackConversionEvent(NTrackerConversionEvent.IN_APP_PURCHASE, value, items)
        }

        @JvmStatic
        fun trackInAppPurchaseEvent(items: Array<NTrackerConversionItem>) {
            trackConversionEvent(NTrackerConversionEvent.IN_APP_PURCHASE, null, items)
        }

        @JvmStatic
        @JvmOverloads
        fun trackPurchaseEvent(value: Number, items: Array<NTrackerConversionItem>? = null) {
            trackConversionEvent(NTrackerConversionEvent.PURCHASE, value, items)
        }

        @JvmStatic
        fun trackPurchaseEvent(items: Array<NTrackerConversionItem>) {
            trackConversionEvent(NTrackerConversionEvent.PURCHASE, null, items)
        }
    }
}
