// Stand-in for the Localytics SDK: the type only.
package com.localytics.android;

public class LocalyticsSession {}
