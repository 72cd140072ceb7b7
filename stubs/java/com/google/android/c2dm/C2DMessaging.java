package com.google.android.c2dm; public class C2DMessaging  {}
