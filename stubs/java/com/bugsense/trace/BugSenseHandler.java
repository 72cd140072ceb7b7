package com.bugsense.trace; public class BugSenseHandler  {}
