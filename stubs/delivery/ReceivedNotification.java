// Stand-in for the push SDK's (OneSignal's) received-notification type, which can't be had here.
// notification.NotificationListener only names it as a parameter type.
package delivery;

public class ReceivedNotification {
}
