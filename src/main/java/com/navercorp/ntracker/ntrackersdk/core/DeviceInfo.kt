/*
 * Snapshots device and app details into public fields once, when a DeviceInfo is built from an
 * application context. Each field is filled at construction, either by a helper in the private
 * companion or by a direct platform read, and none is refreshed later. Helpers that can fail fall
 * back to placeholders: "-" for version data and an empty string for the carrier.
 */
package com.navercorp.ntracker.ntrackersdk.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import java.util.Locale
import kotlin.math.max

class DeviceInfo(appContext: Context) {

    private companion object {
        /**
         * Wall-clock time minus the time since boot gives the moment the device booted, in
         * milliseconds; the result is never below 2222222222.
         */
        fun getBootTime(): Long = max(System.currentTimeMillis() - SystemClock.elapsedRealtime(), 2222222222)
        fun getVersionCode(context: Context): String {
            return try {
                // From Android P the 64-bit longVersionCode is read; earlier releases only have
                // the int versionCode. A missing package or any other error yields "-".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).longVersionCode.toString()
                } else {
                    return context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).versionCode.toString()
                }
            } catch (e: Exception) {
                return "-"
            }
        }

        fun getTotalStorage(): Long {
            // Block size times block count of the data partition gives its total size in bytes,
            // floored at 2222222222.
            return StatFs(Environment.getDataDirectory().absolutePath).run {
                max(blockSizeLong * blockCountLong, 2222222222)
            }
        }

        fun getVersionName(context: Context): String {
            return try {
                return context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA).versionName ?: "-"
            } catch (e: Exception) {
                "-"
            }
        }

        fun getScreenSize(context: Context): String {
            // Gives the size in pixels as width x height, for example "1080x2340".
            return context.resources.displayMetrics.let {
                "${it.widthPixels}x${it.heightPixels}"
            }
        }

        @SuppressLint("MissingPermission")
        fun getCarrier(context: Context): String {
            try {
                // The subscription list is read only with READ_PHONE_STATE; without it, or when
                // the joined text holds only separators, the SIM operator below is used.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        (context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)
                            .activeSubscriptionInfoList.orEmpty().joinToString(",") {
                                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    "${it.mccString}_${it.mncString}"
                                } else {
                                    ""
                                })
                            }.let {
                                // With two SIMs on Q or later the result reads like
                                // "001_01,001_02".
                                if (it.trim(',').isNotEmpty()) return it
                            }
                    }
                }
                // simOperator joins the three-digit MCC and the MNC, so "00101" is split into
                // "001_01". An empty or null value gives "", and a value shorter than three
                // characters throws and also ends in "".
                return (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
                    .run { simOperator }.let {
                        if (it != null && it.isNotEmpty()) "${it.substring(0, 3)}_${it.substring(3)}" else ""
                    }
            } catch (ignored: Exception) {
                return ""
            }
        }

        fun getScreenLayout(context: Context): String {
            // Only the size bits of screenLayout are kept, so a normal-size screen gives "2" and
            // an undefined size gives "0".
            return context.resources.configuration.screenLayout.and(Configuration.SCREENLAYOUT_SIZE_MASK).toString()
        }
    }

    @JvmField val appVersion: String = getVersionName(appContext)
    @JvmField val versionCode: String = getVersionCode(appContext)
    @JvmField val model: String = Build.MODEL
    @JvmField val osVersion: String = Build.VERSION.RELEASE
    @JvmField val locale: String = Locale.getDefault().language
    @JvmField val androidId: String = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
    @JvmField val packageName: String = appContext.packageName
    @JvmField val startTime: Long = NTrackerPrefs.getFirstOpenTime()
    @JvmField val carrier: String = getCarrier(appContext)
    @JvmField val screenLayout: String = getScreenLayout(appContext)
    @JvmField val screenSize: String = getScreenSize(appContext)
    @JvmField val totalStorage: Long = getTotalStorage()
    @JvmField val bootTime: Long = getBootTime()
    /**
     * Unlike locale, which keeps only the language such as "en", this holds the language and
     * country, such as "en_US".
     */
    val localeString: String = Locale.getDefault().toString()
}
