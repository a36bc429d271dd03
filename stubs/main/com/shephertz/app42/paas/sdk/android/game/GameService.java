/*
 * Stand-in for App42's Android SDK: the game service, over App42API's in-memory store.
 */
package com.shephertz.app42.paas.sdk.android.game;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import java.util.ArrayList;

/**
 * Calls back before returning; App42's SDK calls back from its own thread.
 */
public class GameService {

	public void getGameByName(String name, App42CallBack callBack) {
		if (App42API.games.containsKey(name))
			callBack.onSuccess(new Game(name));
		else
			callBack.onException(new App42Exception("Game " + name + " does not exist", 404));
	}

	public void createGame(String name, String description, App42CallBack callBack) {
		if (App42API.games.containsKey(name)) {
			callBack.onException(new App42Exception("Game " + name + " already exists", 409));
		} else {
			App42API.games.put(name, new ArrayList<Game.Score>());
			callBack.onSuccess(new Game(name));
		}
	}
}
