/*
 * Checked WalletException with an optional content string, printed first by toString. Only the
 * (String, Exception) constructor sets content, so the other constructors print "content=null".
 */
package com.synovan.walgo.utils;

public class InvalidContentException extends WalletException {

	private String content;

	public InvalidContentException(Exception e) {
		super(e);
	}

	public InvalidContentException(String s) {
		super(s);
	}
	
	public InvalidContentException(String content, Exception e) {
		this(e);
		this.content = content;
	}
	
	@Override
	public String toString() {
		return "content=" + content + " " + super.toString();
	}
}
