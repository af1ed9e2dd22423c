package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-report kit, which is not served here. It reports nothing;
 * PhoneCallReceiver only hands an instance to Fabric.with.
 */
public class Crashlytics {
}
