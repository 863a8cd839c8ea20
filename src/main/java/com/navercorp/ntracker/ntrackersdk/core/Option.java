package com.navercorp.ntracker.ntrackersdk.core;

/**
 * Flags passed to initialize. The shown code checks DISABLE_APP_LIFECYCLE, DISABLE_ADID and
 * COLLECT_IAB.
 */
public enum Option {
    /**
     * IAB 정보 수집
     */
    COLLECT_IAB,

    /**
     * Google Advertising ID 수집
     */
    COLLECT_ADID,

    /**
     * Google Advertising ID 수집 금지
     */
    DISABLE_ADID,

    /**
     * Android ID 수집
     */
    COLLECT_ANDROIDID,

    /**
     * 네트워크 로그에서 URL Query Parameter를 포함하여 전송합니다. (파라미터가 있는 경우)
     */
    COLLECT_NETWORK_URL_QUERY_STRING,

    /**
     * 앱 세션 종료 데이터 수집 금지
     */
    DISABLE_APP_LIFECYCLE
}
