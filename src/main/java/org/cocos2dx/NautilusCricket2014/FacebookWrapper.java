/*
 * Connects the cricket game's native engine to Facebook and to App42 quiz leaderboards through one
 * shared instance from getInstance, which also builds the App42 game and scoreboard services.
 * loadFBDetails loads the profile and friends, then fetches pending app requests into
 * index-aligned arrays and switches the native scene to the profile view. loadLeaderboardDetails
 * fetches the player's rank, then runs global and friend top-N queries in parallel; whichever
 * finishes second switches to the quiz scene. Graph calls are posted to the UI thread and scene or
 * score updates to the GL thread. The invite methods fill recipientIds and sendMsg for
 * showAppRequestsDialog, whose completion sends the next batch, grants a reward or deletes the
 * answered request. All of this state sits in instance fields written by async callbacks, so
 * results appear only after those callbacks run.
 */
package org.cocos2dx.NautilusCricket2014;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.game.Game;
import com.shephertz.app42.paas.sdk.android.game.GameService;
import com.shephertz.app42.paas.sdk.android.game.ScoreBoardService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be used through getInstance. The implicit default constructor leaves gameService and
 * scoreBoardService null, and getInstance is the only shown code that sets them and pInstance.
 */
public class FacebookWrapper {
	private static FacebookWrapper mInstance = null;
	/**
	 * Activity used to post work to the UI and GL threads, show toasts and create ImageUtilities.
	 * It is copied once, when the first instance is built.
	 */
	private static NautilusCricket2014 pInstance = null;
	/**
	 * mID is the player's Facebook user id from loadUserProfile and is null until then. An empty
	 * mUserName is what makes the load methods call loadUserProfile.
	 */
	String mID, mUserName = "";
	/**
	 * mFriendsName and mFriendsIds hold the list currently shown, which search can narrow. The
	 * mUnchanged pair keeps the full list from loadFBFriends; reloadData restores from it and
	 * batch invites index into it.
	 */
	String[] mFriendsName = null, mFriendsIds = null, mUnchangedFriendsIds = null,
			mUnchangedFriendsNames = null;
	/**
	 * Three index-aligned arrays for the friend leaderboard: display name, score text and Facebook
	 * id at the same position.
	 */
	private String[] mQuizAllTimeFBFriends = null, mQuizAllTimeFBScores = null,
			mQuizAllTimeFBIDs = null;
	/**
	 * Starts as the number of returned scores and drops by one for each score whose JSON fails to
	 * parse. Scores with no JSON doc are skipped without lowering it.
	 */
	private int mQuizAllTimeFBTotalSize = 0;
	private String[] mQuizAllTimeGlobalFriends = null, mQuizAllTimeGlobalScores = null,
			mQuizAllTimeGlobalIDs = null;
	private int mQuizAllTimeGlobalTotalSize = 0;
	/**
	 * The N passed to every top-N query.
	 */
	public static int QUIZ_MAX_PLAYER = 10;
	/**
	 * The first two flags join the two leaderboard queries. acceptRequest marks the dialog as a
	 * reply to a received request. giftUser lets the next successful request deletion award coins.
	 */
	private boolean mGlobalFrdsLoaded = false, mFBFrdsLoaded = false, acceptRequest = false,
			giftUser = false;
	/**
	 * Sender ids already seen among invite requests, used to spot repeats from the same sender.
	 */
	Set<String> requestIDSet = null;
	List<String> requestIDList = null, requestNameList = null, requestFbIDList = null;
	/**
	 * Sender ids already seen among non-invite requests, kept apart from requestIDSet so one
	 * sender can appear once in each group.
	 */
	Set<String> acceptIDSet = null;
	List<String> acceptIDList = null, acceptNameList = null, acceptFbIDList = null;
	/**
	 * Length of the friend arrays currently shown; search and reloadData change it.
	 */
	int totalFriends = 0;

	/**
	 * A rank of 0 means no rank was found or the query failed.
	 */
	private int mQuizAllTimeGlobalRank = 0, mQuizAllTimeFBRank = 0;
	private String mQuizAllTimeScore = "";

	/**
	 * recipientIds is a comma-separated id list with a trailing comma. deleteID is the request
	 * removed once a reply is sent.
	 */
	private String recipientIds = "", sendMsg = "", deleteID = "";
	/**
	 * Index-aligned arrays from getRequestIds. mFBRequestStatus is 1 for an invite and 0 for any
	 * other request, and a position here is the tag passed to deleteRequest(int) and
	 * sendRequest(int).
	 */
	private String[] mFBRequestFriendsName = null, mFBRequestFriendsIDs = null, mFBRequestIDs = null;
	private int[] mFBRequestStatus = null;
	/**
	 * mTotalMsg is the length of the request arrays. mTotalRequest is the size of the invite batch
	 * being built.
	 */
	private int mTotalMsg = 0, mTotalRequest = 0;

	private GameService gameService = null;
	private ScoreBoardService scoreBoardService = null;

	/**
	 * Sorted friend list from loadFBFriends; search filters it.
	 */
	private List<GraphUser> mFriendsDetails = null;

	private String TAG = "FacebookWrapper";

	/**
	 * Sets the score with this id to the fixed value 10 and logs each entry of the game's score
	 * list on success.
	 */
	private void changeScoreValue(String scoreId) {
		Log.d(TAG, "changeScoreValue" + scoreId);
		BigDecimal score = new BigDecimal(10);
		scoreBoardService.editScoreValueById(scoreId, score, new App42CallBack() {
			public void onSuccess(Object response) {

				Game game = (Game) response;
				System.out.println("Game Name is : " + game.getName());
				for (int i = 0; i < game.getScoreList().size(); i++) {
					System.out.println("userName is : "
							+ game.getScoreList().get(i).getUserName());
					System.out.println("score is : " + game.getScoreList().get(i).getValue());
					System.out.println("Created On is  :"
							+ game.getScoreList().get(i).getCreatedOn());
					System.out.println("scoreId is : " + game.getScoreList().get(i).getScoreId());

				}

			}

			@Override
			public void onException(Exception ex) {

				Log.d(TAG, "changeScoreValue::" + ex.getMessage());

			}

		});

	}

