package com.navercorp.ntracker.ntrackersdk

import androidx.annotation.Keep

/**
 * NTrackerConversionItem is a kotlin code for modeling the class item used in conversion event.
 *
 * @property quantity quantity of the specified item.
 * @property payAmount sales amount of the specified item.
 * @property id unique identifier of the specified item.
 * @property name name of the specified item.
 * @property category category of the specified item.
 * @property option additional information of the specified item.
 * @property ext1 item 1 extra data of the specified item
 * @property ext2 item 2 extra data of the specified item
 */
@Keep
data class NTrackerConversionItem(
    val quantity: Int,
    var payAmount: Number,

    val id: String? = null,
    val name: String? = null,
    val category: String? = null,
    val option: String? = null,

    val ext1: String? = null,
    val ext2: String? = null
) {

    /**
     * A NaN or infinite payAmount is replaced by 0 at construction, so toMap and the totals in
     * trackConversionEvent only see a finite amount here.
     */
    init {
        // Default 0 Settings
        if (payAmount.toDouble().isNaN() || payAmount.toDouble().isInfinite()) {
            payAmount = 0
        }
    }

    fun toMap(): Map<String, Any> {
        // Null optional fields are left out, not sent as null. For example, quantity 2 and
        // payAmount 1500 with nothing else gives {quantity=2, pay_amount=1500}.
        return listOfNotNull(
            "quantity" to quantity,
            "pay_amount" to payAmount as Any,
            id?.let { "id" to it },
            name?.let { "name" to it },
            category?.let { "category" to it },
            option?.let { "option" to it },
            ext1?.let { "ext1" to it },
            ext2?.let { "ext2" to it }
        ).toMap()
    }
}
