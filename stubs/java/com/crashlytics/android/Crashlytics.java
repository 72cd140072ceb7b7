package com.crashlytics.android; public class Crashlytics  {}