	/**
	 * Game name, database and JSON collection for the quiz leaderboard. submitScore stores a
	 * {"name": ...} document with each score, and the leaderboard callbacks read it back.
	 */
	private final String LEADERBOARD_QUIZ = "quiz_leaderboard", LEADERBOARD_DB = "quizleaderboarddb",
			LEADERBOARD_COLLECTION = "quiz_leaderboard_coll_name";

	/**
	 * Looks up the quiz game by name and tries to create it on any exception, not only when it is
	 * missing. Both results are only logged, and nothing waits for this before the rank queries
	 * start.
	 */
	private void checkForLeaderboard() {
		gameService.getGameByName(LEADERBOARD_QUIZ, new App42CallBack() {
			public void onSuccess(Object response) {
				Log.d(TAG, "getting success");
			}

			public void onException(Exception ex) {
				Log.d(TAG, "getting onException");
				gameService.createGame(LEADERBOARD_QUIZ, "creating leaderboard", new App42CallBack() {
					public void onSuccess(Object response) {
						Log.d(TAG, "Leader BoardCreated");
					}

					public void onException(Exception ex) {
						Log.d(TAG, "Leader Creation Error ..!");
					}
				});
			}
		});

	}

	/**
	 * Returns the name unchanged; profile and friend names pass through here before display.
	 */
	private String chopToFirstName(String name) {
		return name;
	}

