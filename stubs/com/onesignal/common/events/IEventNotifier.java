// Stand-in for the OneSignal push SDK's event-notifier interface, which can't be had here.
// location.LocationTracker only extends it and calls none of its members.
package com.onesignal.common.events;

/**
 * Empty here; OneSignal's declares subscribe and unsubscribe.
 */
public interface IEventNotifier {
}
