package org.json.me; public class JSONTokener  {}
