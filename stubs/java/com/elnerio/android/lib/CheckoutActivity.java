package com.elnerio.android.lib; public class CheckoutActivity extends android.app.Activity {}
