/*
 * Stand-in for App42's Android SDK (not served by any registry here): its entry point, with an
 * in-memory store in place of App42's server. Only what FacebookWrapper calls.
 */
package com.shephertz.app42.paas.sdk.android;

import com.shephertz.app42.paas.sdk.android.game.Game;
import com.shephertz.app42.paas.sdk.android.game.GameService;
import com.shephertz.app42.paas.sdk.android.game.ScoreBoardService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class App42API {
	/**
	 * The server's data, shared by every service: each game's saved scores, by game name.
	 */
	public static final Map<String, List<Game.Score>> games = new HashMap<String, List<Game.Score>>();

	private static String dbName = null;

	/**
	 * Picks the database that JSON documents go to and come from.
	 */
	public static void setDbName(String name) {
		dbName = name;
	}

	public static String getDbName() {
		return dbName;
	}

	public static GameService buildGameService() {
		return new GameService();
	}

	public static ScoreBoardService buildScoreBoardService() {
		return new ScoreBoardService();
	}
}
