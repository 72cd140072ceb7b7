/*
 * Checked base exception that keeps a wrapped exception in its own field instead of the standard
 * Throwable cause. The wrapping constructor copies that exception's message, and toString appends
 * its class name and message.
 */
package com.synovan.walgo.utils;

public class WalletException extends Exception {
	private static final long serialVersionUID = 1995852755046888838L;
	
	private Exception causeException;
	
	public WalletException() {
		super();
	}
	

	/**
	 * A null e throws NullPointerException at e.getMessage().
	 */
	public WalletException(Exception e) {
		this(e.getMessage());
		this.causeException = e;
	}
	
	public WalletException(String s) {
		super(s);
	}
	

	@Override
	public String toString() {
		if (causeException == null) {
			return super.toString();
		}
		return super.toString()
			+ "cause:" + causeException.getClass().getName() + " " + causeException.getMessage();
	}

	public Exception getCauseException() {
		return causeException;
	}
	
}
