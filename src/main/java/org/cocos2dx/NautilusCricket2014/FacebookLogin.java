/*
 * Turns the open Facebook session into an FBUser with a blocking Graph "me" request, so callers
 * wait on the network; the session's state decides whether a request is made at all.
 */
package org.cocos2dx.NautilusCricket2014;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

public class FacebookLogin {

	/**
	 * The player of the open active session, read from the Graph's "me" on the caller's thread;
	 * null when no session is open or "me" can't be read.
	 */
	public static FBUser getCurrentUser() {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened())
			return null;
		GraphUser user = Request.newMeRequest(session, null).executeAndWait()
				.getGraphObjectAs(GraphUser.class);
		if (user == null)
			return null;
		return new FBUser(user.getId(), user.getName());
	}
}
