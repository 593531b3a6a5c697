package oracle.game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import gameserver.GameServer;

/**
 * The host's part under Robolectric: the game server stand-in on 127.0.0.1, the media info that
 * MediaPlayer.create needs, starting the activities that the app asks for, GL frames, and waiting
 * for the socket while the main looper runs.
 */
class AppHost {
	static GameServer server;

	static void startServer(String version) throws Exception {
		server = GameServer.launch(0, version);
		PrefManager.SetPrefString(RuntimeEnvironment.getApplication(), "Server", "127.0.0.1:" + server.getPort());
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
	}

	static void stopServer() throws InterruptedException {
		server.stop(1000);
	}

	/** The server stand-in around each test. */
	static class Server extends ExternalResource {
		@Override
		protected void before() throws Exception {
			startServer(MainActivity.APPLICATION_VERSION);
		}

		@Override
		protected void after() {
			try {
				stopServer();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Opens the app; a named app has chosen its name and declined the tutorial, as a new user does. */
	static MainActivity openApp(boolean named) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> shows(main, R.id.textUsername));
		if (named) {
			chooseName(main);
			main.findViewById(R.id.textTutorialNo).performClick();
		}
		return main;
	}

	/** Answers the new user's name screen with "Tester", which brings the tutorial prompt. */
	static void chooseName(MainActivity main) throws Exception {
		NameUpdate nameUpdate = startNext(NameUpdate.class);
		((EditText) nameUpdate.findViewById(R.id.edNameUpdateNewName)).setText("Tester");
		tap(nameUpdate.findViewById(R.id.imNameUpdateWelcomeOkay));
		waitFor(() -> shows(main, R.id.textTutorialNo));
	}

	/** Runs the main looper in real time until the condition holds, for at most 10 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Lets the app's handlers run for the given time, at once. */
	static void skip(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static boolean anyStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	/** Starts the activity that the app asked for last, as Android would. */
	static <T extends Activity> T startNext(Class<T> type) {
		return start(type, nextStarted());
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return launch(type, intent).get();
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		assertTrue("no " + type.getSimpleName() + " was started", intent != null && intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** A touch on a view that ImageMisc made clickable. */
	static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Whether a broadcast receiver of the activity's class is still registered. */
	static boolean listens(Class<? extends Activity> type) {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(receiver -> receiver.getBroadcastReceiver().getClass().getEnclosingClass() == type);
	}

	static boolean shows(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the visible text views and the names of the visible images, in layout order. */
	static String screenText(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "\n" : "";
		if (view instanceof ImageView && view.getId() > 0)
			return "[" + view.getResources().getResourceEntryName(view.getId()) + "]\n";
		String texts = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += screenText(((ViewGroup) view).getChildAt(i));
		return texts;
	}

	/** The GL thread's part for a Game: frames at about 60 per second, in real time, and touches. */
	static class Frames {
		final ActivityController<Game> controller;
		final Game game;
		final GLGameView view;
		final GLSurfaceView.Renderer renderer;
		/** Every colour drawn with, as red, green and blue. */
		final Set<List<Float>> colors = new HashSet<>();
		final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glColor4f"))
				colors.add(Arrays.asList((Float) args[0], (Float) args[1], (Float) args[2]));
			return null;
		});
		long lastFrame = System.nanoTime();

		Frames(Intent intent) throws Exception {
			controller = launch(Game.class, intent);
			game = controller.get();
			view = (GLGameView) ((ViewGroup) game.findViewById(R.id.layoutGLGameView)).getChildAt(0);
			Field field = GLGameView.class.getDeclaredField("mRenderer");
			field.setAccessible(true);
			renderer = (GLSurfaceView.Renderer) field.get(view);
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, view.getLayoutParams().width, view.getLayoutParams().height);
		}

		void run(int millis) throws InterruptedException {
			for (int time = 0; time < millis; time += 16) {
				renderer.onDrawFrame(gl);
				skip(16);
				long rest = 16 - (System.nanoTime() - lastFrame) / 1000000;
				if (rest > 0)
					Thread.sleep(rest);
				lastFrame = System.nanoTime();
			}
		}

		void runUntil(BooleanSupplier condition) throws InterruptedException {
			long end = System.currentTimeMillis() + 60000;
			while (!condition.getAsBoolean()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				run(16);
			}
		}

		void touch() {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}

		boolean myTurn() {
			return shows(game, R.id.imMyTurn);
		}

		/** Shoots once on the first turn, then lets every turn of this player time out, until the match ends. */
		Intent playToResult() throws InterruptedException {
			boolean shot = false;
			Intent result;
			long end = System.currentTimeMillis() + 120000;
			while ((result = nextStarted()) == null) {
				assertTrue("the match did not end", System.currentTimeMillis() < end);
				if (myTurn() && !shot) {
					touch();
					shot = true;
				} else if (myTurn() && shot && !text(game, R.id.txInfoInTheMiddle).equals("Time Out"))
					skip(7500);
				run(16);
			}
			return result;
		}

		void close() {
			controller.pause().stop().destroy();
		}
	}

	/** A second player: a plain socket client of the server stand-in. */
	static class Peer extends WebSocketClient {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		Peer(String id, String name) throws Exception {
			super(URI.create("ws://127.0.0.1:" + server.getPort() + "/ws.ashx?id=" + id + "&playing=0"));
			connectBlocking();
			next("Welcome");
			send("ChangeName;" + name);
			next("NameChanged");
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String message) {
			messages.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}

		/** Waits, while the app runs, for the next message that starts with the prefix; earlier others are dropped. */
		String next(String prefix) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				String message = messages.poll(5, TimeUnit.MILLISECONDS);
				if (message != null && message.startsWith(prefix))
					return message;
			}
			fail("no " + prefix + " came");
			return null;
		}
	}
}
