package io.fabric.sdk.android; public class Fabric  {}
