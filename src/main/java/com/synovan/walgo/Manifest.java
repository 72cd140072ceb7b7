/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.synovan.walgo;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.synovan.loyaltylink4u.permission.C2D_MESSAGE";
	}
}
