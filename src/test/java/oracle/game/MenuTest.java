/*
 * Checks the main menu against the test server: connecting and the header it fills, a version
 * mismatch, the name screen, star sending and levels, and the top players, game mode and settings
 * screens. Most tests begin with AppHost.openApp, tap menu icons, and start the activity the menu
 * asked for with startNext, which fails if a different one was asked for. Time moves in two ways.
 * waitFor runs the main looper in real time until the server's answer shows, while skip advances
 * the looper's clock at once for the app's timers. Dialogs are read from the latest AlertDialog
 * that Robolectric recorded.
 */
package oracle.game;

import static oracle.game.AppHost.openApp;
import static oracle.game.AppHost.shows;
import static oracle.game.AppHost.skip;
import static oracle.game.AppHost.startNext;
import static oracle.game.AppHost.tap;
import static oracle.game.AppHost.text;
import static oracle.game.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import oracle.WebSocket.WebSocketClient;

/** The main menu and the screens it opens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Each test runs with its own test server on the app's version. A test may stop it and start
	 * another, as the first two tests do.
	 */
	@Rule
	public final AppHost.Server server = new AppHost.Server();

	/**
	 * Returns the message of the most recent dialog, so callers must know one exists.
	 */
	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Can be polled before any dialog has appeared, since it checks for none first.
	 */
	static boolean dialogMessageIs(String message) {
		return ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().equals(message);
	}

	@Test
	public void welcomeFillsTheHeaderAfterConnecting() throws Exception {
		// without an answer the header shows only "Connecting to server", and the menu waits
		AppHost.stopServer();
		// Built after the server stops, so the app gets no answer.
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		skip(1000);
		assertTrue(shows(offline, R.id.textConnecting));
		assertEquals("Connecting to server", text(offline, R.id.textConnecting));
		assertFalse(shows(offline, R.id.textUsername));
		// While unconnected, tapping settings starts nothing.
		tap(offline.findViewById(R.id.imSettings));
		assertNull(AppHost.nextStarted());

		// A second server on the same version. A new menu then connects and fills the guest
		// header.
		AppHost.startServer(MainActivity.APPLICATION_VERSION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> shows(main, R.id.textUsername));
		assertFalse(shows(main, R.id.textConnecting));
		// A new id shows as Guest1, at level 1 with 0 stars.
		assertEquals("Guest1", text(main, R.id.textUsername));
		assertEquals("1", text(main, R.id.textLevel));
		assertEquals("0", text(main, R.id.textStar));
		assertTrue(shows(main, R.id.imLevel));

		// a new id is asked for its name first, and the menu waits for that
		startNext(NameUpdate.class);
		tap(main.findViewById(R.id.imSettings));
		assertNull(AppHost.nextStarted());
	}

	@Test
	public void anotherServerVersionShowsAMessageAndCloses() throws Exception {
		AppHost.stopServer();
		// A server on another version. The app shows new_version and closes only after 2.5 s of
		// looper time, not at once.
		AppHost.startServer("2.0.0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> dialogMessageIs(main.getString(R.string.new_version)));
		assertFalse(main.isFinishing());
		skip(2500);
		assertTrue(main.isFinishing());
	}

	@Test
	public void choosingANameUpdatesTheHeaderAndOffersTheTutorial() throws Exception {
		// Alice takes her name first, so the app's "alice" below is expected to be refused as
		// already used, although the case differs.
		new AppHost.Peer("peer", "Alice");
		MainActivity main = openApp(false);
		NameUpdate nameUpdate = startNext(NameUpdate.class);
		EditText name = nameUpdate.findViewById(R.id.edNameUpdateNewName);

		// Tapping Okay with the field empty gives name_short.
		tap(nameUpdate.findViewById(R.id.imNameUpdateWelcomeOkay));
		waitFor(() -> dialogMessageIs(main.getString(R.string.name_short)));

		name.setText("alice");
		tap(nameUpdate.findViewById(R.id.imNameUpdateWelcomeOkay));
		waitFor(() -> dialogMessageIs(main.getString(R.string.name_alreadyused)));
		// A refused name keeps the screen open.
		assertFalse(nameUpdate.isFinishing());

		name.setText("Tester");
		tap(nameUpdate.findViewById(R.id.imNameUpdateWelcomeOkay));
		waitFor(nameUpdate::isFinishing);
		waitFor(() -> text(main, R.id.textUsername).equals("Tester"));
		// Once a name is accepted, the menu shows it and offers the tutorial while the user still
		// counts as new.
		assertTrue(shows(main, R.id.textTutorial));
		assertTrue(PrefManager.getNewUser(main));

		// No hides the tutorial prompt for good
		main.findViewById(R.id.textTutorialNo).performClick();
		assertFalse(shows(main, R.id.textTutorial));
		assertFalse(PrefManager.getNewUser(main));
	}

	@Test
	public void starsAreSentUntilTheServerCountsThem() throws Exception {
		MainActivity main = openApp(true);
		// Two results are queued: 60 with TRUE and 45 with FALSE. After checkScores the first is
		// counted and its slot cleared, while the second waits in slot 1.
		ScoreManager.addScore(60, "TRUE");
		ScoreManager.addScore(45, "FALSE");
		ScoreManager.checkScores();
		skip(100);
		waitFor(() -> text(main, R.id.textLevel).equals("2"));
		assertEquals("10", text(main, R.id.textStar));
		// -1 is the default, so it means the key was removed and the slot cleared.
		assertEquals(-1, main.getSharedPreferences("oo.online", 0).getInt("SaveSlotScore0", -1));
		assertEquals(45, main.getSharedPreferences("oo.online", 0).getInt("SaveSlotScore1", -1));

		// the next result waits for the next round of sending
		skip(5000);
		// The next round sends slot 1. The 55 is the earlier 10 plus 45, and the level stays 2.
		waitFor(() -> text(main, R.id.textStar).equals("55"));
		assertEquals("2", text(main, R.id.textLevel));
		assertEquals(-1, main.getSharedPreferences("oo.online", 0).getInt("SaveSlotScore1", -1));
	}

	@Test
	public void eachLevelNeedsFiftyStarsMoreThanTheLast() {
		// Up to 50 stars is level 1, 51 to 150 is level 2, and 151 starts level 3. So level 1
		// spans 50 stars and level 2 spans 100.
		assertEquals(1, MainActivity.getLevelFromStar(0));
		assertEquals(1, MainActivity.getLevelFromStar(50));
		assertEquals(2, MainActivity.getLevelFromStar(51));
		assertEquals(2, MainActivity.getLevelFromStar(150));
		assertEquals(3, MainActivity.getLevelFromStar(151));
	}

	@Test
	public void topPlayersFillTheTable() throws Exception {
		// Alice gains 30 stars through the server, which confirms with MyStar. She must then rank
		// above the new user Tester with 0.
		AppHost.Peer alice = new AppHost.Peer("peer", "Alice");
		alice.send("IncreaseStar;30;TRUE;7");
		alice.next("MyStar;30;7");
		MainActivity main = openApp(true);
		tap(main.findViewById(R.id.imTopPlayers));
		TopPlayers top = startNext(TopPlayers.class);
		RelativeLayout table = top.findViewById(R.id.layoutTopPlayers);
		// screenText joins the visible texts in layout order, one per line, so names and star
		// counts alternate.
		waitFor(() -> AppHost.screenText(table).contains("Alice"));
		String screen = AppHost.screenText(table);
		assertTrue(screen, screen.contains("Alice\n30\nTester\n0\n"));

		// After the list is closed, the menu must take the next tap again, shown by the settings
		// screen starting.
		top.findViewById(R.id.imTopPlayersCancel).performClick();
		assertTrue(top.isFinishing());
		skip(100);
		tap(main.findViewById(R.id.imSettings));
		startNext(Settings.class);
	}

	@Test
	public void aChosenGameModeIsStoredAndFramed() throws Exception {
		MainActivity main = openApp(true);
		tap(main.findViewById(R.id.imGameMode));
		GameMode gameMode = startNext(GameMode.class);
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) gameMode.findViewById(R.id.imGameModeSelection).getLayoutParams();
		// The selection frame starts at the scaled width of 160.
		assertEquals(Misc.GetWidth(main, 160), frame.leftMargin);

		// Choosing the balls mode stores 3 and moves the frame to the scaled width of 520.
		tap(gameMode.findViewById(R.id.imGameModeBalls));
		assertEquals(3, PrefManager.getGameMode(main));
		frame = (RelativeLayout.LayoutParams) gameMode.findViewById(R.id.imGameModeSelection).getLayoutParams();
		assertEquals(Misc.GetWidth(main, 520), frame.leftMargin);

		// Okay closes the screen, and the menu takes taps again.
		tap(gameMode.findViewById(R.id.imGameModeOkay));
		assertTrue(gameMode.isFinishing());
		skip(100);
		tap(main.findViewById(R.id.imSettings));
		startNext(Settings.class);
	}

	@Test
	public void settingsToggleVibrationAndSound() throws Exception {
		MainActivity main = openApp(true);
		tap(main.findViewById(R.id.imSettings));
		Settings settings = startNext(Settings.class);
		// Both settings start On.
		assertEquals("On", text(settings, R.id.textSettingsVibrationValue));
		assertEquals("On", text(settings, R.id.textSettingsSoundValue));

		// Tapping either a setting's label or its value toggles it, and both new states are
		// stored.
		settings.findViewById(R.id.textSettingsVibration).performClick();
		settings.findViewById(R.id.textSettingsSoundValue).performClick();
		assertEquals("Off", text(settings, R.id.textSettingsVibrationValue));
		assertEquals("Off", text(settings, R.id.textSettingsSoundValue));
		assertFalse(PrefManager.getVibration(main));
		assertFalse(PrefManager.getSound(main));

		// The tutorial entry closes settings and brings back the menu's tutorial prompt.
		settings.findViewById(R.id.textSettingsTutorial).performClick();
		assertTrue(settings.isFinishing());
		skip(100);
		assertTrue(shows(main, R.id.textTutorial));
	}

	@Test
	public void backExitsOrAsksAboutTheGameModeScreen() throws Exception {
		MainActivity main = openApp(true);
		// other keys, such as volume, go on to the system
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// With a count of 1, back asks about the game mode screen. The negative button opens that
		// screen and raises the count to 2, and the menu stays open.
		PrefManager.setGameModeOpened(main, 1);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.showGameMode_question), dialogMessage());
		question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		skip(0);
		startNext(GameMode.class);
		assertEquals(2, PrefManager.getGameModeOpened(main));
		assertFalse(main.isFinishing());

		// With the count at 2, back closes the menu and its socket disconnects.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
		waitFor(() -> !MainActivity.webSocket.isConnected);
	}

	/** Android destroys the menu, e.g. to recreate it: its socket, timers and receivers go with it. */
	@Test
	public void aDestroyedMenuLetsGoOfItsSocketTimersAndReceivers() throws Exception {
		// setup runs create, start and resume. Waiting for the header makes sure the menu has
		// connected before it is destroyed.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		waitFor(() -> shows(main, R.id.textUsername));
		WebSocketClient socket = MainActivity.webSocket;
		controller.pause().stop().destroy();
		// The socket held before destroy must close, and the menu's receiver must be gone. After 1
		// s, getNextScheduledTaskTime must report zero, meaning nothing is left scheduled on the
		// main looper.
		waitFor(() -> !socket.isConnected);
		assertFalse(AppHost.listens(MainActivity.class));
		skip(1000);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void theShortcutIsBroadcastOnTheFirstStartOnly() throws Exception {
		// The menu starts twice, the first time for a new user, yet only one shortcut broadcast
		// may be recorded.
		openApp(false);
		Robolectric.buildActivity(MainActivity.class).setup();
		long shortcuts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())).count();
		assertEquals(1, shortcuts);
		// The first recorded broadcast is taken as the shortcut. Its target intent must open
		// MainActivity.
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(MainActivity.class.getName(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
	}
}
