/*
 * Mutable result of a sync, with new and accepted counts plus photo items as JSON. toString leaves
 * out photoItems.
 */
package com.synovan.walgo.utils;

import org.json.me.JSONArray;

public class SyncResult {

	public int nNewArtifacts = 0;
	public int nAcceptedArtifacts = 0;
	public JSONArray photoItems;

	@Override
	public String toString() {
		return "SyncResult [nNewArtifacts=" + nNewArtifacts + ", nAcceptedArtifacts=" + nAcceptedArtifacts + "]";
	}
	
}
