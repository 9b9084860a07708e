// Stand-in for the Crashlytics kit: there is no crash reporting service here.
package com.crashlytics.android;

public class Crashlytics {
}
