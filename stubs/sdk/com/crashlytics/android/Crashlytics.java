// Stand-in for Crashlytics (com.crashlytics.android), the crash-reporting kit that SplashScreen
// hands to Fabric. It reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
