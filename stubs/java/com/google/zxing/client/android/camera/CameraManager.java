package com.google.zxing.client.android.camera; public class CameraManager  {}
