// Stand-in for the Crashlytics kit of Fabric's crash-reporting service: it reports nothing.
package com.crashlytics.android;

/**
 * No members, unlike Crashlytics.
 */
public class Crashlytics {
}
