/*
 * Stand-in for App42's Android SDK: the error a service call answers with.
 */
package com.shephertz.app42.paas.sdk.android;

public class App42Exception extends Exception {
	private final int appErrorCode;

	public App42Exception(String message, int appErrorCode) {
		super(message);
		this.appErrorCode = appErrorCode;
	}

	public int getAppErrorCode() {
		return appErrorCode;
	}
}
