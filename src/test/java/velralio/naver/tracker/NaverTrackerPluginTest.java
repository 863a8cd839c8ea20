/*
 * Tests drive the velralio_naver_tracker method channel as the Dart side would. MainActivity is
 * launched under Robolectric, and calls go through the DartExecutor of its engine; each returned
 * Reply is then checked. Every test starts with NTracker.instance cleared, so a tracker exists
 * only after init(). init() also empties the dispatcher queue, so sent() sees exactly the one
 * event the test caused. The checks read that queued Event's JSON; no request is sent.
 */
package velralio.naver.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.navercorp.ntracker.ntrackersdk.core.DebugLog;
import com.navercorp.ntracker.ntrackersdk.core.Event;
import com.navercorp.ntracker.ntrackersdk.core.NTracker;
import com.navercorp.ntracker.ntrackersdk.core.NTrackerCore;
import com.navercorp.ntracker.ntrackersdk.core.NTrackerPrefs;
import com.navercorp.ntracker.ntrackersdk.core.Phase;
import com.obdevik.kidslevel1.AppRunner;
import com.obdevik.kidslevel1.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class NaverTrackerPluginTest {
    /**
     * Must match the name the plugin registers its handler under; otherwise callApp throws
     * IllegalStateException.
     */
    private static final String CHANNEL = "velralio_naver_tracker";
    private DartExecutor dart;

    @Before
    public void launch() {
        // NTracker.instance is static, so it is cleared so no tracker leaks from an earlier test.
        NTracker.instance = null;
        // A fixed ANDROID_ID is written before the activity starts, so code that reads it sees the
        // same value on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // setup() runs onCreate, which builds the engine and attaches the plugins; the handler is
        // reached through this executor.
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void reset() {
        NTracker.instance = null;
        // DebugLog.enabled is static and set by initNTracker with debug true, so it is turned off
        // for the next test.
        DebugLog.enabled = false;
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        return dart.callApp(CHANNEL, method, arguments);
    }

    private void init() {
        assertEquals(true, call("initNTracker", Map.of("siteId", "site-01", "debug", false)).value);
        // Cleared so anything queued while starting the tracker cannot break the one-event check
        // in sent().
        NTracker.instance.dispatcher.logChannel.clear();
    }

    /** The single event queued for the dispatcher. */
    private JSONObject sent() throws Exception {
        // Exactly one queued event is required; poll then removes it, and the first entry of its
        // "evts" array is returned.
        assertEquals(1, NTracker.instance.dispatcher.logChannel.size());
        Event event = NTracker.instance.dispatcher.logChannel.poll();
        return event.toJson().getJSONArray("evts").getJSONObject(0);
    }

    @Test
    public void platformVersion() {
        assertEquals("Android 15", call("getPlatformVersion", null).value);
    }

    @Test
    public void initNTrackerSetsTheLogAndThePhase() {
        assertEquals(true, call("initNTracker", Map.of("siteId", "site-01", "debug", true)).value);
        assertTrue(DebugLog.enabled);
        assertEquals(Phase.DEBUG, NTrackerCore.instance.phase);
        assertEquals("site-01", NTrackerCore.instance.appId);

        // Cleared so the second initNTracker starts from no tracker and its debug false takes
        // effect.
        NTracker.instance = null;
        call("initNTracker", Map.of("siteId", "site-02", "debug", false));
        assertFalse(DebugLog.enabled);
        assertEquals(Phase.RELEASE, NTrackerCore.instance.phase);
    }

    @Test
    public void setInFlowSavesClickIdsAndLogsAppOpen() throws Exception {
        init();
        assertEquals(true, call("setInFlow", Map.of("uri", "app://open?gfa_click_id=g1&sa_click_id=s1")).value);
        assertEquals("s1", NTrackerPrefs.sharedPreferences.getString("NTracker_SA_Click_ID", null));
        JSONObject event = sent();
        assertEquals("app_open", event.getString("conv_type"));
        // The string comparison relies on Android's JSONObject keeping insertion order, so the
        // order in which keys are put matters.
        assertEquals("{\"gfa_click_id\":\"g1\",\"sa_click_id\":\"s1\"}", event.getJSONObject("attribution_info").toString());
    }

    @Test
    public void setInFlowBeforeInitSendsNothing() {
        // Without init the call still answers true, but no tracker is created.
        assertEquals(true, call("setInFlow", Map.of("uri", "app://open?gfa_click_id=g1")).value);
        assertNull(NTracker.instance);
    }

    @Test
    public void trackPurchaseEvent() throws Exception {
        init();
        call("trackPurchaseEvent", Map.of("items", List.of(
                Map.of("quantity", 2, "payAmount", 1000, "id", "p-1", "name", "Pack", "option", "blue", "ext1", "x"),
                Map.of("quantity", 1, "payAmount", 500.5))));
        JSONObject event = sent();
        assertEquals("purchase", event.getString("conv_type"));
        assertEquals("{\"quantity\":2,\"pay_amount\":1000,\"id\":\"p-1\",\"name\":\"Pack\",\"option\":\"blue\",\"ext1\":\"x\"}",
                event.getJSONArray("items").getJSONObject(0).toString());
        // The totals sum the items as given: quantity 2+1=3, and pay 1000+500.5=1500.5, not
        // multiplied by quantity.
        assertEquals("{\"total_quantity\":3,\"total_pay_amount\":1500.5}", event.getJSONObject("conversion_info").toString());
        // No "value" argument was passed, so no conv_value is written.
        assertFalse(event.has("conv_value"));
    }

    @Test
    public void trackConversionEventSendsZeroForNaN() throws Exception {
        init();
        // The name IN_APP_PURCHASE becomes conv_type in_app_purchase. Both NaN inputs come out as
        // 0, since JSON cannot carry NaN.
        assertEquals("success", call("trackConversionEvent", Map.of("event", "IN_APP_PURCHASE",
                "items", List.of(Map.of("quantity", 1, "payAmount", Double.NaN)), "value", Double.NaN)).status);
        JSONObject event = sent();
        assertEquals("in_app_purchase", event.getString("conv_type"));
        assertEquals(0, event.getInt("conv_value"));
        assertEquals(0, event.getJSONArray("items").getJSONObject(0).getInt("pay_amount"));
    }

    @Test
    public void unknownConversionEventThrowsBeforeAnyReply() {
        init();
        // The handler runs on the caller's thread, so its exception leaves callApp before any
        // reply, and nothing gets queued.
        assertThrows(Exception.class, () -> call("trackConversionEvent", Map.of("event", "purchase")));
        assertTrue(NTracker.instance.dispatcher.logChannel.isEmpty());
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", call("trackSomething", null).status);
    }
}
