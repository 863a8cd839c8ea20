/*
 * Bridges a Flutter method channel to the NTracker Android SDK. On attach, the plugin keeps the
 * application context and registers itself as the handler for its channel. onMethodCall then
 * routes each call by method name, reads that call's arguments and hands them to helpers. The
 * helpers configure the SDK, set the inflow URI, or report purchase and conversion events. Item
 * lists arrive as lists of maps and go through toConversionItems before reaching the SDK, and the
 * debugEnabled flag set by initNTracker gates this plugin's own logging on later calls.
 */
package velralio.naver.tracker

import android.content.Context
import android.net.Uri
import android.util.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerConversionItem
import com.navercorp.ntracker.ntrackersdk.NTrackerExt
import com.navercorp.ntracker.ntrackersdk.NTrackerExtPhase

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.ArrayList

class NaverTrackerPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  private val logTag = "VelralioNaverTrackerPlugin"
  /**
   * Stays false until an initNTracker call sets it, and only controls the Log.e lines in this
   * class; the SDK's own debug logging is switched separately in initTracker.
   */
  private var debugEnabled = false

  /**
   * A null list gives null, otherwise an array with one item per map in list order, so an empty
   * list gives an empty array. A missing or non-Int quantity, or a missing payAmount, makes a cast
   * throw and fails the whole call.
   */
  private fun toConversionItems(list: ArrayList<Map<String, Any?>>?) =
      if (list == null) null else {
        val items = arrayListOf<NTrackerConversionItem>()
    val size = list.size
    0.until(size).forEach {
          val m = list[it]
          // The fifth and eighth constructor parameters keep their defaults
          items.add(NTrackerConversionItem(
              m["quantity"] as Int,
              m["payAmount"] as Number,
              m["id"] as String?,
              m["name"] as String?,
              option = m["option"] as String?,
              ext1 = m["ext1"] as String?,
          ))
        }
        items.toTypedArray()
  }

  private fun initTracker(siteId:String, debug:Boolean) {
    if(debugEnabled) Log.e(logTag, "initNTracker : $siteId")
    NTrackerExt.enableDebugLog(debug)
    // debug true selects the DEBUG phase, otherwise RELEASE.
    NTrackerExt.configure(context, siteId, if(debug) NTrackerExtPhase.DEBUG else NTrackerExtPhase.RELEASE)
  }


  private fun setInflow(uri:String) {
    NTrackerExt.setInflow(Uri.parse(uri))
  }

  private fun trackConversion(event:String, items: ArrayList<Map<String, Any?>>?, value:Number?) {
    if(debugEnabled) Log.e(logTag, "trackConversionEvent : $event / $items $value")
    val convertItems = toConversionItems(items)
    // A name that matches no ConversionEvent constant becomes a plain Exception that leaves
    // onMethodCall before result.success is reached.
    val evt:ConversionEvent = try {
      ConversionEvent.valueOf(event)
    } catch (e: IllegalArgumentException) {
      throw Exception()
    }
    // Both value and the items array may be null when the caller omits them.
    NTrackerExt.trackConversionEvent(evt.toTrackerEvent(), value, convertItems)
    if(debugEnabled) Log.e(logTag, "trackConversionEvent --")
  }


  private fun trackPurchase(list: ArrayList<Map<String, Any?>>) {
    val purchaseItems = toConversionItems(list)
    // The list is non-null, so toConversionItems cannot return null here.
    NTrackerExt.trackPurchaseEvent(purchaseItems!!)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "velralio_naver_tracker")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Each handled branch yields the value that result.success sends below; the else branch
    // answers notImplemented and returns, so success is never sent as well. A required argument
    // that is missing makes its !! throw NullPointerException.
    val out = when {
      call.method == "getPlatformVersion" -> "Android ${android.os.Build.VERSION.RELEASE}"
      call.method == "initNTracker" -> {
        val siteId = call.argument<String?>("siteId")!!
        // Stored so that logging stays on for every later call, not only this one.
        debugEnabled = call.argument<Boolean?>("debug")!!
        initTracker(siteId, debugEnabled)
        true
      }
      call.method == "setInFlow" -> {
        setInflow(call.argument<String?>("uri")!!)
        true
      }
      call.method == "trackPurchaseEvent" -> {
        trackPurchase(call.argument<ArrayList<Map<String, Any?>>?>("items")!!)
        true
      }
      call.method == "trackConversionEvent" -> {
        trackConversion(
            call.argument<String?>("event")!!,
            call.argument<ArrayList<Map<String, Any?>>?>("items"),
            call.argument<Number?>("value"))
        true
      }
      else -> {
        result.notImplemented()
        return
      }
    }
    result.success(out)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops the channel from delivering further calls to this instance.
    channel.setMethodCallHandler(null)
  }
}
