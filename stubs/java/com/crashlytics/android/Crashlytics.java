// Stand-in for the Crashlytics crash-report kit: an inert kit handed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
