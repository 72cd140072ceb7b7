package com.google.android.c2dm; public class C2DMBaseReceiver extends android.app.Service { public android.os.IBinder onBind(android.content.Intent i){return null;} }
