/*
 * Holds a Facebook player's id and name, set once in the constructor and only read afterwards.
 */
package org.cocos2dx.NautilusCricket2014;

/**
 * The Facebook player.
 */
public class FBUser {
	private String mUserID, mName;

	public FBUser(String userID, String name) {
		mUserID = userID;
		mName = name;
	}

	public String getUserID() {
		return mUserID;
	}

	public String getName() {
		return mName;
	}
}
