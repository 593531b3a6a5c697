/*
 * Drives whole matches through the app under Robolectric: each test opens the menu with AppHost,
 * reaches a Game activity through SearchTest or the tutorial prompt, and steps its renderer by
 * hand with AppHost.Frames while skip advances the main looper's clock. Online tests add a Peer
 * socket named Bob that talks to the same test server, sending lines such as LastBall, TimeOut and
 * IGotLast and waiting for the app's answers. A match's end is read from the intent the app
 * starts, which is then launched as a GameResult page. The server rule must run first, since
 * openApp and Peer both connect to it.
 */
package oracle.game;

import static oracle.game.AppHost.openApp;
import static oracle.game.AppHost.shows;
import static oracle.game.AppHost.skip;
import static oracle.game.AppHost.start;
import static oracle.game.AppHost.tap;
import static oracle.game.AppHost.text;
import static oracle.game.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import javax.microedition.khronos.opengles.GL10;

import oracle.WebSocket.WebSocketClient;

/** Matches against the bot and another player, their result, the tutorial and the match screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

	/**
	 * A fresh test server runs around every test. It starts on MainActivity.APPLICATION_VERSION,
	 * so the versions match, and stops after the test.
	 */
	@Rule
	public final AppHost.Server server = new AppHost.Server();

	/**
	 * Reads the private gameStandard field by reflection. Tests compare its class with the game
	 * type expected for the mode, or cast it to reach that type's fields.
	 */
	static Object gameOf(Game game) throws Exception {
		Field field = Game.class.getDeclaredField("gameStandard");
		field.setAccessible(true);
		return field.get(game);
	}

	/**
	 * Set by each test that starts a match, so helpers and later steps drive the same Game
	 * activity and renderer.
	 */
	private AppHost.Frames frames;

	/** A bot match in the mode: the first shot flies and the bot answers, then the match runs to its end. */
	private ActivityController<GameResult> botMatch(int mode, Class<?> type) throws Exception {
		// A named user, so no name screen or tutorial prompt comes between the menu and the
		// search.
		MainActivity main = openApp(true);
		frames = new AppHost.Frames(SearchTest.searchForBot(main, mode));
		assertEquals(type, gameOf(frames.game).getClass());
		// Two frames of 16 ms let the Game draw and show its turn marker before it is checked.
		frames.run(32);
		assertTrue(frames.myTurn());
		assertEquals("Tester", text(frames.game, R.id.txName));
		assertEquals(MainActivity.opponentName, text(frames.game, R.id.txOppName));
		// This is the first shot. The turn must pass to the bot and come back before playToResult
		// takes over, which shoots once more and then lets this player's turns time out.
		frames.touch();
		frames.runUntil(() -> !frames.myTurn());
		frames.runUntil(frames::myTurn);

		Intent result = frames.playToResult();
		int myScore = result.getIntExtra("myscore", -1);
		int opponentScore = result.getIntExtra("oppscore", -1);
		// Either side may win, but the winner must have 3 points. A -1 would mean the extra is
		// missing.
		assertEquals(3, Math.max(myScore, opponentScore));
		assertTrue(result.getBooleanExtra("bot", false));
		// Returned as a controller rather than an activity, so the caller can also run the page's
		// pause, stop and destroy.
		ActivityController<GameResult> controller = AppHost.launch(GameResult.class, result);
		GameResult page = controller.get();
		assertEquals(String.valueOf(myScore), text(page, R.id.textGameResultMyScore));
		assertEquals(String.valueOf(opponentScore), text(page, R.id.textGameResultOpponentScore));
		// The page's star text shows the exp extra.
		assertEquals(String.valueOf(result.getIntExtra("exp", -1)), text(page, R.id.textGameResultStar));
		assertEquals(MainActivity.opponentName, text(page, R.id.textGameResultOpponentName));
		return controller;
	}

	@Test
	public void botMatchStandardAndItsResultWithYes() throws Exception {
		GameResult page = botMatch(0, StandartGame.class).get();
		page.findViewById(R.id.imPlayAgainYes).performClick();
		// Six seconds of looper time let the app hear the bot's answer. Both answers are accepted
		// below, so the test holds whichever way the bot decides.
		skip(6000);
		if (page.isFinishing()) {
			// the bot agreed: the match starts again
			frames.run(32);
			assertFalse(frames.game.isFinishing());
			assertEquals("0", text(frames.game, R.id.txScore));
			assertEquals("0", text(frames.game, R.id.txOppScore));
		} else {
			assertEquals(page.getString(R.string.opp_want_to_play_doesnt), text(page, R.id.textPlayAgain));
			page.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void botMatchWithDifferentLineLengths() throws Exception {
		// Mode 1 still plays a StandartGame, with its different-length flag set.
		botMatch(1, StandartGame.class);
		assertTrue(((StandartGame) gameOf(frames.game)).differentLengthGame);
		// the inside of the ring is painted in the background colour
		assertTrue(frames.colors.contains(Arrays.asList(224f / 255f, 229f / 255f, 224f / 255f)));
	}

	@Test
	public void botMatchWithPinsAndItsResultWithNo() throws Exception {
		// Mode 2 plays a PinGame.
		ActivityController<GameResult> controller = botMatch(2, PinGame.class);
		GameResult page = controller.get();
		page.findViewById(R.id.imPlayAgainNo).performClick();
		assertTrue(page.isFinishing());
		// skip(0) runs the tasks already due without moving the clock. After that the Game must be
		// closing too.
		skip(0);
		assertTrue(frames.game.isFinishing());
		// the page closes once: its 10 s timer finds it closed, and once gone it hears nothing
		skip(10000);
		// Exactly one FinishGame broadcast is expected, even after the page's 10 s timer has
		// fired.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(intent -> "FinishGame".equals(intent.getAction())).count());
		controller.pause().stop().destroy();
		// Destroying the page must also drop its broadcast receiver.
		assertFalse(AppHost.listens(GameResult.class));
	}

	/** A line is drawn in the width asked for, and on its level as a circle is. */
	@Test
	public void aLineIsDrawnInItsWidthOnItsLevel() {
		// Collects, in call order, each line width and the third float of each vertex buffer. The
		// asserts expect the 6 passed to drawLine back as the width, and -0.2 as the third float
		// for both the line and the circle.
		List<Object> drawn = new ArrayList<>();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glLineWidth"))
				drawn.add(args[0]);
			if (method.getName().equals("glVertexPointer"))
				drawn.add(((FloatBuffer) args[3]).get(2));
			return null;
		});
		GLDrawer drawer = new GLDrawer();
		drawer.setDisplayGL(gl);
		// The display is set up as 480 by 800.
		drawer.initDisplay(480, 800, 36);
		drawer.drawLine(240, 400, 240, 100, 6, 0, 0, 0, -0.2f);
		drawer.drawCircle(240, 400, 50, 0, 0, 0, -0.2f);
		assertEquals(Arrays.asList(6f, -0.2f, -0.2f), drawn);
	}

	/** A schedule whose only period is a hidden one: once the checks begin, the balls hide. */
	@Test
	public void theBallsHideWhileTheScheduleSaysSo() throws Exception {
		frames = new AppHost.Frames(SearchTest.searchForBot(openApp(true), 0));
		StandartGame game = (StandartGame) gameOf(frames.game);
		Arrays.fill(game.visibleChangeTimes, 0);
		game.visibleChangeTimes[game.visibleChangeTimes.length - 1] = 1;
		// Over 20 s of looper time pass, beyond the point where the checks begin, before the
		// balls' visibility is read.
		skip(20100);
		assertFalse(game.isBallsVisible);
	}

	@Test
	public void botMatchWithRotatingBalls() throws Exception {
		botMatch(3, RotatingGame.class);
	}

	/**
	 * On a slow turn no step of 120 degrees puts a shot 1 degree before the middle past it below 360: the ring stays where it is.
	 * On a fast turn a shot near 360 adds up to more than 720, and the ring is set one step before the shot passes the middle.
	 */
	@Test
	public void aRotatingShotBeforeTheMiddleIsPlacedOnSlowAndFastTurns() throws Exception {
		frames = new AppHost.Frames(SearchTest.searchForBot(openApp(true), 3));
		RotatingGame game = (RotatingGame) gameOf(frames.game);
		// With a 5000 ms period, 60000 / rotationPeriod is 12, so the shot lands 1 degree short of
		// 270 - 12, after the ring's angle and the run-before angle are taken off. normalizeAngle
		// brings the result back into range. The run-before angle is recomputed after each change
		// of period, before it is used.
		game.rotationPeriod = 5000;
		game.calculateRunBeforeAngle();
		float ring = game.refAngle;
		float angle = game.normalizeAngle(270 - 60000 / game.rotationPeriod - 1 - ring - game.runBeforeAngle);
		// The message is handled on another thread. get fails the test with a TimeoutException if
		// handling takes more than 5 s.
		CompletableFuture.runAsync(() -> game.handleLastBallMessage("LastBall;1;" + angle + ";-1")).get(5, TimeUnit.SECONDS);
		assertEquals(ring, game.refAngle, 0.01f);

		game.rotationPeriod = 1500;
		game.calculateRunBeforeAngle();
		// The ring starts at 60, so the expected 300 is 60 plus two steps of 120.
		game.refAngle = 60;
		CompletableFuture.runAsync(() -> game.handleLastBallMessage("LastBall;1;350.0;-1")).get(5, TimeUnit.SECONDS);
		// the shot is at 146 degrees, the last step before 230
		assertEquals(300, game.refAngle, 0.01f);
	}

	/** A new ball opens a slot, and the balls after it spread out to even spacing on frames under 10 ms too. */
	@Test
	public void onShortFramesTheBallsSpreadForANewBall() throws Exception {
		frames = new AppHost.Frames(SearchTest.searchForBot(openApp(true), 3));
		RotatingGame game = (RotatingGame) gameOf(frames.game);
		// createNewBallAngles is private, so it is called by reflection to open a slot without a
		// shot.
		Method newBall = RotatingGame.class.getDeclaredMethod("createNewBallAngles");
		newBall.setAccessible(true);
		newBall.invoke(game);
		// A hundred updates with the same short frame time. The spreading must be complete after
		// them.
		for (int frame = 0; frame < 100; frame++)
			game.update(8000000L);
		// Balls 0 and 1 are not checked. From 2 on, ball i must sit at i times 360 over the count,
		// so ball 3 of 6 sits at 180 degrees.
		for (int i = 2; i < game.rotatingNumber; i++)
			assertEquals(i * 360f / game.rotatingNumber, game.rotatingAngles[i], 0.01f);
	}

	/** The app and Bob, who searched first, in an online match of mode 0: Bob is Player1 and shoots first. */
	private AppHost.Peer onlineMatch() throws Exception {
		// Bob connects and takes his name first, then searches in mode 0 and is told no one is
		// waiting. The app's search then pairs with him, and he becomes Player1.
		AppHost.Peer bob = new AppHost.Peer("peer", "Bob");
		bob.send("Searching;0;0");
		bob.next("NoWaiting");
		MainActivity main = openApp(true);
		tap(main.findViewById(R.id.imSearchPlayer));
		bob.next("Player1;");
		// Bob's Player1 message has already shown that the server paired them. The match intent
		// comes from SearchTest.waitForStart.
		frames = new AppHost.Frames(SearchTest.waitForStart());
		frames.run(32);
		// Bob shoots first, so the app's turn marker is hidden.
		assertFalse(frames.myTurn());
		return bob;
	}

	private boolean timeOutShown() {
		return text(frames.game, R.id.txInfoInTheMiddle).equals("Time Out");
	}

	/** Both players let every turn time out, Bob first, so the app wins 3:2. */
	private GameResult timeOutsToResult(AppHost.Peer bob) throws Exception {
		Intent result;
		// Loops until the app starts an activity, the result page. Each pass draws one frame and
		// then moves the match on by one step.
		while ((result = AppHost.nextStarted()) == null) {
			frames.run(16);
			if (timeOutShown())
				skip(2000);
			else if (frames.myTurn()) {
				// On the app's turn, 7.5 s of looper time let its turn run out. Bob must hear
				// TimeOut and acknowledge it.
				skip(7500);
				bob.next("TimeOut");
				bob.send("IGotLast");
			} else {
				// On Bob's turn he times out himself and waits for the app's acknowledgement.
				bob.send("TimeOut");
				bob.next("IGotLast");
			}
		}
		assertEquals(3, result.getIntExtra("myscore", -1));
		assertEquals(2, result.getIntExtra("oppscore", -1));
		return start(GameResult.class, result);
	}

	@Test
	public void onlineShotsTravelAsLastBallAndLeavingGivesYouWin() throws Exception {
		AppHost.Peer bob = onlineMatch();
		// Bob sends a four-field LastBall. The app must answer with IGotLast before its own turn
		// comes.
		bob.send("LastBall;1;45.0;FALSE");
		bob.next("IGotLast");
		frames.runUntil(frames::myTurn);

		frames.touch();
		frames.runUntil(() -> !frames.myTurn());
		// The app's shot reaches Bob as LastBall;2;. Without Bob's IGotLast, the app sends the
		// same line again 5 s later.
		String shot = bob.next("LastBall;2;");
		skip(5000);
		assertEquals(shot, bob.next("LastBall;2;"));
		// Bob acknowledges the shot and then times out his own turn, after which the app's score
		// reads 1.
		bob.send("IGotLast");
		bob.send("TimeOut");
		bob.next("IGotLast");
		frames.run(32);
		assertEquals("1", text(frames.game, R.id.txScore));
		skip(5000);
		// Once acknowledged, the shot is not sent again within another 5 s.
		assertFalse(bob.messages.stream().anyMatch(message -> message.startsWith("LastBall")));

		// ExitGame from Bob ends the match with the oppCancel extra. The page then shows
		// opp_cancelled and hides the Yes button.
		bob.send("ExitGame");
		frames.runUntil(AppHost::anyStarted);
		Intent result = AppHost.nextStarted();
		assertTrue(result.getBooleanExtra("oppCancel", false));
		GameResult page = start(GameResult.class, result);
		assertEquals(page.getString(R.string.opp_cancelled), text(page, R.id.textPlayAgain));
		assertFalse(shows(page, R.id.imPlayAgainYes));
	}

	@Test
	public void aShotThatCannotBeReadIsNotAcknowledged() throws Exception {
		AppHost.Peer bob = onlineMatch();
		// Two lines that cannot be read come first: one is missing its fourth field, one has a
		// non-numeric angle. A valid line follows.
		bob.send("LastBall;1;45.0");
		bob.send("LastBall;1;left;FALSE");
		bob.send("LastBall;1;90.0;FALSE");
		bob.next("IGotLast");
		Thread.sleep(300);
		// After the first IGotLast and 300 ms more, the queue must be empty, so only one line was
		// acknowledged.
		assertTrue(bob.messages.toString(), bob.messages.isEmpty());
		frames.runUntil(frames::myTurn);
	}

	@Test
	public void onlineResultReplaysWhenBothWantItAndClosesAfterTenSeconds() throws Exception {
		AppHost.Peer bob = onlineMatch();
		GameResult page = timeOutsToResult(bob);
		// After an ordinary end the page offers a rematch, so Yes is shown.
		assertTrue(shows(page, R.id.imPlayAgainYes));
		// Bob asks first. The page must show opp_want_to_play before the app's Yes, after which
		// Bob gets PlayerAgain1 and the page closes.
		bob.send("WantToPlay");
		waitFor(() -> text(page, R.id.textPlayAgain).equals(page.getString(R.string.opp_want_to_play)));
		page.findViewById(R.id.imPlayAgainYes).performClick();
		bob.next("PlayerAgain1;");
		waitFor(page::isFinishing);
		frames.run(32);
		// The rematch starts from a score of 0.
		assertEquals("0", text(frames.game, R.id.txScore));

		GameResult second = timeOutsToResult(bob);
		// The second result page closes itself at 10 s: still open at 9.9 s, closing at 10 s. Bob
		// is then told the app does not want to play, and the Game closes too.
		skip(9900);
		assertFalse(second.isFinishing());
		skip(100);
		assertTrue(second.isFinishing());
		bob.next("OppDoesntWantToPlay");
		assertTrue(frames.game.isFinishing());
	}

	@Test
	public void soundIconsVolumeKeysAndTheCancelIcon() throws Exception {
		AppHost.Peer bob = onlineMatch();
		Game game = frames.game;
		// Each tap swaps the sound icons, and the stored sound setting follows.
		assertTrue(shows(game, R.id.imSoundOn));
		assertFalse(shows(game, R.id.imSoundOff));
		game.findViewById(R.id.imSoundOn).performClick();
		assertTrue(shows(game, R.id.imSoundOff));
		assertFalse(PrefManager.getSound(game));
		game.findViewById(R.id.imSoundOff).performClick();
		assertTrue(PrefManager.getSound(game));
		// Volume down switches to the off icon, and volume up switches back to on.
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
		assertTrue(shows(game, R.id.imSoundOff));
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
		assertTrue(shows(game, R.id.imSoundOn));

		// The cancel icon closes the Game and gives Bob the win. No activity is started in its
		// place.
		game.findViewById(R.id.imCancelGame).performClick();
		assertTrue(game.isFinishing());
		bob.next("YouWin");
		// the big ad is asked for; the ad stand-in has none to show
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent -> "ShowBigAd".equals(intent.getAction())));
		assertNull(AppHost.nextStarted());
	}

	@Test
	public void withoutAnswersTheNoNetworkIconBlinksAndTheMatchEnds() throws Exception {
		onlineMatch();
		// The socket is held now, so the test can later check that the app replaced it.
		WebSocketClient socket = MainActivity.webSocket;
		AppHost.stopServer();
		// After 11 s with no server, up to five further 200 ms steps are allowed for the
		// no-network icon to appear. The Game must still be open at that point.
		skip(11000);
		for (int tick = 0; tick < 5 && !shows(frames.game, R.id.imNetworkProblem); tick++)
			skip(200);
		assertTrue(shows(frames.game, R.id.imNetworkProblem));
		assertFalse(frames.game.isFinishing());
		// Seven seconds later the app holds a new socket object, and 20 s after that the Game
		// closes.
		skip(7000);
		assertNotSame(socket, MainActivity.webSocket);
		skip(20000);
		assertTrue(frames.game.isFinishing());
	}

	@Test
	public void theTutorialWalksThroughItsTexts() throws Exception {
		// An unnamed user, so the name screen and then the tutorial prompt come up.
		MainActivity main = openApp(false);
		AppHost.chooseName(main);
		// Yes starts a Game in mode 4 that plays a TutorialGame.
		main.findViewById(R.id.textTutorialYes).performClick();
		frames = new AppHost.Frames(AppHost.nextStarted());
		assertEquals(4, frames.game.getIntent().getIntExtra("GameMode", -1));
		assertEquals(TutorialGame.class, gameOf(frames.game).getClass());
		// After 1.5 s the menu's prompt is hidden and the Game's tutorial text shows.
		skip(1500);
		assertFalse(shows(main, R.id.textTutorial));
		assertTrue(shows(frames.game, R.id.txTutorial));

		int[] texts = {R.string.tutorial_text_0, R.string.tutorial_text_1, R.string.tutorial_text_2,
				R.string.tutorial_text_3, R.string.tutorial_text_4, R.string.tutorial_text_5};
		// Each of the six texts is awaited with frames running. Steps 1 and 3 move on after 6 s of
		// looper time, the others on a touch.
		for (int step = 0; step < 6; step++) {
			String expected = main.getString(texts[step]);
			frames.runUntil(() -> text(frames.game, R.id.txTutorial).equals(expected));
			if (step == 1 || step == 3)
				skip(6000);
			else
				frames.touch();
		}
		// After the last text the Game closes and the user no longer counts as new.
		assertTrue(frames.game.isFinishing());
		assertFalse(PrefManager.getNewUser(main));
	}
}
