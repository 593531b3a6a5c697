/*
 * Drives MainActivity under Robolectric against the server of the AppHost.Server rule through four
 * ways into a match: a lone random search that ends in a bot game, a cancelled search, two
 * searchers in one mode, and a friend found by name. The helpers tap the search icon, wait for the
 * searching text, then advance time with skip until an activity has started, and return that
 * Intent. A second player is played by AppHost.Peer, which sends raw protocol lines and reads the
 * replies. The first match line it receives is parsed by matchData and must equal the MatchData
 * extra the app hands to the game.
 */
package oracle.game;

import static oracle.game.AppHost.openApp;
import static oracle.game.AppHost.shows;
import static oracle.game.AppHost.skip;
import static oracle.game.AppHost.tap;
import static oracle.game.AppHost.text;
import static oracle.game.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Finding an opponent at random, a bot, or a friend. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * As a JUnit rule, the server is set up around each test of this class.
	 */
	@Rule
	public final AppHost.Server server = new AppHost.Server();

	/**
	 * Blocks until AppHost reports a started activity, then takes that activity's Intent.
	 */
	static Intent waitForStart() throws InterruptedException {
		waitFor(AppHost::anyStarted);
		return AppHost.nextStarted();
	}

	/** Starts a random search and waits until the server has answered that nobody waits. */
	static void search(MainActivity main) throws InterruptedException {
		tap(main.findViewById(R.id.imSearchPlayer));
		waitFor(() -> text(main, R.id.textSearching).equals(main.getString(R.string.searching_opponent)));
	}

	/** Starts a random search that nobody answers, so that the app asks for a bot. */
	static Intent searchForBot(MainActivity main, int mode) throws InterruptedException {
		PrefManager.setGameMode(main, mode);
		search(main);
		return waitForBot();
	}

	/**
	 * Lets the app's wait for a bot pass a second at a time, since the socket thread schedules it
	 * just after the search text shows, and returns the match that the app then starts.
	 */
	static Intent waitForBot() throws InterruptedException {
		// Twenty rounds bound the loop. The short real sleep leaves the other threads time to run
		// between skips. If nothing has started by then, waitForStart still waits.
		for (int second = 0; second < 20 && !AppHost.anyStarted(); second++) {
			skip(1000);
			Thread.sleep(20);
		}
		return waitForStart();
	}

	static int[] matchData(String message) {
		// Keeps what follows the MATCHDATA marker and parses each field as an int. For example,
		// "P;3;MATCHDATA;5;12;-7" gives [5, 12, -7]. A message without the marker throws an
		// ArrayIndexOutOfBoundsException, and a field that is not a number throws a
		// NumberFormatException.
		String[] fields = message.split(";MATCHDATA;")[1].split(";");
		return Arrays.stream(fields).mapToInt(Integer::parseInt).toArray();
	}

	@Test
	public void aLoneSearcherGetsABotMatchInTheStoredMode() throws Exception {
		MainActivity main = openApp(true);
		PrefManager.setGameMode(main, 2);
		search(main);
		assertTrue(shows(main, R.id.layoutSearchingOpp));
		Intent game = waitForBot();
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("Bot", false));
		assertEquals(1, game.getIntExtra("BotID", -1));
		assertEquals(2, game.getIntExtra("GameMode", -1));
		assertEquals("Max", MainActivity.opponentName);
		// The search layout is checked only after this zero skip, so that work already due has
		// run.
		skip(0);
		assertFalse(shows(main, R.id.layoutSearchingOpp));
	}

	@Test
	public void theCancelIconStopsTheSearch() throws Exception {
		MainActivity main = openApp(true);
		search(main);
		tap(main.findViewById(R.id.imSearchingCancel));
		assertEquals(main.getString(R.string.canceling_search), text(main, R.id.textSearching));
		waitFor(() -> !shows(main, R.id.layoutSearchingOpp));
		// Twelve more seconds pass with nothing started, which shows that a cancelled search does
		// not later fall back to a bot.
		skip(12000);
		assertNull(AppHost.nextStarted());
	}

	@Test
	public void twoSearchersInOneModeAreMatched() throws Exception {
		AppHost.Peer bob = new AppHost.Peer("peer", "Bob");
		// Bob searches first in mode 3 and is told nobody waits, so he is already waiting when the
		// app searches in the same mode.
		bob.send("Searching;3;0");
		bob.next("NoWaiting");
		MainActivity main = openApp(true);
		PrefManager.setGameMode(main, 3);
		tap(main.findViewById(R.id.imSearchPlayer));
		// Bob receives the Player1 line, so the app is expected to be player 2 and to get the same
		// match data.
		String first = bob.next("Player1;");
		assertTrue(first, first.contains(";Tester;"));
		Intent game = waitForStart();
		assertEquals(2, MainActivity.iamPlayer);
		assertEquals("Bob", MainActivity.opponentName);
		assertEquals(3, game.getIntExtra("GameMode", -1));
		assertArrayEquals(matchData(first), game.getIntArrayExtra("MatchData"));
		// A mode 3 match is expected to carry 31 values.
		assertEquals(31, game.getIntArrayExtra("MatchData").length);
	}

	@Test
	public void aFriendIsFoundByName() throws Exception {
		AppHost.Peer bob = new AppHost.Peer("peer", "Bob");
		MainActivity main = openApp(true);
		// The friend dialog is opened and cancelled once to check that it hides before the name
		// tests.
		tap(main.findViewById(R.id.imMultiPlayer));
		assertTrue(shows(main, R.id.layoutPlayFriend));
		tap(main.findViewById(R.id.imPlayFriendCancel));
		assertFalse(shows(main, R.id.layoutPlayFriend));

		tap(main.findViewById(R.id.imMultiPlayer));
		EditText name = main.findViewById(R.id.edPlayFriendName);
		// Asking for one's own name is expected to bring the its_me message.
		name.setText("Tester");
		tap(main.findViewById(R.id.imPlayFriendOkay));
		// the answer is handled once the progress bar hides
		waitFor(() -> MenuTest.dialogMessageIs(main.getString(R.string.its_me)) && !shows(main, R.id.prgPlayFriend));
		name.setText("Nobody");
		tap(main.findViewById(R.id.imPlayFriendOkay));
		waitFor(() -> MenuTest.dialogMessageIs(main.getString(R.string.friend_not_online)) && !shows(main, R.id.prgPlayFriend));

		// Bob asks for Tester in mode 0, yet the game is expected in mode 1, the mode set before
		// the app's request, since that request completes the pair.
		bob.send("playwith;Tester;0");
		Thread.sleep(300); // Bob's request reaches the server first
		PrefManager.setGameMode(main, 1);
		name.setText("Bob");
		tap(main.findViewById(R.id.imPlayFriendOkay));
		String first = bob.next("Player1;");
		Intent game = waitForStart();
		assertEquals("Bob", MainActivity.opponentName);
		assertEquals(1, game.getIntExtra("GameMode", -1));
		// A mode 1 match is expected to carry 80 values.
		assertEquals(80, game.getIntArrayExtra("MatchData").length);
		assertArrayEquals(matchData(first), game.getIntArrayExtra("MatchData"));
		skip(0);
		assertFalse(shows(main, R.id.layoutPlayFriend));
	}
}
