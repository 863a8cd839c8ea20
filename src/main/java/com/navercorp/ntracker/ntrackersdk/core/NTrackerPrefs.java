/*
 * Static helpers over the SDK's SharedPreferences. They record the first-open time, the install
 * referrer with its timestamps, and click ids parsed from a URI, and they read back the stored
 * sampling info. appContext and sharedPreferences are plain static fields that must be assigned
 * before any method runs, or the calls throw NullPointerException. Every write uses commit(), so
 * it finishes before the method returns.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import com.navercorp.ntracker.ntrackersdk.core.InstallReferrerHelper.InstallReferrerInfo;

public final class NTrackerPrefs {
    public static final NTrackerPrefs instance = new NTrackerPrefs();

    public static final String TAG = NTrackerPrefs.class.getSimpleName();

    public static Context appContext;
    public static SharedPreferences sharedPreferences;

    public static long getFirstOpenTime() {
        long firstOpen = sharedPreferences.getLong("NTracker_FirstOpenTime", -1);
        // -1 is the default for a missing key, so any negative value means no first-open time is
        // stored yet. A stored 0 is returned as is.
        if (firstOpen < 0) {
            // 앱 새로 설치한 경우.
            // 기존 ace 값이 존재하면 해당 값을 따라간다.
            final SharedPreferences aceParamRepo = appContext.getSharedPreferences("ace-param-repo", Context.MODE_PRIVATE);
            long aceInitTimestamp = aceParamRepo.getLong("time", -1);
            // Only a positive time from "ace-param-repo" is adopted. It is copied into
            // NTracker_FirstOpenTime so later calls read it directly.
            if (aceInitTimestamp > 0) {
                if (DebugLog.enabled) {
                    Log.d("NTracker." + TAG, "update init ts to " + aceInitTimestamp + " (using ace time)");
                }
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("NTracker_FirstOpenTime", aceInitTimestamp);
                editor.commit();
                return aceInitTimestamp;
            }
            long now = System.currentTimeMillis();
            if (DebugLog.enabled) {
                Log.d("NTracker." + TAG, "update init ts to " + now);
            }
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("NTracker_FirstOpenTime", now);
            editor.commit();
        }
        return firstOpen;
    }

    // Install referrer 정보를 저장한다.
    public static void saveInstallReferrer(InstallReferrerInfo info) {
        if (DebugLog.enabled) {
            Log.d("NTracker." + TAG, "update install referrer. (" + info + ")");
        }
        // The fetch time is the moment of saving, not a value taken from info.
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("NTracker_InstallReferrer_FetchTime", System.currentTimeMillis());
        editor.putString("NTracker_InstallReferrer_URL", info.referrer);
        editor.putLong("NTracker_InstallReferrer_Click_Time", info.clickTimestamp);
        editor.putLong("NTracker_InstallReferrer_Install_Time", info.installTimestamp);
        editor.commit();

        // referrer 에 gfa_click_id, sa_click_id 가 포함된 경우 해당 값도 저장한다.
        if(info.referrer != null && (info.referrer.contains("gfa_click_id") || info.referrer.contains("sa_click_id"))) {
            // Colons are percent-encoded so they cannot be read as a URI scheme separator;
            // getQueryParameter decodes %3A back to a colon.
            String paramString = info.referrer.replace(":", "%3A");
            // A bare parameter string gets a leading "?" so it parses as a query:
            // "sa_click_id=7&x=1" becomes "?sa_click_id=7&x=1".
            if (!Patterns.WEB_URL.matcher(paramString).matches() &&
                    !paramString.contains("?")) {
                paramString = "?" + paramString;
            }
            final Uri uri = Uri.parse(paramString);
            saveClickIdsFromUri(uri);
        }
    }

    // URI 의 click id 값들을 저장한다.
    public static void saveClickIdsFromUri(Uri uri) {
        // getQueryParameter throws UnsupportedOperationException for a non-hierarchical URI. The
        // catch logs the URI and the message instead of passing the exception on.
        try {
            String gfa_click_id = uri.getQueryParameter("gfa_click_id");
            if (gfa_click_id != null) {
                if (DebugLog.enabled) {
                    Log.d("NTracker." + TAG, "update gfa_click_id : " + gfa_click_id);
                }
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("NTracker_GFA_Click_ID", gfa_click_id);
                editor.commit();
            }

            // Each id is committed on its own and only when present, so an absent id leaves its
            // earlier stored value in place.
            String sa_click_id = uri.getQueryParameter("sa_click_id");
            if (sa_click_id != null) {
                if (DebugLog.enabled) {
                    Log.d("NTracker." + TAG, "update sa_click_id : " + sa_click_id);
                }
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("NTracker_SA_Click_ID", sa_click_id);
                editor.commit();
            }
        } catch (Exception e) {
            Log.e("NTracker." + TAG, uri.toString());
            String msg = e.getLocalizedMessage();
            if (msg != null) {
                Log.e("NTracker." + TAG, msg);
            }
        }
    }

    public static String getSamplingInfo() {
        final String samplingInfo = sharedPreferences.getString("NTracker_SamplingInfo", "");
        return samplingInfo != null ? samplingInfo : "";
    }
}
