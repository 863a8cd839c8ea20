package velralio.naver.tracker

import com.navercorp.ntracker.ntrackersdk.NTrackerConversionEvent

/// Conversion event names as the Dart side sends them.
enum class ConversionEvent {
  PURCHASE,
  IN_APP_PURCHASE;

  fun toTrackerEvent() = NTrackerConversionEvent.valueOf(name)
}
