/*
 * Stand-in for App42's Android SDK: the score board service, over App42API's in-memory store.
 * It ranks the saved scores as App42's server does: each user's best score, highest first, and
 * reads a player's Facebook friends from Facebook's Graph with the player's access token.
 */
package com.shephertz.app42.paas.sdk.android.game;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each call here answers through its callback before returning, on the caller's thread, Graph
 * reads included; App42's SDK makes the call on a thread of its own and answers from there.
 */
public class ScoreBoardService {
	private String docKey = null, docJson = null, queryCollection = null;

	/**
	 * The document goes with the next score saved, into the current database.
	 */
	public void addJSONObject(String collection, JSONObject json) {
		docKey = App42API.getDbName() + "/" + collection;
		docJson = json.toString();
	}

	/**
	 * Ranking answers that follow carry each score's document from this collection.
	 */
	public void setQuery(String collection, Object query) {
		// The query is ignored: answers carry each score's document from the collection whatever
		// it holds, whereas App42 returns only documents matching the query.
		queryCollection = collection;
	}

	public void saveUserScore(String gameName, String userName, BigDecimal value,
			App42CallBack callBack) {
		try {
			List<Game.Score> scores = scores(gameName);
			Game.Score score = new Game.Score(userName, value);
			if (docJson != null)
				score.docs.put(docKey, docJson);
			docJson = null;
			scores.add(score);
			callBack.onSuccess(answer(gameName, Collections.singletonList(score)));
		} catch (App42Exception e) {
			callBack.onException(e);
		}
	}

	public void getTopNRankers(String gameName, int max, App42CallBack callBack) {
		try {
			callBack.onSuccess(answer(gameName, top(best(gameName, null), max)));
		} catch (App42Exception e) {
			callBack.onException(e);
		}
	}

	/**
	 * Ranks the token's user and that user's friends, read from Facebook's Graph.
	 */
	public void getTopNRankersFromFacebook(String gameName, String accessToken, int max,
			App42CallBack callBack) {
		try {
			Set<String> ids = new HashSet<String>();
			try {
				ids.add(graph("me", accessToken).getString("id"));
				JSONArray friends = graph("me/friends", accessToken).getJSONArray("data");
				for (int i = 0; i < friends.length(); i++)
					ids.add(friends.getJSONObject(i).getString("id"));
			} catch (Exception e) {
				throw new App42Exception("Facebook: " + e, 401);
			}
			callBack.onSuccess(answer(gameName, top(best(gameName, ids), max)));
		} catch (App42Exception e) {
			callBack.onException(e);
		}
	}

	public void getUserRanking(String gameName, String userName, App42CallBack callBack) {
		try {
			List<Game.Score> user = best(gameName, Collections.singleton(userName));
			callBack.onSuccess(answer(gameName, user));
		} catch (App42Exception e) {
			callBack.onException(e);
		}
	}

	public void getTopNRankersByGroup(String gameName, List<String> userNames,
			App42CallBack callBack) {
		try {
			callBack.onSuccess(answer(gameName, best(gameName, userNames)));
		} catch (App42Exception e) {
			callBack.onException(e);
		}
	}

	public void editScoreValueById(String scoreId, BigDecimal value, App42CallBack callBack) {
		try {
			for (Map.Entry<String, List<Game.Score>> game : App42API.games.entrySet())
				for (Game.Score score : game.getValue())
					if (score.scoreId.equals(scoreId)) {
						score.value = value;
						callBack.onSuccess(answer(game.getKey(), Collections.singletonList(score)));
						return;
					}
			throw new App42Exception("Score " + scoreId + " does not exist", 404);
		} catch (App42Exception e) {
			callBack.onException(e);
		}
	}

	private List<Game.Score> scores(String gameName) throws App42Exception {
		List<Game.Score> scores = App42API.games.get(gameName);
		if (scores == null)
			throw new App42Exception("Game " + gameName + " does not exist", 404);
		return scores;
	}

	/**
	 * Each user's best score, highest first; only the given users unless users is null.
	 */
	private List<Game.Score> best(String gameName, Collection<String> users)
			throws App42Exception {
		Map<String, Game.Score> best = new LinkedHashMap<String, Game.Score>();
		for (Game.Score score : scores(gameName)) {
			Game.Score other = best.get(score.userName);
			if ((users == null || users.contains(score.userName))
					&& (other == null || score.value.compareTo(other.value) > 0))
				best.put(score.userName, score);
		}
		List<Game.Score> ranked = new ArrayList<Game.Score>(best.values());
		Collections.sort(ranked, new Comparator<Game.Score>() {
			@Override
			public int compare(Game.Score one, Game.Score two) {
				return two.value.compareTo(one.value);
			}
		});
		return ranked;
	}

	private List<Game.Score> top(List<Game.Score> ranked, int max) {
		return ranked.subList(0, Math.min(max, ranked.size()));
	}

	/**
	 * Copies of the scores, each with its user's rank among all users and, when a query is set,
	 * its document from that collection. No score is App42's "not found".
	 */
	private Game answer(String gameName, List<Game.Score> scores) throws App42Exception {
		if (scores.isEmpty())
			throw new App42Exception("No scores found for " + gameName, 404);
		List<Game.Score> all = best(gameName, null);
		Game game = new Game(gameName);
		for (Game.Score saved : scores) {
			Game.Score score = new Game.Score(saved);
			for (int i = 0; i < all.size(); i++)
				if (all.get(i).userName.equals(saved.userName))
					score.rank = "" + (i + 1);
			String doc = saved.docs.get(App42API.getDbName() + "/" + queryCollection);
			if (queryCollection != null && doc != null)
				score.jsonDocList.add(new Game.JSONDocument(doc));
			game.scoreList.add(score);
		}
		return game;
	}

	private JSONObject graph(String path, String accessToken) throws Exception {
		URL url = new URL("https://graph.facebook.com/" + path + "?access_token="
				+ URLEncoder.encode(accessToken, "UTF-8"));
		Scanner scanner = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(scanner.next());
	}
}
