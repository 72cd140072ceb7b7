package org.json.me; public class JSONException extends RuntimeException {}
