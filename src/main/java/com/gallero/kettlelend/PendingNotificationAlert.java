package com.gallero.kettlelend;

/**
 * The push notice of a pending item request (extra message), opened by SplashScreen; it shows and
 * closes as Notification_Expiry does.
 */
public class PendingNotificationAlert extends Notification_Expiry {
}
