/*
 * Stand-in for the native (C++) cocos2d-x game, which is not part of this build: a Robolectric
 * shadow, registered in robolectric.properties, that implements FacebookWrapper's native methods
 * by recording each call in order.
 */
package stubs;

import org.cocos2dx.NautilusCricket2014.FacebookWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(FacebookWrapper.class)
public class NativeGame {
	/** The native calls, in order. */
	public static final List<String> calls = new ArrayList<String>();
	private static boolean acceptRequest = false;

	public static void reset() {
		calls.clear();
		acceptRequest = false;
	}

	@Implementation
	protected void nativeSwitchQuizLevelSelectionScene() {
		calls.add("nativeSwitchQuizLevelSelectionScene");
	}

	@Implementation
	protected void nativeUpdateScore() {
		calls.add("nativeUpdateScore");
	}

	@Implementation
	protected void nativegiftRuns4rAppAccept() {
		calls.add("nativegiftRuns4rAppAccept");
	}

	@Implementation
	protected void nativegiftRuns4rAppAcceptRecieve() {
		calls.add("nativegiftRuns4rAppAcceptRecieve");
	}

	@Implementation
	protected void nativeSetAcceptRequest() {
		calls.add("nativeSetAcceptRequest");
		acceptRequest = true;
	}

	@Implementation
	protected boolean nativeAcceptFBRequest() {
		calls.add("nativeAcceptFBRequest");
		return acceptRequest;
	}

	@Implementation
	protected void nativeSwitchFBProfileScene() {
		calls.add("nativeSwitchFBProfileScene");
	}
}
