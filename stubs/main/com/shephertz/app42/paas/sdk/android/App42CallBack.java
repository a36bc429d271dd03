/*
 * Stand-in for App42's Android SDK: the callback each service call answers through.
 */
package com.shephertz.app42.paas.sdk.android;

public interface App42CallBack {
	void onSuccess(Object response);

	void onException(Exception ex);
}
