package org.json.me; public class JSONArray  {}
