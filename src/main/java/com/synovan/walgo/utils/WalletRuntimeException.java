package com.synovan.walgo.utils;

/**
 * Unchecked counterpart of WalletException, which keeps the wrapped exception in causeException
 * rather than as the Throwable cause.
 */
public class WalletRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -8166497509359234770L;
	
	private Exception causeException;
	
	public WalletRuntimeException() {
		super();
	}
	

	public WalletRuntimeException(Exception e) {
		this(e.getMessage());
		this.causeException = e;
	}
	
	public WalletRuntimeException(String s) {
		super(s);
	}
	
	/**
	 * Keeps the caller's message instead of the wrapped exception's. toString then prints both,
	 * with the cause's class and message after the new message.
	 */
	public WalletRuntimeException(String s, Exception e) {
		this(s);
		this.causeException = e;
	}

	@Override
	public String toString() {
		if (causeException != null) {
			return super.toString()
					+ " cause:" + causeException.getClass().getName() + " " + causeException.getMessage();
		} else {
			return super.toString();
		}
	}

	public Exception getCauseException() {
		return causeException;
	}
	
}
