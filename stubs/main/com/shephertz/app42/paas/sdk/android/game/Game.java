/*
 * Stand-in for App42's Android SDK: a game and the scores that a service call answers with.
 */
package com.shephertz.app42.paas.sdk.android.game;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Game {
	private final String name;
	public ArrayList<Score> scoreList = new ArrayList<Score>();

	Game(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Score> getScoreList() {
		return scoreList;
	}

	public static class Score {
		final String userName, scoreId;
		BigDecimal value;
		final Date createdOn;
		String rank;
		/** JSON documents saved with this score, by "database/collection". */
		final Map<String, String> docs;
		final ArrayList<JSONDocument> jsonDocList = new ArrayList<JSONDocument>();

		Score(String userName, BigDecimal value) {
			this.userName = userName;
			this.value = value;
			scoreId = UUID.randomUUID().toString();
			createdOn = new Date();
			docs = new HashMap<String, String>();
		}

		/** A copy of a saved score for an answer, which the caller may change. */
		Score(Score saved) {
			userName = saved.userName;
			value = saved.value;
			scoreId = saved.scoreId;
			createdOn = saved.createdOn;
			docs = saved.docs;
		}

		public String getUserName() {
			return userName;
		}

		public BigDecimal getValue() {
			return value;
		}

		public Date getCreatedOn() {
			return createdOn;
		}

		public String getScoreId() {
			return scoreId;
		}

		public String getRank() {
			return rank;
		}

		public ArrayList<JSONDocument> getJsonDocList() {
			return jsonDocList;
		}
	}

	public static class JSONDocument {
		private final String jsonDoc;

		JSONDocument(String jsonDoc) {
			this.jsonDoc = jsonDoc;
		}

		public String getJsonDoc() {
			return jsonDoc;
		}
	}
}
