/*
 * Checked exception holding an error code, a message and a cause in its own fields.
 */
package com.jalmevia.photography.data;

public class DataCenterException extends Exception {
	private static final long serialVersionUID = 1L;
	public static final int SERVICE_NOT_ESTABLISH = 100000;

	private int mCode;
	private String mMessage = "";
	private Throwable mThrowable;

	public DataCenterException() {
		super();
	}

	public DataCenterException(int code) {
		this("");
		mCode = code;
	}

	public DataCenterException(String msg) {
		super(msg);
		mMessage = msg;
	}

	/**
	 * The cause is kept only in mThrowable and not passed to super, so getCause() stays null and
	 * getThrowable() must be used.
	 */
	public DataCenterException(String msg, Throwable t) {
		super(msg);
		mMessage = msg;
		mThrowable = t;
	}

	public DataCenterException(int code, String msg) {
		this(msg);
		mCode = code;
	}

	public String getErrorMessage() {
		return mMessage == null ? "" : mMessage;
	}

	public Throwable getThrowable() {
		return mThrowable;
	}

	public int getErrorCode() {
		return mCode;
	}
}