	/**
	 * Sends a Graph DELETE for requestId on the UI thread. If giftUser is set, a successful
	 * completion awards coins once; any completion clears the flag.
	 */
	private void deleteRequest(String requestId) {
		// The Graph path is the request id itself, with no parameters.
		final Request request = new Request(Session.getActiveSession(), requestId, null,
				HttpMethod.DELETE, new Request.Callback() {

					@Override
					public void onCompleted(Response response) {

						// giftUser is read when the response arrives, not when the deletion was
						// queued.
						if (giftUser && response.getError() == null) {
							pInstance.toastMsg("You got 1000 coins..!!");
							nativegiftRuns4rAppAcceptRecieve();
							updateCoins();
						}
						// Cleared even on failure, so a failed deletion gives no coins and a later
						// deletion does not inherit the flag.
						giftUser = false;

					}
				});

		pInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Request.executeBatchAsync(request);
			}

		});

	}

	/**
	 * Methods implemented in the native engine. nativeUpdateScore and the two scene switches are
	 * posted to the GL thread; the others called here run on whatever thread fires the callback.
	 */
	private native void nativeSwitchQuizLevelSelectionScene();

	public native void nativeUpdateScore();

	public native void nativegiftRuns4rAppAccept();

	public native void nativegiftRuns4rAppAcceptRecieve();

	public native void nativeSetAcceptRequest();

	public native boolean nativeAcceptFBRequest();

	private native void nativeSwitchFBProfileScene();

	public native void nativegiftRuns4rAppRequest(int count);

	private native void nativeCloseFBRequest();

	/**
	 * Fetches the top-N scores among the player's Facebook friends, using the active session's
	 * access token, and fills the FB leaderboard arrays.
	 */
	private void getAllTimeFriendLeaderBoardDetails() {
		Session session = Session.getActiveSession();
		// The database and the collection query are set before the call so that each returned
		// score can carry the JSON doc the callback reads for the display name.
		App42API.setDbName(LEADERBOARD_DB);

		scoreBoardService.setQuery(LEADERBOARD_COLLECTION, null);
		scoreBoardService.getTopNRankersFromFacebook(LEADERBOARD_QUIZ, session.getAccessToken(),
				QUIZ_MAX_PLAYER, new App42CallBack() {
					public void onSuccess(Object response) {
						int cnt = 0;
						Game game = (Game) response;
						// The arrays are sized from the raw score count; skipped entries leave
						// null slots at the end.
						setmQuizAllTimeFBTotalSize(game.getScoreList().size());

						setmQuizAllTimeFBFriends(null);
						setmQuizAllTimeFBIDs(null);
						setmQuizAllTimeFBScores(null);
						setmQuizAllTimeFBFriends(new String[getmQuizAllTimeFBTotalSize()]);
						setmQuizAllTimeFBScores(new String[getmQuizAllTimeFBTotalSize()]);
						setmQuizAllTimeFBIDs(new String[getmQuizAllTimeFBTotalSize()]);

						ImageUtilities imgUtilities = new ImageUtilities(pInstance);

						for (int i = 0; i < game.getScoreList().size(); i++) {
							Log.d(TAG, "userName is : " + game.getScoreList().get(i).getUserName());
							Log.d(TAG, "score is : " + game.getScoreList().get(i).getValue());
							Log.d(TAG,
									"size is : " + game.getScoreList().get(i).getJsonDocList().size());
							Log.d(TAG, "scoreId is : " + game.getScoreList().get(i).getScoreId());

							// Scores without a JSON doc are skipped and do not lower the total
							// size.
							if (game.getScoreList().get(i).getJsonDocList().size() > 0) {
								String userName = null;
								try {
									String jsonDoc = game.getScoreList().get(i).getJsonDocList()
											.get(0).getJsonDoc();
									Log.d(TAG, "jsonDoc is : " + jsonDoc);
									JSONObject jsonObj = new JSONObject(jsonDoc);
									userName = jsonObj.getString("name");
									Log.d(TAG, "" + jsonObj);

								} catch (JSONException e) {

									Log.d(TAG, "his score is ::"
											+ game.getScoreList().get(i).getValue());
									// A score whose doc has no "name" or is not valid JSON is
									// dropped, and the total is lowered to match.
									setmQuizAllTimeFBTotalSize(getmQuizAllTimeFBTotalSize() - 1);
									e.printStackTrace();
								}
								if (userName != null) {
									// cnt only advances on a stored entry, so kept entries are
									// packed at the front. Example: with 3 scores where the second
									// fails, scores 0 and 2 land at slots 0 and 1, the total
									// becomes 2 and slot 2 stays null.
									getmQuizAllTimeFBFriends()[cnt] = userName;
									getmQuizAllTimeFBScores()[cnt] = ""
											+ game.getScoreList().get(i).getValue();
									getmQuizAllTimeFBIDs()[cnt] = game.getScoreList().get(i)
											.getUserName();
									// Caches each listed player's 50x50 picture under their
									// Facebook id.
									imgUtilities
											.cacheImage(
													"https://graph.facebook.com/"
															+ getmQuizAllTimeFBIDs()[cnt]
															+ "/picture?width=50&height=50",
													getmQuizAllTimeFBIDs()[cnt], false);
									cnt++;
								}

							}

						}
						// Join point. Whichever of the two leaderboard callbacks runs second sees
						// both flags and switches the scene.
						mFBFrdsLoaded = true;

						if (mGlobalFrdsLoaded && mFBFrdsLoaded)
							switchQuizScene();

					}

					public void onException(Exception ex) {

						// The flag is set on failure too, so one failed query does not block the
						// scene switch.
						mFBFrdsLoaded = true;

						if (mGlobalFrdsLoaded && mFBFrdsLoaded)
							switchQuizScene();
					}
				});
	}

	/**
	 * Fetches the global top-N scores. It works like the friend query but writes the Global arrays
	 * and size.
	 */
	private void getAllTimeGlobalLeaderBoardDetails() {

		App42API.setDbName(LEADERBOARD_DB);
		scoreBoardService.setQuery(LEADERBOARD_COLLECTION, null);
		scoreBoardService.getTopNRankers(LEADERBOARD_QUIZ, QUIZ_MAX_PLAYER, new App42CallBack() {
			public void onSuccess(Object response) {
				int cnt = 0;
				Game game = (Game) response;
				Log.d(TAG, "orginal size is : " + game.getScoreList().size());
				setmQuizAllTimeGlobalTotalSize(game.getScoreList().size());

				setmQuizAllTimeGlobalFriends(null);
				setmQuizAllTimeGlobalScores(null);
				setmQuizAllTimeGlobalIDs(null);

				setmQuizAllTimeGlobalFriends(new String[getmQuizAllTimeGlobalTotalSize()]);
				setmQuizAllTimeGlobalScores(new String[getmQuizAllTimeGlobalTotalSize()]);
				setmQuizAllTimeGlobalIDs(new String[getmQuizAllTimeGlobalTotalSize()]);
				ImageUtilities imgUtilities = new ImageUtilities(pInstance);
				for (int i = 0; i < game.getScoreList().size(); i++) {

					Log.d(TAG, "userName is : " + game.getScoreList().get(i).getUserName());
					Log.d(TAG, "score is : " + game.getScoreList().get(i).getValue());
					Log.d(TAG, "size is : " + game.getScoreList().get(i).getJsonDocList().size());
					Log.d(TAG, "scoreId is : " + game.getScoreList().get(i).getScoreId());
					if (game.getScoreList().get(i).getJsonDocList().size() > 0) {
						String userName = null;

						try {
							String jsonDoc = game.getScoreList().get(i).getJsonDocList().get(0)
									.getJsonDoc();
							Log.d(TAG, "jsonDoc is : i:" + i + " " + jsonDoc);
							JSONObject jsonObj = new JSONObject(jsonDoc);
							userName = jsonObj.getString("name");
							Log.d(TAG, "" + jsonObj);

						} catch (JSONException e) {
							// The failing doc is removed from the response object only; nothing
							// else reads it.
							game.getScoreList().get(i).getJsonDocList().remove(0);
							// Keeps the global total equal to the number of entries actually
							// stored, as in the friend query.
							setmQuizAllTimeGlobalTotalSize(getmQuizAllTimeGlobalTotalSize() - 1);
							e.printStackTrace();
						}
						if (userName != null) {
							getmQuizAllTimeGlobalFriends()[cnt] = userName;
							getmQuizAllTimeGlobalScores()[cnt] = ""
									+ game.getScoreList().get(i).getValue();
							getmQuizAllTimeGlobalIDs()[cnt] = game.getScoreList().get(i)
									.getUserName();
							imgUtilities.cacheImage("https://graph.facebook.com/"
									+ getmQuizAllTimeGlobalIDs()[cnt] + "/picture?width=50&height=50",
									getmQuizAllTimeGlobalIDs()[cnt], false);
							cnt++;
						}

					}

				}

				// Same join as the friend query: the second callback to finish calls
				// switchQuizScene.
				mGlobalFrdsLoaded = true;

				if (mGlobalFrdsLoaded && mFBFrdsLoaded)
					switchQuizScene();

			}

			public void onException(Exception ex) {
				mGlobalFrdsLoaded = true;

				if (mGlobalFrdsLoaded && mFBFrdsLoaded)
					switchQuizScene();

			}
		});
	}

	/**
	 * Parses each score's JSON name and caches a 50x50 picture keyed by the score's user name for
	 * every score whose doc parses. The filled arrays are local to the method.
	 */
	private void parseApp42Response(Object response, String[] names, String[] scores, String[] ids,
			int total) {
		Game game = (Game) response;
		int size = game.getScoreList().size();
		String[] tempScores = new String[size];
		String[] tempNames = new String[size];
		String[] tempValues = new String[size];
		ImageUtilities imgUtilities = new ImageUtilities(pInstance);
		for (int i = 0; i < size; i++) {
			if (game.getScoreList().get(i).getJsonDocList().size() > 0) {
				String jsonDoc = game.getScoreList().get(i).getJsonDocList().get(i).getJsonDoc();
				Log.d(TAG, "jsonDoc is : " + jsonDoc);
				try {
					JSONObject jsonObj = new JSONObject(jsonDoc);
					tempNames[i] = jsonObj.getString("name");
					tempValues[i] = "" + game.getScoreList().get(i).getValue();
					tempValues[i] = game.getScoreList().get(i).getUserName();
					imgUtilities.cacheImage("https://graph.facebook.com/" + tempValues[i]
							+ "/picture?width=50&height=50", tempValues[i], false);
					Log.d(TAG, "" + jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts three async chains and returns without waiting. getFBRank reads
	 * mQuizAllTimeGlobalRank at once, before getMyAllTimeScore's callback updates it, so it sees
	 * the value left by an earlier load, or 0 on the first one.
	 */
	public void loadLeaderboardDetails() {

		Log.d("NautilusCricket2014", "loading leader board");
		// loadUserProfile runs synchronously, so mID is set before getMyAllTimeScore uses it.
		if (mUserName.equalsIgnoreCase(""))
			loadUserProfile();
		checkForLeaderboard();
		getMyAllTimeScore();
		getFBRank();
	}

	/**
	 * The friend list is fetched only while mFriendsName is null. If the engine reports an accept
	 * request, leftover invites are purged first, and the purge then reloads the request list
	 * itself.
	 */
	public void loadFBDetails() {
		if (mUserName.equalsIgnoreCase(""))
			loadUserProfile();
		if (mFriendsName == null)
			loadFBFriends();
		if (nativeAcceptFBRequest())
			deleteUnWantedRequests();
		else
			getRequestIds("/me/apprequests");

	}

	/**
	 * tag is a position in the request arrays from getRequestIds. giftUser is set first so that a
	 * successful deletion awards coins.
	 */
	public void deleteRequest(int tag) {
		String id = mFBRequestIDs[tag];
		Log.d("NautilusCricket2014", "deleteRequest::" + id);
		giftUser = true;
		deleteRequest(id);
	}

	/**
	 * Deletes every pending request whose message matches the invite text, then reloads the
	 * request list.
	 */
	public void deleteUnWantedRequests() {

		Log.d(TAG, "deleteUnWantedRequests" + nativeAcceptFBRequest());

		pInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				Request request = new Request(session, "/me/apprequests", null, HttpMethod.GET,
						new Request.Callback() {
							@Override
							public void onCompleted(Response response) {

								FacebookRequestError error = response.getError();
								GraphObject graphObject = response.getGraphObject();
								if ((error == null) && (graphObject != null)) {

									JSONObject object = graphObject.getInnerJSONObject();
									try {
										JSONArray dataArray = object.getJSONArray("data");
										int length = dataArray.length();
										JSONObject dataObj;
										for (int i = 0; i < length; i++) {
											dataObj = (JSONObject) dataArray.get(i);
											String message = dataObj.optString("message");
											// Compared without case against the exact invite text;
											// all other requests are kept.
											if (message.equalsIgnoreCase("Check out this game!")) {
												String id = dataObj.getString("id");
												Log.d(TAG, "I came here..!");
												deleteRequest(id);

											}

										}
									} catch (Exception e) {
										Log.d(TAG, "" + e);
									}
									// Reached only when the GET succeeded. On an error or a
									// missing graph object neither the reload nor any scene switch
									// happens.
									getRequestIds("/me/apprequests");
								}

							}
						});
				request.executeAsync();

			}

		});

	}

	/**
	 * Reads the player's own rank and score. Both outcomes then start the two leaderboard queries,
	 * except a success with an empty score list, which starts neither, so switchQuizScene is not
	 * reached in that case.
	 */
	private void getMyAllTimeScore() {

		scoreBoardService.getUserRanking(LEADERBOARD_QUIZ, mID, new App42CallBack() {
			public void onSuccess(Object response) {
				Game game = (Game) response;

				if (game.scoreList.size() > 0) {
					setmQuizAllTimeGlobalRank(Integer.parseInt(game.scoreList.get(0).getRank()));
					setmQuizAllTimeScore("" + game.scoreList.get(0).getValue());
					getAllTimeGlobalLeaderBoardDetails();
					getAllTimeFriendLeaderBoardDetails();
				}

			}

			public void onException(Exception ex) {
				// On failure the rank falls back to 0 and the score to empty, and the leaderboards
				// still load.
				setmQuizAllTimeGlobalRank(0);
				setmQuizAllTimeScore("");
				getAllTimeGlobalLeaderBoardDetails();
				getAllTimeFriendLeaderBoardDetails();
			}

		});

	}

	/**
	 * A global rank of 1 means the player also leads among friends, so no query is made. Otherwise
	 * friend ids come from userList, which is fetched here once or filled earlier by
	 * loadFBFriends.
	 */
	public void getFBRank() {
		if (mQuizAllTimeGlobalRank == 1)
			setmQuizAllTimeFBRank(1);
		else {
			if (null == userList) {
				pInstance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Session session = Session.getActiveSession();
						Request request = Request.newMyFriendsRequest(session,
								new Request.GraphUserListCallback() {
									@Override
									public void onCompleted(List<GraphUser> users, Response response) {
										// If the friend request returns no list, userList stays
										// null and getFBAllTimeRank sets the rank to 0.
										if (users != null) {

											userList = new ArrayList<String>(users.size());
											for (int i = 0; i < users.size(); i++) {
												GraphUser user = users.get(i);
												userList.add(user.getId());
											}

										}
										getFBAllTimeRank(userList);
									}
								});
						request.executeAsync();
					}
				});
			} else
				getFBAllTimeRank(userList);
		}
	}

	/**
	 * Friend ids shared by loadFBFriends and getFBRank. getFBAllTimeRank adds mID to it, so after
	 * first use it also holds the player.
	 */
	ArrayList<String> userList = null;

	/**
	 * The player's id is appended once so they appear in the group ranking. The friend rank is the
	 * 1-based position of the first entry matching mID. An empty result or an exception sets 0. A
	 * non-empty result without mID leaves the previous rank.
	 */
	private void getFBAllTimeRank(ArrayList<String> friendIds) {
		if (friendIds != null) {

			// The same list is reused across calls, so the check keeps mID from being added twice.
			if (!friendIds.contains(mID))
				friendIds.add(mID);
			scoreBoardService.getTopNRankersByGroup(LEADERBOARD_QUIZ, friendIds,
					new App42CallBack() {
						public void onSuccess(Object response) {
							int totalSize = 0;
							Game game = (Game) response;
							Log.d(TAG, "i came here...." + response);
							totalSize = game.scoreList.size();
							if (totalSize > 0) {
								for (int i = 0; i < totalSize; i++) {
									if (game
											.getScoreList().get(i).getUserName()
											.equalsIgnoreCase(mID)) {
										setmQuizAllTimeFBRank(i + 1);
										return;
									}

								}
							} else
								setmQuizAllTimeFBRank(0);

						}

						public void onException(Exception ex) {
							int errorStatus = ((App42Exception) ex).getAppErrorCode();
							Log.d(TAG, "i came here...2" + errorStatus);
							setmQuizAllTimeFBRank(0);
						}

					});
		} else
			setmQuizAllTimeFBRank(0);
	}

	/**
	 * Splits pending app requests into invites (message "Check out this game!", status 1) and all
	 * others (status 0), keeping one per sender in each group. Extra requests from a sender
	 * already seen are deleted. Example: two invites from A and one other from B give arrays of
	 * length 2, [A invite, status 1] then [B, status 0], and A's second invite is deleted.
	 * Requests without a message or sender are skipped.
	 */
	private void getRequestIds(final String url) {

		// The Graph call is built and run on the UI thread; the callback fills the request arrays.
		pInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Session session = Session.getActiveSession();
				Request request = new Request(session, url, null, HttpMethod.GET,
						new Request.Callback() {
							public void onCompleted(Response response) {
								Log.d("NautilusCricket2014", "getAppRequest:::" + response);
								FacebookRequestError error = response.getError();
								GraphObject graphObject = response.getGraphObject();
								if ((error == null) && (graphObject != null)) {

									JSONObject object = graphObject.getInnerJSONObject();
									try {
										JSONArray dataArray = object.getJSONArray("data");
										Log.d("NautilusCricket2014", "data::" + dataArray);
										int length = dataArray.length();
										Log.d("NautilusCricket2014", "length::" + getmTotalMsg());
										JSONObject dataObj;
										// Fresh sets and lists for each call, so senders seen in
										// an earlier load do not count as repeats.
										requestIDSet = new HashSet<String>();
										requestIDList = new ArrayList<String>();
										requestNameList = new ArrayList<String>();
										requestFbIDList = new ArrayList<String>();

										acceptIDSet = new HashSet<String>();
										acceptIDList = new ArrayList<String>();
										acceptNameList = new ArrayList<String>();
										acceptFbIDList = new ArrayList<String>();

										for (int i = 0; i < length; i++) {
											dataObj = (JSONObject) dataArray.get(i);
											if (!dataObj.has("message") || !dataObj.has("from"))
												continue;
											String message = dataObj.getString("message");
											JSONObject sendObj = dataObj.getJSONObject("from");
											if (message.equalsIgnoreCase("Check out this game!")) {
												// Set.add returns false for a sender already seen,
												// which marks the request as a repeat.
												if (requestIDSet.add(sendObj.getString("id"))) {
													requestIDList.add(dataObj.getString("id"));
													requestNameList.add(sendObj.getString("name"));
													requestFbIDList.add(sendObj.getString("id"));
												} else {
													deleteRequest(dataObj.getString("id"));
												}
											} else {
												if (acceptIDSet.add(sendObj.getString("id"))) {
													acceptIDList.add(dataObj.getString("id"));
													acceptNameList.add(sendObj.getString("name"));
													acceptFbIDList.add(sendObj.getString("id"));
												} else {
													deleteRequest(dataObj.getString("id"));
												}
											}

										}

										// Each list grows only when its set accepts a sender, so
										// the set sizes equal the list sizes.
										int sendSize = requestIDSet.size();
										int acceptSize = acceptIDSet.size();
										int totalMsg = sendSize + acceptSize;

										// Invites fill the front of the arrays and other requests
										// follow.
										setmFBRequestFriendsIDs(new String[totalMsg]);
										setmFBRequestFriendsName(new String[totalMsg]);
										mFBRequestIDs = new String[totalMsg];
										setmFBRequestStatus(new int[totalMsg]);
										int tempIndex = 0;

										for (int i = 0; i < sendSize; i++) {
											mFBRequestIDs[tempIndex] = requestIDList.get(i);
											getmFBRequestFriendsIDs()[tempIndex] = requestFbIDList
													.get(i);
											getmFBRequestFriendsName()[tempIndex] = chopToFirstName(requestNameList
													.get(i));
											mFBRequestStatus[tempIndex] = 1;
											tempIndex++;
										}

										for (int i = 0; i < acceptSize; i++) {
											mFBRequestIDs[tempIndex] = acceptIDList.get(i);
											getmFBRequestFriendsIDs()[tempIndex] = acceptFbIDList
													.get(i);
											getmFBRequestFriendsName()[tempIndex] = chopToFirstName(acceptNameList
													.get(i));
											mFBRequestStatus[tempIndex] = 0;
											tempIndex++;
										}

										// Once the arrays are filled, the lists are dropped and
										// the profile scene switched in, so the engine reads
										// complete arrays.
										setmTotalMsg(totalMsg);
										requestIDList = null;
										requestNameList = null;
										requestFbIDList = null;

										acceptIDSet = null;
										acceptIDList = null;
										acceptNameList = null;
										acceptFbIDList = null;
										switchProfile();

									} catch (JSONException e) {
										// A parse failure keeps the previous arrays and does not
										// switch the scene.
										Log.d("NautilusCricket2014", "getRequestIds:::JSONException");
										e.printStackTrace();
									}
								} else {
									// On a request error the profile scene is still shown and the
									// engine is told via nativeSetAcceptRequest.
									switchProfile();
									nativeSetAcceptRequest();
									Log.d("NautilusCricket2014", "error:::" + error + "graphObject::"
											+ graphObject);
								}
							}
						});
				request.executeAsync();
			}

		});
	}

	/**
	 * Asks the native engine, on the GL thread, to refresh the coin display.
	 */
	private void updateCoins() {
		pInstance.runOnGLThread(new Runnable() {
			@Override
			public void run() {

				nativeUpdateScore();
			}
		});

	}

	/**
	 * The flags are cleared before the scene switch is posted, so the next leaderboard load starts
	 * a fresh join.
	 */
	private void switchQuizScene() {
		mGlobalFrdsLoaded = false;
		mFBFrdsLoaded = false;
		Log.d("NautilusCricket2014", "check Enterd into switchQuizScene");
		pInstance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeSwitchQuizLevelSelectionScene();
			}
		});

	}

	void setmQuizAllTimeFBTotalSize(int cnt) {
		mQuizAllTimeFBTotalSize = cnt;

	}

	void setmQuizAllTimeGlobalTotalSize(int cnt) {
		mQuizAllTimeGlobalTotalSize = cnt;

	}

	/**
	 * Creates the instance lazily. The first call must come after NautilusCricket2014.pInstance is
	 * set, because pInstance is copied only here.
	 */
	public static FacebookWrapper getInstance() {
		if (null == mInstance) {
			mInstance = new FacebookWrapper();
			pInstance = NautilusCricket2014.pInstance;
			mInstance.gameService = App42API.buildGameService();
			mInstance.scoreBoardService = App42API.buildScoreBoardService();

		}
		return mInstance;
	}

	/**
	 * Reads the logged-in user synchronously, sets mID and mUserName, and caches a 160x160
	 * picture. Without a current user the fields keep their values.
	 */
	public void loadUserProfile() {
		FBUser fbUser = FacebookLogin.getCurrentUser();
		if (fbUser != null) {
			Log.d("NautilusCricket2014", "load User Profile");
			mID = fbUser.getUserID();
			mUserName = chopToFirstName(fbUser.getName());
			ImageUtilities imgUtilities = new ImageUtilities(pInstance);
			imgUtilities.cacheImage("https://graph.facebook.com/" + mID + "/picture?width=160&height=160",
					mID, true);
		}
	}

	/**
	 * Fetches the friend list on the UI thread, sorts it, fills the displayed and full arrays and
	 * userList, and caches each friend's 50x50 picture. It does nothing unless the session is
	 * open.
	 */
	public void loadFBFriends() {
		Log.d("NautilusCricket2014", "loadFBFriends");
		Session session = Session.getActiveSession();
		pInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (session.isOpened()) {
					Request request = Request.newMyFriendsRequest(session,
							new Request.GraphUserListCallback() {
								@Override
								public void onCompleted(List<GraphUser> users, Response response) {
									if (users != null && users.size() > 0) {
										// sort friends by the first letter of their name
										Collections.sort(users, new Comparator<GraphUser>() {
											@Override
											public int compare(GraphUser one, GraphUser two) {

												int result = 0;
												// Only the first character is compared, and
												// Collections.sort keeps equal elements in order.
												// Example: Bob, Amy, Ben become Amy, Bob, Ben.
												if (one.getName().charAt(0) > two.getName().charAt(0)) {
													result = 1;
												} else if (one.getName().charAt(0) < two.getName()
														.charAt(0))
													result = -1;

												return result;
											}
										});

										mFriendsDetails = users;
										totalFriends = users.size();

										mFriendsIds = new String[totalFriends];
										mFriendsName = new String[totalFriends];

										ImageUtilities imgUtilities = new ImageUtilities(pInstance);
										// Replaces the friend ids getFBRank would otherwise fetch
										// itself.
										userList = new ArrayList<String>(totalFriends);

										for (int i = 0; i < totalFriends; i++) {
											GraphUser user = users.get(i);
											mFriendsName[i] = chopToFirstName(user.getName());
											mFriendsIds[i] = user.getId();
											userList.add(user.getId());
											imgUtilities.cacheImage(
													"https://graph.facebook.com/" + mFriendsIds[i]
															+ "/picture?width=50&height=50", mFriendsIds[i],
													false);
										}
									}

									// The full arrays share the same objects as the displayed
									// ones. Search assigns new arrays rather than editing these,
									// so the full list survives filtering. An empty or null result
									// leaves both pairs as they were.
									mUnchangedFriendsIds = mFriendsIds;
									mUnchangedFriendsNames = mFriendsName;

								}

							});
					request.executeAsync();

				}

			}

		});

	}

	/**
	 * Saves the player's score under their Facebook id, together with a JSON doc holding their
	 * full name, which the leaderboard callbacks later show. It does nothing without a current
	 * user.
	 */
	public void submitScore(int scoreVal) {

		FBUser fbUser = FacebookLogin.getCurrentUser();
		if (fbUser != null) {
			App42API.setDbName(LEADERBOARD_DB);
			JSONObject json = new JSONObject();
			try {
				json.put("name", fbUser.getName());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The doc is attached to the scoreboard service before the save call that uses it.
			scoreBoardService.addJSONObject(LEADERBOARD_COLLECTION, json);
			scoreBoardService.saveUserScore(LEADERBOARD_QUIZ, fbUser.getUserID(), new BigDecimal(
					scoreVal), new App42CallBack() {
				public void onSuccess(Object response) {
					Log.d(TAG, "score submitted");
					Game game = (Game) response;
					Log.d(TAG, "size is : " + game.getScoreList().get(0).getJsonDocList().size());
				}

				public void onException(Exception ex) {
					Log.d(TAG, "score onException" + ex);
					int errorStatus = ((App42Exception) ex).getAppErrorCode();
					Log.d(TAG, "score onException" + errorStatus);
				}

			});
		}
	}

	/**
	 * Returns the list currently shown, which may be a search result or null before friends load.
	 */
	public String[] getFBFriendsIds() {
		Log.d("NautilusCricket2014", "getFBFriendsIds" + mFriendsIds);
		return mFriendsIds;
	}

	public String[] getFBFriendsNames() {
		Log.d("NautilusCricket2014", "getFBFriendsNames");
		return mFriendsName;
	}

	public String getFBUserName() {
		return mUserName;
	}

	public String getProfilePicId() {
		Log.d("NautilusCricket2014", "" + mID);
		return mID;
	}

// Quiz Getters and Setters
	public String[] getmQuizAllTimeFBFriends() {
		return mQuizAllTimeFBFriends;
	}

	public String[] getmQuizAllTimeFBScores() {
		return mQuizAllTimeFBScores;
	}

	public String[] getmQuizAllTimeFBIDs() {
		return mQuizAllTimeFBIDs;
	}

	int getmQuizAllTimeFBTotalSize() {
		return mQuizAllTimeFBTotalSize;
	}

	public String[] getmQuizAllTimeGlobalFriends() {
		return mQuizAllTimeGlobalFriends;
	}

	public String[] getmQuizAllTimeGlobalScores() {
		return mQuizAllTimeGlobalScores;
	}

	public String[] getmQuizAllTimeGlobalIDs() {
		return mQuizAllTimeGlobalIDs;
	}

	int getmQuizAllTimeGlobalTotalSize() {
		return mQuizAllTimeGlobalTotalSize;
	}

	public void setmQuizAllTimeFBFriends(String[] mQuizAllTimeFBFriends) {
		this.mQuizAllTimeFBFriends = mQuizAllTimeFBFriends;
	}

	public void setmQuizAllTimeFBScores(String[] mQuizAllTimeFBScores) {
		this.mQuizAllTimeFBScores = mQuizAllTimeFBScores;
	}

	public void setmQuizAllTimeFBIDs(String[] mQuizAllTimeFBIDs) {
		this.mQuizAllTimeFBIDs = mQuizAllTimeFBIDs;
	}

	public void setmQuizAllTimeGlobalFriends(String[] mQuizAllTimeGlobalFriends) {
		this.mQuizAllTimeGlobalFriends = mQuizAllTimeGlobalFriends;
	}

	public void setmQuizAllTimeGlobalScores(String[] mQuizAllTimeGlobalScores) {
		this.mQuizAllTimeGlobalScores = mQuizAllTimeGlobalScores;
	}

	public void setmQuizAllTimeGlobalIDs(String[] mQuizAllTimeGlobalIDs) {
		this.mQuizAllTimeGlobalIDs = mQuizAllTimeGlobalIDs;
	}

	public int getmQuizAllTimeGlobalRank() {
		return mQuizAllTimeGlobalRank;
	}

	public void setmQuizAllTimeGlobalRank(int mQuizAllTimeGlobalRank) {
		this.mQuizAllTimeGlobalRank = mQuizAllTimeGlobalRank;
	}

	public int getmQuizAllTimeFBRank() {
		return mQuizAllTimeFBRank;
	}

	public void setmQuizAllTimeFBRank(int mQuizAllTimeFBRank) {
		// Every rank change is logged, including the fallbacks to 0.
		Log.d("NautilusCricket2014", "mQuizAllTimeFBRank:" + mQuizAllTimeFBRank);
		this.mQuizAllTimeFBRank = mQuizAllTimeFBRank;
	}

	public String getmQuizAllTimeScore() {
		return mQuizAllTimeScore;
	}

	public void setmQuizAllTimeScore(String mQuizAllTimeScore) {
		this.mQuizAllTimeScore = mQuizAllTimeScore;
	}

	/**
	 * Posts the native switch to the Facebook profile scene onto the GL thread.
	 */
	public void switchProfile() {
		Log.d("NautilusCricket2014", "switchProfile");
		pInstance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeSwitchFBProfileScene();
			}
		});
	}

	public String[] getmFBRequestFriendsName() {
		return mFBRequestFriendsName;
	}

	public void setmFBRequestFriendsName(String[] mFBRequestFriendsName) {
		this.mFBRequestFriendsName = mFBRequestFriendsName;
	}

	public String[] getmFBRequestFriendsIDs() {
		return mFBRequestFriendsIDs;
	}

	public void setmFBRequestFriendsIDs(String[] mFBRequestFriendsIDs) {
		this.mFBRequestFriendsIDs = mFBRequestFriendsIDs;
	}

	public int getmTotalMsg() {
		return mTotalMsg;
	}

	public void setmTotalMsg(int mTotalMsg) {
		this.mTotalMsg = mTotalMsg;
	}

	/**
	 * Prepares a thank-you reply to the sender at this request position. acceptRequest and
	 * giftUser make a completed reply delete the original request and award coins. deleteID is set
	 * after the dialog is scheduled, but the 1500 ms delay puts it in place before the dialog can
	 * complete.
	 */
	public void sendRequest(int index) {
		requestIndex = 0;
		mTotalRequest = 0;
		recipientIds = getmFBRequestFriendsIDs()[index] + ",";
		sendMsg = "Thanks for refering me..!";
		acceptRequest = true;
		giftUser = true;
		sendRequest();
		deleteID = mFBRequestIDs[index];

	}

	/**
	 * Shows the dialog after 1500 ms on a Timer thread, which then ends; showAppRequestsDialog
	 * moves itself to the UI thread.
	 */
	public void sendRequest() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				showAppRequestsDialog(sendMsg, pInstance, recipientIds, pInstance);
				timer.cancel();
			}
		}, 1500);
	}

	// state for sending requests in batches
	private int requestIndex = 0;
	private boolean isRequestMulti = false;
	private int[] sendRequestIndexes = null;
	private int maxSendRequests = 0;
	private final int MAX_REQUEST = 40;

	/**
	 * Starts a batch invite. friendsIndex holds positions in the full friend list, not the
	 * filtered one. This call only builds the first batch, because explicitRequest is false here.
	 */
	public void sendRequest(int[] friendsIndex, int totalFriends) {

		mTotalRequest = 0;
		sendRequestIndexes = friendsIndex;
		maxSendRequests = totalFriends;
		requestIndex = 0;
		sendRequest(sendRequestIndexes, maxSendRequests, requestIndex);
	}

	/**
	 * Set only before a follow-up batch, so that batch's dialog opens right away.
	 */
	private boolean explicitRequest = false;

	/**
	 * Batches invites to at most MAX_REQUEST (40) recipients. For 95 friends the first call takes
	 * indexes 0–39 and sets isRequestMulti. Each successful dialog then sends the next batch:
	 * 40–79, then 80–94 (15 recipients, isRequestMulti stays false). Here the dialog is shown only
	 * when explicitRequest is set, which happens for follow-up batches. The first call only fills
	 * recipientIds and sendMsg, which the no-argument sendRequest() shows.
	 */
	public void sendRequest(int[] friendsIndex, int totalFriends, int cnt) {
		// Example: indexes [3, 7] with full ids a0..a9 give "a3,a7,".
		recipientIds = "";
		mTotalRequest = totalFriends - cnt;
		if (mTotalRequest > MAX_REQUEST) {
			mTotalRequest = MAX_REQUEST;
			isRequestMulti = true;
		}
		Log.d(TAG, "mTotalRequest::" + mTotalRequest + "," + cnt);
		for (int i = 0; i < mTotalRequest; i++) {
			// The running offset comes from requestIndex; every shown caller passes that same
			// value as cnt.
			int index = friendsIndex[requestIndex + i];
			recipientIds += mUnchangedFriendsIds[index] + ",";
		}

		requestIndex += mTotalRequest;

		Log.d(TAG, "mTotalRequest::" + mTotalRequest + ",to::" + recipientIds + ","
				+ explicitRequest);
		sendMsg = "Check out this game!";
		if (explicitRequest) {
			Log.d(TAG, "explicitRequest");
			showAppRequestsDialog(sendMsg, pInstance, recipientIds, pInstance);
			explicitRequest = false;
		}
	}

	/**
	 * Shows the Facebook requests dialog with the given message and recipients on the UI thread.
	 * Without an active session nothing happens: no dialog, no toast and no flag change.
	 */
	public void showAppRequestsDialog(final String msg, final Activity activity,
			final String recipients, final Context context) {
		final Bundle params = new Bundle();
		params.putString("message", msg);
		params.putString("to", recipients);
		if (Session.getActiveSession() != null) {
			pInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity,
							Session.getActiveSession(), params)
							.setOnCompleteListener(new WebDialog.OnCompleteListener() {

								@Override
								public void onComplete(Bundle values, FacebookException error) {
									// A reply dialog that ends without a request drops the
									// reply, so later dialogs and deletions are not replies.
									if (acceptRequest && (error != null
											|| values.getString("request") == null)) {
										acceptRequest = false;
										giftUser = false;
									}
									if (error != null) {
										if (!(error instanceof FacebookOperationCanceledException)) {
											pInstance.toastMsg("Sending Failed , Try Again..!");
										}
									} else {
										final String requestId = values.getString("request");

										if (requestId != null) {
											// Reply sent: the engine is notified, and the original
											// request is deleted while giftUser is still set, so
											// the deletion awards coins.
											if (acceptRequest) {
												nativeSetAcceptRequest();
												acceptRequest = false;
												deleteRequest(deleteID);
											} else if (msg.equalsIgnoreCase("Check out this game!")) {

												// More friends remain, so the next batch is built
												// and its dialog opens at once via explicitRequest.
												if (isRequestMulti) {
													isRequestMulti = false;
													explicitRequest = true;
													sendRequest(sendRequestIndexes, maxSendRequests,
															requestIndex);
												} else
													pInstance.toastMsg("Sucessfully Sent Request ");
											} else {
												// Any other message sent without a reply pending
												// earns the runs reward and a coin refresh.
												nativegiftRuns4rAppAccept();
												updateCoins();
												pInstance.toastMsg("Sucessfully Sent Request ");
											}
										}
									}

								}
							})).build();
					// A dialog that fails to open toasts as a failed send and drops a pending
					// reply.
					try {
						requestsDialog.show();

					} catch (Exception e) {
						pInstance.toastMsg("Sending Failed , Try Again..!");
						if (acceptRequest) {
							acceptRequest = false;
							giftUser = false;
						}
					}

				}
			});
		}
	}

	/**
	 * Length of the friend arrays currently shown.
	 */
	public int getTotalFriends() {
		return totalFriends;
	}

	/**
	 * Logs the array length, so it needs getRequestIds to have filled the array first.
	 */
	public int[] getmFBRequestStatus() {
		Log.d("NautilusCricket2014", "mFBRequestStatus = " + mFBRequestStatus.length);
		return mFBRequestStatus;
	}

	public void setmFBRequestStatus(int[] mFBRequestStatus) {
		this.mFBRequestStatus = mFBRequestStatus;
	}

	/**
	 * Restores the full friend list after a search. It needs loadFBFriends to have filled the full
	 * arrays.
	 */
	public void reloadData() {
		mFriendsIds = mUnchangedFriendsIds;
		totalFriends = mFriendsIds.length;
		mFriendsName = mUnchangedFriendsNames;

	}

	/**
	 * Filters by a case-sensitive substring of the full name; empty text restores every loaded
	 * friend. Example: "an" matches Dan but not Anna. Both branches need mFriendsDetails to be
	 * loaded.
	 */
	public void searchListViewWithText(String text) {
		Log.d("NautilusCricket2014", "searchListViewWithText::" + text);
		if (text.length() > 0) {
			List<GraphUser> tempUser = searchList(mFriendsDetails, text);
			totalFriends = tempUser.size();
			Log.d("NautilusCricket2014", "size::" + totalFriends);
			mFriendsIds = null;
			mFriendsName = null;
			mFriendsIds = new String[totalFriends];
			mFriendsName = new String[totalFriends];
			for (int i = 0; i < totalFriends; i++) {
				GraphUser user = tempUser.get(i);
				mFriendsName[i] = user.getName();
				mFriendsIds[i] = user.getId();
			}

		} else {
			totalFriends = mFriendsDetails.size();
			mFriendsIds = null;
			mFriendsName = null;
			mFriendsIds = new String[totalFriends];
			mFriendsName = new String[totalFriends];

			for (int i = 0; i < totalFriends; i++) {
				GraphUser user = mFriendsDetails.get(i);
				mFriendsName[i] = user.getName();
				mFriendsIds[i] = user.getId();
			}
		}

	}

	/**
	 * Returns matching friends in the sorted order of the input list.
	 */
	private List<GraphUser> searchList(List<GraphUser> friends, String text) {
		List<GraphUser> tempUser = new ArrayList<GraphUser>();
		for (GraphUser s : friends) {
			if (s.getName().contains(text))
				tempUser.add(s);
		}
		return tempUser;
	}

}
