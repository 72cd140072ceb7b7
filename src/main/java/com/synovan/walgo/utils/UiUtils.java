/*
 * Turns a hex color string into an ARGB int, or returns the resource default when the string has
 * no length.
 */
package com.synovan.walgo.utils;

import android.content.res.Resources;

import java.math.BigInteger;

public class UiUtils {
	
	public static int getColor(String colorString, int defaultColorResId, Resources resources) {
		if (!StringUtils.hasLength(colorString)) {
			return resources.getColor(defaultColorResId);
		}
		return hexToIntColor(colorString);
	}
	public static int hexToIntColor(String colorString) {
		int textColor = new BigInteger(colorString, 16).intValue();
		// Colors whose alpha byte is zero are made opaque, so "ff0000" and "00ff0000" both become
		// 0xFFFF0000. BigInteger accepts 8-digit values above Integer.MAX_VALUE, and intValue
		// keeps their low 32 bits.
		if ((textColor & 0xff000000)==0) {
			textColor |= 0xff000000;
		}
		return textColor;
	}
	
}
