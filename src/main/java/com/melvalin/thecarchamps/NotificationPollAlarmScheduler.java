/*
 * Exposes the notification library's poll alarm scheduler, unchanged, in this app's package.
 */
package com.melvalin.thecarchamps;

public class NotificationPollAlarmScheduler extends com.melvalin.notification.NotificationPollAlarmScheduler {
}
