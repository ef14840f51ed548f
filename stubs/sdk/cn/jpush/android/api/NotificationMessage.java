// Stand-in for the JPush client SDK: a delivered notification, with the extras the sender attached.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras = "";
}
