package org.json.me; public class JSONObject  {}
