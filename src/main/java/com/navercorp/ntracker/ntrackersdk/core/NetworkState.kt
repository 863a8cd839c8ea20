/*
 * Reports whether the device has an active network and what kind it is, using NetworkCapabilities
 * from Android M on and NetworkInfo on older releases. getNetworkType returns "none", "wifi" or
 * "cellular". When the link is cellular and READ_PHONE_STATE is granted, it returns the telephony
 * network type number as text instead. isConnected checks that an active network exists (M and
 * later) or is connected or connecting (earlier). Both treat a null context as offline.
 */
package com.navercorp.ntracker.ntrackersdk.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

object NetworkState {
    const val TYPE_NONE: String = "none"
    const val TYPE_WIFI: String = "wifi"
    const val TYPE_CELLULAR: String = "cellular"

    @JvmStatic
    fun getNetworkType(context: Context?): String {
        if (context == null) return TYPE_NONE

        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No active network, or one whose capabilities cannot be read, counts as "none".
            val nwc = cm.getNetworkCapabilities(cm.activeNetwork) ?: return TYPE_NONE

            when {
                // Wi-Fi is checked first, so a network that has both transports is reported as
                // "wifi".
                nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    return TYPE_WIFI
                }
                nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    //CELLULAR
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return TYPE_CELLULAR
                    }
                    // With the permission, the radio technology constant is returned as digits,
                    // for example "13" for LTE, rather than "cellular".
                    return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).run {
                        // dataNetworkType exists from Android N on; older releases fall back to
                        // the deprecated networkType.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            dataNetworkType
                        } else {
                            @Suppress("DEPRECATION")
                            networkType
                        }
                    }.toString()
                }
                else -> return TYPE_NONE
            }
        } else {
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            activeNetwork?.run {
                if (type == ConnectivityManager.TYPE_WIFI) {
                    return TYPE_WIFI
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    //CELLULAR
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return TYPE_CELLULAR
                    }
                    return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).run {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            dataNetworkType
                        } else {
                            @Suppress("DEPRECATION")
                            networkType
                        }
                    }.toString()
                }
            }
        }
        // Reached below M when there is no active network or its type is neither Wi-Fi nor mobile.
        return TYPE_NONE
    }

    @JvmStatic
    fun isConnected(context: Context?): Boolean {
        if (context == null) return false
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Having capabilities for the active network is all that is checked here.
            cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return true
        } else {
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            activeNetwork?.run {
                return isConnectedOrConnecting
            }
            return false
        }
    }
}
