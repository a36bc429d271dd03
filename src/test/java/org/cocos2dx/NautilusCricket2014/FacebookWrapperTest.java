/*
 * Gives each test a fresh world: four users on the in-process Graph, with the player (100) friends
 * with Bob (200) and Anna (300) but not Carl (400), an empty App42 store, an empty record of
 * native calls and a new wrapper over a new activity. Tests call wrapper methods, then poll with
 * waitFor until the effects show in getters, NativeGame.calls, FacebookServer's requests, toasts
 * or picture files.
 */
package org.cocos2dx.NautilusCricket2014;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.game.ScoreBoardService;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FacebookServer;
import stubs.NativeGame;

/**
 * Drives FacebookWrapper as the native game does, from the started activity, with a Facebook
 * session opened on the player's token as Facebook's sign-in would have done.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
	/**
	 * Compared character for character with what the wrapper sends or toasts, trailing space
	 * included.
	 */
	private static final String INVITE = "Check out this game!", SENT = "Sucessfully Sent Request ",
			COINS = "You got 1000 coins..!!";
	private NautilusCricket2014 activity;
	private FacebookWrapper wrapper;

	@Before
	public void setUp() throws Exception {
		FacebookServer.start();
		FacebookServer.addUser("100", "Player", "player-token");
		FacebookServer.addUser("200", "Bob", "bob-token");
		FacebookServer.addUser("300", "Anna", "anna-token");
		FacebookServer.addUser("400", "Carl", "carl-token");
		FacebookServer.befriend("100", "200");
		FacebookServer.befriend("100", "300");
		// With every game removed, tests that save scores create quiz_leaderboard first, or save()
		// fails through SAVED.
		App42API.games.clear();
		NativeGame.reset();
		// A new game process: the singleton starts empty.
		Field instance = FacebookWrapper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// setup() runs onCreate, so pInstance is set before getInstance.
		activity = Robolectric.buildActivity(NautilusCricket2014.class).setup().get();
		openSession("player-token");
		wrapper = FacebookWrapper.getInstance();
	}

	@Test
	public void leaderboardsRankThePlayerGloballyAndAmongFriends() throws Exception {
		App42API.buildGameService().createGame("quiz_leaderboard", "", SAVED);
		save("200", "{'name': 'Bob'}", 70);
		save("300", "{'name': 'Anna'}", 50);
		save("400", "{'name': 'Carl'}", 90);
		// Globally Carl 90, Bob 70, Player 60, Anna 50, so the player ranks third; among the
		// player and friends, without Carl, Bob 70, Player 60, Anna 50, so second.
		save("100", "{'name': 'Player'}", 60);
		wrapper.loadLeaderboardDetails();
		waitFor(() -> wrapper.getmQuizAllTimeFBRank() == 2);
		waitFor(() -> NativeGame.calls.contains("nativeSwitchQuizLevelSelectionScene"));
		assertEquals(3, wrapper.getmQuizAllTimeGlobalRank());
		assertEquals("60", wrapper.getmQuizAllTimeScore());
		assertArrayEquals(new String[] {"Carl", "Bob", "Player", "Anna"},
				wrapper.getmQuizAllTimeGlobalFriends());
		assertArrayEquals(new String[] {"90", "70", "60", "50"}, wrapper.getmQuizAllTimeGlobalScores());
		assertArrayEquals(new String[] {"Bob", "Player", "Anna"}, wrapper.getmQuizAllTimeFBFriends());
		assertArrayEquals(new String[] {"70", "60", "50"}, wrapper.getmQuizAllTimeFBScores());
		assertArrayEquals(new String[] {"200", "100", "300"}, wrapper.getmQuizAllTimeFBIDs());
		// Carl is no friend, yet his picture is expected on disk: global entries get pictures too,
		// downloaded in the background.
		waitFor(() -> new File(activity.getFilesDir(), "400.png").length() > 0);
		// Both rankings are done, yet only one scene switch is expected.
		assertEquals(asList("nativeSwitchQuizLevelSelectionScene"), NativeGame.calls);
	}

	@Test
	public void leaderboardsLoadForANewPlayerAndSkipScoresWithoutName() throws Exception {
		App42API.buildGameService().createGame("quiz_leaderboard", "", SAVED);
		save("200", "{'name': 'Bob'}", 70);
		// Carl's document has no "name", so his score is expected to leave a null slot in the
		// two-slot names array and stay out of the total of 1.
		save("400", "{'nick': 'Carl'}", 90);
		wrapper.loadLeaderboardDetails();
		waitFor(() -> NativeGame.calls.contains("nativeSwitchQuizLevelSelectionScene"));
		// No score is saved for the player: rank 0 and an empty score.
		assertEquals(0, wrapper.getmQuizAllTimeGlobalRank());
		assertEquals("", wrapper.getmQuizAllTimeScore());
		assertArrayEquals(new String[] {"Bob", null}, wrapper.getmQuizAllTimeGlobalFriends());
		assertEquals(1, wrapper.getmQuizAllTimeGlobalTotalSize());
		assertArrayEquals(new String[] {"Bob"}, wrapper.getmQuizAllTimeFBFriends());
	}

	@Test
	public void submittedScoreCarriesThePlayerNameAndTheBestIsFirstAmongFriends() throws Exception {
		// No game is created here; Bob's save below fails through SAVED unless the wrapper's load
		// or submit has created quiz_leaderboard.
		wrapper.loadLeaderboardDetails();
		waitFor(() -> NativeGame.calls.contains("nativeSwitchQuizLevelSelectionScene"));
		wrapper.submitScore(80);
		save("200", "{'name': 'Bob'}", 70);
		wrapper.loadLeaderboardDetails();
		// Read without waiting, which relies on the stub services answering before they return; 80
		// against Bob's 70 puts the player first in both lists.
		assertEquals(1, wrapper.getmQuizAllTimeGlobalRank());
		assertEquals(1, wrapper.getmQuizAllTimeFBRank());
		waitFor(() -> NativeGame.calls.size() == 2);
		assertArrayEquals(new String[] {"Player", "Bob"}, wrapper.getmQuizAllTimeGlobalFriends());
		assertArrayEquals(new String[] {"100", "200"}, wrapper.getmQuizAllTimeGlobalIDs());
		assertEquals("80", wrapper.getmQuizAllTimeScore());
	}

	@Test
	public void submitScoreSendsNothingWithoutAUser() throws Exception {
		App42API.buildGameService().createGame("quiz_leaderboard", "", SAVED);
		// With the session closed no user can be read; the just-created game's score list, which
		// exists so get() is not null, must stay empty.
		Session.getActiveSession().closeAndClearTokenInformation();
		wrapper.submitScore(40);
		assertTrue(App42API.games.get("quiz_leaderboard").isEmpty());
	}

	@Test
	public void facebookPageListsFriendsAndOneRequestPerSender() throws Exception {
		// Four requests from two senders, Anna's two gifts and Bob's two invites; the page is
		// expected to keep one entry per sender, Bob first, with status 1 for the invite and 0 for
		// the gift, and to delete the rest on Facebook.
		FacebookServer.addRequest("300", "Have a bat", "100");
		FacebookServer.addRequest("200", INVITE, "100");
		FacebookServer.addRequest("200", INVITE, "100");
		FacebookServer.addRequest("300", "Have a ball", "100");
		loadFBDetails();
		assertEquals("Player", wrapper.getFBUserName());
		assertEquals("100", wrapper.getProfilePicId());
		// The Graph lists Bob before Anna, in the order users were added; the page is expected to
		// list Anna first.
		assertArrayEquals(new String[] {"Anna", "Bob"}, wrapper.getFBFriendsNames());
		assertArrayEquals(new String[] {"300", "200"}, wrapper.getFBFriendsIds());
		assertEquals(2, wrapper.getmTotalMsg());
		assertArrayEquals(new String[] {"Bob", "Anna"}, wrapper.getmFBRequestFriendsName());
		assertArrayEquals(new String[] {"200", "300"}, wrapper.getmFBRequestFriendsIDs());
		assertArrayEquals(new int[] {1, 0}, wrapper.getmFBRequestStatus());
		waitFor(() -> requests().size() == 2);
		assertEquals(asList("300>100:Have a bat", "200>100:" + INVITE), requests());
		assertEquals(asList("nativeAcceptFBRequest", "nativeSwitchFBProfileScene"), NativeGame.calls);
		waitFor(() -> new File(activity.getFilesDir(), "100.png").length() > 0);
	}

	@Test
	public void facebookPageDeletesInvitesFirstWhenTheGameAsks() throws Exception {
		// No message: put with null leaves the key out, so requests() shows "400>100:".
		FacebookServer.addRequest("400", null, "100");
		FacebookServer.addRequest("200", INVITE, "100");
		FacebookServer.addRequest("300", "Have a bat", "100");
		// Set before loading, this is expected to make the load delete Bob's invite and keep the
		// others.
		wrapper.nativeSetAcceptRequest();
		loadFBDetails();
		waitFor(() -> requests().size() == 2);
		assertEquals(asList("400>100:", "300>100:Have a bat"), requests());
	}

	@Test
	public void facebookPageStillOpensWhenRequestsFail() throws Exception {
		// FacebookServer knows no expired-token, so every Graph call gets a 400 OAuth error.
		openSession("expired-token");
		wrapper.loadFBDetails();
		waitFor(() -> NativeGame.calls.contains("nativeSetAcceptRequest"));
		assertEquals(asList("nativeAcceptFBRequest", "nativeSwitchFBProfileScene",
				"nativeSetAcceptRequest"), NativeGame.calls);
		assertNull(wrapper.getFBFriendsNames());
	}

	@Test
	public void friendSearchNarrowsAndRestoresTheList() throws Exception {
		loadFBDetails();
		wrapper.searchListViewWithText("Bo");
		assertArrayEquals(new String[] {"Bob"}, wrapper.getFBFriendsNames());
		assertArrayEquals(new String[] {"200"}, wrapper.getFBFriendsIds());
		assertEquals(1, wrapper.getTotalFriends());
		wrapper.reloadData();
		assertArrayEquals(new String[] {"Anna", "Bob"}, wrapper.getFBFriendsNames());
		// Nothing matches "x"; the empty search after it must restore the whole list without
		// reloadData.
		wrapper.searchListViewWithText("x");
		wrapper.searchListViewWithText("");
		assertArrayEquals(new String[] {"300", "200"}, wrapper.getFBFriendsIds());
		assertEquals(2, wrapper.getTotalFriends());
	}

	@Test
	public void inviteFriends() throws Exception {
		loadFBDetails();
		// Indexes into the friends list as shown, Anna at 0 and Bob at 1, so {1, 0} selects Bob
		// then Anna; the second argument is the count.
		wrapper.sendRequest(new int[] {1, 0}, 2);
		wrapper.sendRequest();
		answerDialog("success");
		assertEquals(asList("100>200:" + INVITE, "100>300:" + INVITE), requests());
		assertEquals(SENT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invitesGoInBatchesOfForty() throws Exception {
		for (int i = 0; i < 43; i++) {
			FacebookServer.addUser("5" + i, "Friend " + i, "token" + i);
			FacebookServer.befriend("100", "5" + i);
		}
		loadFBDetails();
		int[] all = new int[45];
		for (int i = 0; i < 45; i++)
			all[i] = i;
		wrapper.sendRequest(all, 45);
		wrapper.sendRequest();
		answerDialog("success");
		// Forty go in the first dialog with no toast yet; the second dialog carries the other
		// five, and then the sent toast shows.
		assertEquals(40, requests().size());
		assertNull(ShadowToast.getTextOfLatestToast());
		answerDialog("success");
		assertEquals(45, requests().size());
		assertEquals(SENT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledInviteIsSilentAndFailedInviteToasts() throws Exception {
		loadFBDetails();
		wrapper.sendRequest(new int[] {0}, 1);
		wrapper.sendRequest();
		answerDialog("cancel");
		assertNull(ShadowToast.getTextOfLatestToast());
		wrapper.sendRequest();
		// Any other outcome comes back as an error redirect, which is expected to toast the
		// failure and store nothing.
		answerDialog("Network error");
		assertEquals("Sending Failed , Try Again..!", ShadowToast.getTextOfLatestToast());
		assertTrue(requests().isEmpty());
	}

	@Test
	public void replyToAnInviteThanksTheSenderAndGivesCoins() throws Exception {
		FacebookServer.addRequest("200", INVITE, "100");
		loadFBDetails();
		NativeGame.calls.clear();
		wrapper.sendRequest(0);
		answerDialog("success");
		waitFor(() -> NativeGame.calls.contains("nativeUpdateScore"));
		// Bob's invite is expected to be gone and the thanks sent in its place, with the coins
		// granted after nativeSetAcceptRequest.
		assertEquals(asList("100>200:Thanks for refering me..!"), requests());
		assertEquals(COINS, ShadowToast.getTextOfLatestToast());
		assertEquals(asList("nativeSetAcceptRequest", "nativegiftRuns4rAppAcceptRecieve",
				"nativeUpdateScore"), NativeGame.calls);
	}

	@Test
	public void cancelledReplyLeavesTheNextInviteAPlainInvite() throws Exception {
		FacebookServer.addRequest("200", INVITE, "100");
		loadFBDetails();
		NativeGame.calls.clear();
		wrapper.sendRequest(0);
		answerDialog("cancel");
		// After the cancelled reply, Anna is invited; the success must count as a plain invite:
		// sent toast, no native calls, and Bob's invite left in place.
		wrapper.sendRequest(new int[] {0}, 1);
		wrapper.sendRequest();
		answerDialog("success");
		assertEquals(SENT, ShadowToast.getTextOfLatestToast());
		assertEquals(asList("200>100:" + INVITE, "100>300:" + INVITE), requests());
		assertTrue(NativeGame.calls.isEmpty());
	}

	@Test
	public void acceptingAGiftDeletesItAndGivesCoins() throws Exception {
		FacebookServer.addRequest("300", "Have a bat", "100");
		loadFBDetails();
		NativeGame.calls.clear();
		wrapper.deleteRequest(0);
		waitFor(() -> NativeGame.calls.contains("nativeUpdateScore"));
		assertTrue(requests().isEmpty());
		assertEquals(COINS, ShadowToast.getTextOfLatestToast());
		assertEquals(asList("nativegiftRuns4rAppAcceptRecieve", "nativeUpdateScore"),
				NativeGame.calls);
	}

	@Test
	public void sendingAGift() throws Exception {
		// The trailing comma yields no empty id in answerDialog; the sender gets the sent toast,
		// not the coins toast.
		wrapper.showAppRequestsDialog("Have a bat", activity, "300,", activity);
		answerDialog("success");
		assertEquals(asList("100>300:Have a bat"), requests());
		assertEquals(asList("nativegiftRuns4rAppAccept", "nativeUpdateScore"), NativeGame.calls);
		assertEquals(SENT, ShadowToast.getTextOfLatestToast());
	}

	private static final App42CallBack SAVED = new App42CallBack() {
		public void onSuccess(Object response) {
		}

		public void onException(Exception ex) {
			throw new AssertionError(ex);
		}
	};

	/** Another player's score, saved with its JSON document as the game saves one. */
	private static void save(String id, String document, int score) throws Exception {
		// The database name must be set before addJSONObject files the document under it, and the
		// document must be added before saveUserScore attaches it to that score; org.json accepts
		// the single quotes.
		App42API.setDbName("quizleaderboarddb");
		ScoreBoardService service = App42API.buildScoreBoardService();
		service.addJSONObject("quiz_leaderboard_coll_name", new JSONObject(document));
		service.saveUserScore("quiz_leaderboard", id, new BigDecimal(score), SAVED);
	}

	private void openSession(String token) {
		// Opens the active session straight from a token, without sign-in; FacebookServer maps the
		// token to a user, and calling again replaces the session.
		Session.openActiveSessionWithAccessToken(activity,
				AccessToken.createFromExistingAccessToken(token, null, null, null, null), null);
	}

	private void loadFBDetails() throws Exception {
		wrapper.loadFBDetails();
		waitFor(() -> NativeGame.calls.contains("nativeSwitchFBProfileScene")
				&& wrapper.getFBFriendsNames() != null);
	}

	/** Waits for the dialog that the wrapper shows after its delay, and answers it. */
	private static void answerDialog(String outcome) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		FacebookServer.answerDialog(outcome);
	}

	/** The app requests on Facebook, as "from>to:message". */
	private static List<String> requests() throws Exception {
		// Uses the same monitor as FacebookServer's synchronized methods and Graph answers, so no
		// background call changes the list mid-read.
		synchronized (FacebookServer.class) {
			List<String> list = new ArrayList<String>();
			for (JSONObject request : FacebookServer.requests)
				list.add(request.getJSONObject("from").getString("id") + ">"
						+ request.getString("to") + ":" + request.optString("message"));
			return list;
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Ten-second limit. A condition that is already true returns at once; otherwise each round
		// runs what the main looper has queued, such as toasts, dialogs and UI-thread posts, then
		// sleeps so background threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
