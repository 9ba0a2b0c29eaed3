/*
 * Robolectric tests drive the friends-circle and invite screens the way a game would. A plain
 * activity calls BeldelinActivity.start with a BeldelinFbFriendsCircleActivity control, and the
 * activity is then built from the intent Robolectric recorded. Each test gets a new
 * BeldelinStubServer on the port of the configured game_server_url, and its propslog holds the
 * logged actions. Replies arrive on worker threads and are posted to the main looper, so the
 * helpers poll by idling that looper and sleeping rather than asserting at once.
 */
package com.beldelin.sns.channel.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinActivity;
import com.beldelin.platform.android.facebook.BeldelinFbSdk;
import com.beldelin.sns.channel.facebook.activity.BeldelinFbFriendsCircleActivity;
import com.beldelin.stubs.BeldelinStubServer;
import com.facebook.GameRequestDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives both screens from the game's start call against the stand-in server of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class BeldelinFbChannelTest {

	/**
	 * assertLogged expects this as the senderid of logged actions, so it must equal the fbid key
	 * that getActUrl sends.
	 */
	private static final String FBID = "100001";

	private BeldelinStubServer server;

	@Before
	public void startServer() throws IOException {
		// A new server for each test, so propslog starts empty apart from what the test adds
		// itself.
		server = new BeldelinStubServer(port());
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void friendsCircleShowsInGameFriendsAndAwards() throws Exception {
		// Pre-logs a gift (actionid 1) from this player to receiver 200002, before the test
		// expects one friend's give button to be disabled.
		server.propslog.add(Map.of("actionid", "1", "senderid", FBID, "receiverid", "200002"));
		Activity circle = openCircle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, circle.getRequestedOrientation());
		assertEquals("Friends Circle", text(circle.findViewById(R.id.beldelin_fb_title_content)));
		assertEquals("Back to Game", text(circle.findViewById(R.id.beldelin_fb_title_backgame)));
		assertEquals("Give each of your friends a free rose every day!",
				text(circle.findViewById(R.id.beldelin_fb_friend_circle_title_hint)));
		View alice = row(list(circle), "Alice Moreau");
		assertEquals("Level 3, plays every day", text(alice.findViewById(R.id.beldelin_fb_friend_circle_present_tip)));
		assertTrue(alice.findViewById(R.id.beldelin_fb_friend_circle_btn_present).isEnabled());
		assertFalse(row(list(circle), "Bruno Silva").findViewById(R.id.beldelin_fb_friend_circle_btn_present).isEnabled());
		assertEquals(2, awards(circle).getChildCount());
		waitFor(() -> loaded(circle.findViewById(R.id.beldelin_fb_title_logo)));
	}

	@Test
	public void aFailedOrUnusableReplyAsksToCheckTheConnection() throws Exception {
		// With nothing listening, the first load fails. The field is cleared so that stopServer
		// skips it.
		server.stop();
		server = null;
		start(new BeldelinFbFriendsCircleActivity());
		// The failure must produce exactly one toast and leave the loading dialog hidden.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A second server on the same port answers every path with status 200 and the two-byte
		// body {}, so the reply arrives but cannot be used.
		HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
		broken.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		broken.start();
		try {
			Activity circle = start(new BeldelinFbFriendsCircleActivity());
			// Toast counts add up through the test, so 2 means one toast for each of the two
			// starts.
			waitFor(() -> ShadowToast.shownToastCount() == 2);
			assertEquals("Please check your connection.", ShadowToast.getTextOfLatestToast());
			assertEquals(0, friends(list(circle)));
		} finally {
			broken.stop(0);
		}
	}

	@Test
	public void draggingUpAtTheEndLoadsMoreInGameFriendsUntilTheLastPage() throws Exception {
		loadAllPages(list(openCircle()), 7);
	}

	@Test
	public void aPageThatFailsStopsLoadingAndCanBeDraggedForAgain() throws Exception {
		// Both screens open while the server still answers, and then it is stopped so the next
		// page fails.
		ListView friends = list(openCircle());
		ListView invitable = list(openInvite());
		server.stop();
		for (ListView list : Arrays.asList(friends, invitable)) {
			int toasts = ShadowToast.shownToastCount();
			dragUp(list);
			// Each failed page must add exactly one toast and leave no loading dialog showing.
			waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// A new server on the same port; both lists must accept a fresh drag after their failure
		// and load every page.
		server = new BeldelinStubServer(port());
		loadAllPages(friends, 7);
		// The count is the 30 friends on the first invite page plus 5 on the next.
		loadAllPages(invitable, 35);
	}

	@Test
	public void givingAGiftDisablesTheButtonAndLogsIt() throws Exception {
		ListView list = list(openCircle());
		View alice = row(list, "Alice Moreau");
		View give = alice.findViewById(R.id.beldelin_fb_friend_circle_btn_present);
		click(give);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A rose for you", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Here is a rose from me. Come and play with me!"));
		// The confirmation dialog's message must include the receiver id as well as the gift text.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("200001"));
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(give.isEnabled());
		waitFor(() -> "Your gift has been sent!".equals(ShadowToast.getTextOfLatestToast()));
		// The gift is logged with actionid 1 and this friend's id, 200001.
		assertLogged("1", "200001");
		// getView with no view to reuse builds a new row, so the disabled state has to live in the
		// adapter's data and not only in the clicked button.
		assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.beldelin_fb_friend_circle_btn_present).isEnabled());
		// Reusing that row for position 2 checks that binding re-enables the button and restores
		// its state-list background.
		View chen = list.getAdapter().getView(2, alice, list).findViewById(R.id.beldelin_fb_friend_circle_btn_present);
		assertTrue(chen.isEnabled() && chen.getBackground() instanceof StateListDrawable);
	}

	@Test
	public void aCancelledOrFailedGiftKeepsTheButtonAndLogsNothing() throws Exception {
		Activity circle = openCircle();
		View give = row(list(circle), "Alice Moreau").findViewById(R.id.beldelin_fb_friend_circle_btn_present);
		click(give);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		click(give);
		// The second give click shows the Facebook dialog. RESULT_FIRST_USER is neither RESULT_OK
		// nor RESULT_CANCELED, so the callback that facebookSendRequestByIds registered takes its
		// onError branch.
		BeldelinFbSdk.instance(circle).getCallbackManager()
				.onActivityResult(GameRequestDialog.REQUEST_CODE, Activity.RESULT_FIRST_USER, null);
		assertEquals("The gift could not be sent.", ShadowToast.getTextOfLatestToast());
		assertTrue(give.isEnabled());
		// This gives any late log request time to arrive before the test checks that nothing was
		// logged.
		settle();
		assertTrue(server.propslog.isEmpty());
	}

	@Test
	public void tappingAnAwardShowsItsTip() throws Exception {
		click(awards(openCircle()).getChildAt(0));
		View tip = ShadowToast.getLatestToast().getView();
		// The award tip is a toast with a custom view, and its image loads asynchronously.
		assertEquals("Invite 5 friends to win 100 coins", text(tip.findViewById(R.id.award_msg_text_TextView)));
		waitFor(() -> loaded(tip.findViewById(R.id.award_msg_img_ImageView)));
	}

	@Test
	public void inviteScreenOpensFromTheBottomButton() throws Exception {
		Activity invite = openInvite();
		assertEquals("Invite Friends", text(invite.findViewById(R.id.beldelin_fb_title_content)));
		assertEquals(30, friends(list(invite)));
		assertFalse(check(list(invite), 0).isChecked());
		assertEquals(2, awards(invite).getChildCount());
		waitFor(() -> loaded(invite.findViewById(R.id.beldelin_fb_title_logo)));
	}

	@Test
	public void draggingUpLoadsInvitableFriendsUntilNoCursorIsLeft() throws Exception {
		loadAllPages(list(openInvite()), 35);
	}

	@Test
	public void atMostThirtyFriendsArePicked() throws Exception {
		ListView list = list(openInvite());
		// All 35 friends are loaded first so that position 30 exists.
		loadAllPages(list, 35);
		for (int i = 0; i < 30; i++) {
			click(check(list, i));
		}
		CheckBox thirtyFirst = check(list, 30);
		// The 31st pick is refused with a toast, and unchecking one friend frees a slot for it.
		click(thirtyFirst);
		assertFalse(thirtyFirst.isChecked());
		assertEquals("You can invite at most 30 friends at a time.", ShadowToast.getTextOfLatestToast());
		click(check(list, 0));
		assertFalse(check(list, 0).isChecked());
		click(thirtyFirst);
		// check builds a new row, so this reads the adapter's state for position 30 and not the
		// clicked box.
		assertTrue(check(list, 30).isChecked());
	}

	@Test
	public void sendingInvitesRequestsAndLogsEveryPickedFriend() throws Exception {
		Activity invite = openInvite();
		View send = invite.findViewById(R.id.beldelin_fb_btn_request);
		click(send);
		assertEquals("Please select friends to invite.", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++) {
			click(check(list(invite), i));
		}
		// Waits past FastDoubleClick's 500 ms interval so the send click is not dropped as a fast
		// double click.
		Thread.sleep(600);
		click(send);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A rose for you", shadowOf(dialog).getTitle());
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "Your invitation has been sent!".equals(ShadowToast.getTextOfLatestToast()));
		// Invited ids are logged with actionid 3 as one comma-joined string that ends with a
		// comma.
		assertLogged("3", "300001,300002,300003,");
	}

	@Test
	public void backToGameBackKeyOrResult200CloseTheFriendsCircle() throws Exception {
		Activity circle = openCircle();
		click(circle.findViewById(R.id.beldelin_fb_title_backgame));
		assertTrue(circle.isFinishing());
		circle = openCircle();
		// A key the control does not handle falls through and leaves the screen open, while Back
		// finishes it.
		circle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(circle.isFinishing());
		circle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(circle.isFinishing());
		circle = openCircle();
		// RESULT_OK keeps the screen open; result code 200 closes it.
		shadowOf(circle).callOnActivityResult(0, Activity.RESULT_OK, null);
		assertFalse(circle.isFinishing());
		shadowOf(circle).callOnActivityResult(0, 200, null);
		assertTrue(circle.isFinishing());
	}

	@Test
	public void inviteScreenIgnoresAFastDoubleClickAndHandsResultsToFacebook() throws Exception {
		Activity invite = openInvite();
		View back = invite.findViewById(R.id.beldelin_fb_title_backgame);
		click(check(list(invite), 0));
		// The sleep lets the send click count. The back click right after it then falls within 500
		// ms, and the isFinishing check confirms it was ignored.
		Thread.sleep(600);
		click(invite.findViewById(R.id.beldelin_fb_btn_request));
		click(back);
		invite.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(invite.isFinishing());
		Intent result = new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "77")
				.putStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS, new ArrayList<String>(List.of("300001")));
		// BeldelinActivity hands the result to its control, and the logged requestid 77 shows it
		// reached the callback that facebookSendRequestByIds registered.
		shadowOf(invite).callOnActivityResult(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, result);
		waitFor(() -> !server.propslog.isEmpty());
		assertEquals("77", server.propslog.get(0).get("requestid"));
		Thread.sleep(600);
		// Once more than 500 ms have passed, back finishes the screen.
		click(back);
		assertTrue(invite.isFinishing());
	}

	@Test
	public void requestFailuresReachTheirOwnCallbacks() throws Exception {
		List<Object> failures = new ArrayList<Object>();
		Beldelin.RequestListener listener = new Beldelin.RequestListener() {
			public void onComplete(String response) {
				failures.add(response);
			}

			public void onIOException(IOException e) {
				failures.add(e);
			}

			public void onFileNotFoundException(FileNotFoundException e) {
				failures.add(e);
			}

			public void onMalformedURLException(MalformedURLException e) {
				failures.add(e);
			}
		};
		// The server has no such file, so reading the reply throws FileNotFoundException.
		Beldelin.asyncRequest("http://localhost:" + port() + "/pics/missing.png", new Bundle(), "GET", listener);
		// asyncRequest passes no Handler, so the listener runs on the worker thread while the list
		// is polled here.
		waitFor(() -> failures.size() == 1);
		// new URL rejects the unknown protocol with MalformedURLException before any connection is
		// opened.
		Beldelin.asyncRequest("nothing://here", new Bundle(), "GET", listener);
		waitFor(() -> failures.size() == 2);
		assertTrue(failures.get(0) instanceof FileNotFoundException);
		assertTrue(failures.get(1) instanceof MalformedURLException);
	}

	private void assertLogged(String actionid, String receiverid) {
		// Only the first logged entry is checked. Its objectid must be "rose" and its requestid
		// non-empty.
		Map<String, String> log = server.propslog.get(0);
		assertEquals(Arrays.asList(actionid, FBID, "rose", receiverid),
				Arrays.asList(log.get("actionid"), log.get("senderid"), log.get("objectid"), log.get("receiverid")));
		assertFalse(log.get("requestid").isEmpty());
	}

	private static int port() {
		// The port comes from game_server_url, so the tests and the screens use the same address.
		return URI.create(BeldelinSnsConf.instance().getParamByKey("game_server_url")).getPort();
	}

	/** The game's start call, and the screen it opens. */
	private static Activity start(BeldelinFbFriendsCircleActivity control) {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// start stores the control in a static field and asks for BeldelinActivity; Robolectric
		// only records the intent.
		BeldelinActivity.start(game, control);
		return next(game);
	}

	private static Activity next(Activity from) {
		// Building the activity from the recorded intent runs onCreate, which takes the control
		// stored last, so next must follow its own start call.
		return Robolectric.buildActivity(BeldelinActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static Activity openCircle() throws InterruptedException {
		Activity circle = start(new BeldelinFbFriendsCircleActivity());
		waitFor(() -> friends(list(circle)) == 5);
		return circle;
	}

	private static Activity openInvite() throws InterruptedException {
		Activity circle = openCircle();
		// The bottom request button starts the invite screen, which is built here from its
		// recorded intent.
		click(circle.findViewById(R.id.beldelin_fb_btn_request));
		Activity invite = next(circle);
		// Waits both for the 30 rows and for the hint text to be set.
		waitFor(() -> friends(list(invite)) == 30 && text(invite.findViewById(R.id.beldelin_fb_friend_request_hint_msg))
				.equals("Invite your friends to play and win coins and roses."));
		return invite;
	}

	private static ListView list(Activity screen) {
		View circle = screen.findViewById(R.id.beldelin_fb_friend_circle_listview);
		// The two screens use different list ids, and the friends-circle id is tried first.
		return (ListView) (circle != null ? circle : screen.findViewById(R.id.beldelin_fb_friends_content_Layout));
	}

	private static int friends(ListView list) {
		// The adapter count includes footers, so 5 friends and 1 footer give 6, and 6 minus 1 is
		// 5.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The shown row of the friend with that name. */
	private static View row(ListView list, String name) {
		// Only rows that are currently laid out are searched, and rows without a nickname view are
		// skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nickname = list.getChildAt(i).findViewById(R.id.beldelin_fb_friend_circle_usernickname);
			if (nickname != null && name.equals(text(nickname))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The check box of the row the list would show at that position. */
	private static CheckBox check(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.beldelin_fb_select);
	}

	private static ViewGroup awards(Activity screen) {
		return screen.findViewById(R.id.beldelin_fb_content_Layout);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The stand-in's pictures are 32 pixels wide, the placeholder 8. */
	private static boolean loaded(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 32;
	}

	private static void click(View view) {
		// Idling the main looper runs whatever the click posted, such as dialogs and toasts.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void dragUp(ListView list) {
		// Scrolls the list to its end; idling 100 ms lets the layout settle before the touch.
		list.setSelection(friends(list) - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long time = SystemClock.uptimeMillis();
		// The finger goes down at y 250 and lifts at y 50, an upward drag of 200 pixels at x 100,
		// all with one timestamp.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 250 }, { MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_UP, 50 } };
		for (int[] move : moves) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, move[0], 100, move[1], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags up at the end for the next page, then once more past the last one. */
	private static void loadAllPages(ListView list, int total) throws InterruptedException {
		// The first drag must load the next page up to total. The second drag, past the last page,
		// must still add nothing after settle.
		dragUp(list);
		waitFor(() -> friends(list) == total);
		dragUp(list);
		settle();
		assertEquals(total, friends(list));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives at most 200 rounds of about 25 ms, roughly five seconds, before the final assert
		// fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			settleFor(1);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Lets replies that should not come have time to arrive. */
	private static void settle() throws InterruptedException {
		settleFor(12);
	}

	private static void settleFor(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			// Idling runs the replies that worker threads posted to the main looper, and the sleep
			// gives those threads time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}
}
