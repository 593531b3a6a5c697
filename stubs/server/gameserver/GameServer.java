package gameserver;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the game's WebSocket server, which is not rebuilt. It speaks the app's protocol on
 * 127.0.0.1, keeps its players in memory and computes every answer from them: names, stars, wins
 * and losses, waiting searchers, friend requests and matches.
 */
public class GameServer extends WebSocketServer {

	private static final String[] BOT_NAMES = {"Luna", "Max", "Zoe", "Leo", "Mia"};

	private final String version;
	private final Map<String, Player> players = new HashMap<>();
	private final List<Player> waiting = new ArrayList<>();
	private final Random random = new Random();
	private final CountDownLatch started = new CountDownLatch(1);
	private int botCounter = 0;

	private static class Player {
		String name;
		int stars, wins, losses;
		List<Integer> gains = new ArrayList<>();
		Set<String> saveIDs = new HashSet<>();
		WebSocket socket;
		Match match;
		int searchMode;
		Player friend;
	}

	private static class Match {
		Player first, second;
		int mode;
		boolean finished, firstWants, secondWants;

		Player other(Player p) {
			return p == first ? second : first;
		}
	}

	public GameServer(int port, String version) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.version = version;
		setReuseAddr(true);
	}

	/** Starts the server and returns once it listens. */
	public static GameServer launch(int port, String version) throws InterruptedException {
		GameServer server = new GameServer(port, version);
		server.start();
		server.started.await();
		return server;
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	/** Closes the player's earlier socket outside the lock, which its closing thread also takes. */
	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		WebSocket earlier = welcome(conn, handshake);
		if (earlier != null)
			earlier.close();
	}

	private synchronized WebSocket welcome(WebSocket conn, ClientHandshake handshake) {
		String id = "";
		for (String pair : URI.create(handshake.getResourceDescriptor()).getQuery().split("&"))
			if (pair.startsWith("id="))
				id = pair.substring(3);
		Player p = players.get(id);
		boolean isNew = p == null;
		if (isNew) {
			p = new Player();
			p.name = "Guest" + (players.size() + 1);
			players.put(id, p);
		}
		WebSocket earlier = p.socket;
		p.socket = conn;
		conn.setAttachment(p);
		conn.send("Welcome;" + p.name + ";" + p.stars + ";" + (isNew ? "yes" : "no") + ";" + version);
		return earlier;
	}

	@Override
	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Player p = conn.getAttachment();
		if (p != null && p.socket == conn) {
			p.socket = null;
			p.friend = null;
			waiting.remove(p);
		}
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String message) {
		Player p = conn.getAttachment();
		String[] f = message.split(";");
		Match m = p.match;
		Player opp = m == null ? null : m.other(p);
		switch (f[0]) {
		case "ChangeName":
			conn.send(changeName(p, message.substring(message.indexOf(';') + 1)));
			break;
		case "Searching":
			p.match = null;
			int mode = Integer.parseInt(f[1]);
			for (Player q : waiting)
				if (q != p && q.searchMode == mode) {
					startMatch(q, p, mode);
					return;
				}
			p.searchMode = mode;
			if (!waiting.contains(p))
				waiting.add(p);
			conn.send("NoWaiting");
			break;
		case "StopSearching":
			waiting.remove(p);
			conn.send("Stopped");
			break;
		case "Boting":
			waiting.remove(p);
			p.match = null;
			botCounter++;
			conn.send("Ok.Bot;" + BOT_NAMES[botCounter % BOT_NAMES.length] + ";" + botCounter);
			break;
		case "RefreshWhileBoting":
			conn.send("RefreshBot");
			break;
		case "playwith":
			Player friend = null;
			for (Player q : players.values())
				if (q.socket != null && q.name.equalsIgnoreCase(f[1]))
					friend = q;
			if (f[1].equalsIgnoreCase(p.name))
				conn.send("Itsme");
			else if (friend == null)
				conn.send("NotOnline");
			else if (friend.match != null && !friend.match.finished)
				conn.send("Playing");
			else if (friend.friend == p)
				startMatch(friend, p, Integer.parseInt(f[2]));
			else
				p.friend = friend;
			break;
		case "LastBall":
		case "IGotLast":
		case "TimeOut":
			send(opp, message);
			break;
		case "MyState?":
			conn.send(opp != null && opp.match == m ? "state_PLAYING" : "state_LEFT");
			break;
		case "ExitGame":
			if (opp != null && opp.match == m) {
				send(opp, "YouWin");
				opp.match = null;
			}
			p.match = null;
			break;
		case "GameFinished":
			if (m != null)
				m.finished = true;
			break;
		case "WantToPlay":
			if (opp == null || opp.match != m) {
				conn.send("OppAlreadyDoesntWantToPlay");
				break;
			}
			send(opp, "OppWantToPlay");
			if (p == m.first)
				m.firstWants = true;
			else
				m.secondWants = true;
			if (m.firstWants && m.secondWants)
				sendMatch(m, "PlayerAgain");
			break;
		case "DoesntWantToPlay":
			if (opp != null && opp.match == m)
				send(opp, "OppDoesntWantToPlay");
			p.match = null;
			break;
		case "TopPlayers":
			conn.send(topPlayers(p));
			break;
		case "IncreaseStar":
			if (p.saveIDs.add(f[3])) {
				int gain = Integer.parseInt(f[1]);
				p.stars += gain;
				p.gains.add(gain);
				if (f[2].equals("TRUE"))
					p.wins++;
				else
					p.losses++;
			}
			conn.send("MyStar;" + p.stars + ";" + f[3]);
			break;
		default:
			// GameFinished and ReplayBot need no answer
		}
	}

	private String changeName(Player p, String name) {
		if (name.trim().length() < 3)
			return "NameShort";
		if (name.length() > 15)
			return "NameLong";
		if (name.contains(";"))
			return "NameChangeProblem";
		for (Player q : players.values())
			if (q != p && q.name.equalsIgnoreCase(name))
				return "NameAlreadyUsed";
		p.name = name;
		return "NameChanged";
	}

	private void startMatch(Player first, Player second, int mode) {
		waiting.remove(first);
		waiting.remove(second);
		first.friend = null;
		second.friend = null;
		Match m = new Match();
		m.first = first;
		m.second = second;
		m.mode = mode;
		first.match = m;
		second.match = m;
		sendMatch(m, "Player");
	}

	private void sendMatch(Match m, String prefix) {
		m.finished = false;
		m.firstWants = false;
		m.secondWants = false;
		String data = ";" + m.mode + ";MATCHDATA" + matchData(m.mode);
		long now = System.currentTimeMillis();
		send(m.first, prefix + "1;" + now + ";" + m.second.name + ";" + m.second.stars + data);
		send(m.second, prefix + "2;" + now + ";" + m.first.name + ";" + m.first.stars + data);
	}

	/** Match data in the layout and ranges that the app's create methods use for the mode. */
	private String matchData(int mode) {
		StringBuilder data = new StringBuilder();
		if (mode == 3) {
			add(data, random.nextInt(10));
			for (int i = 0; i < 5; i++)
				add(data, random.nextInt(1500));
			for (int i = 0; i < 20; i++)
				add(data, 12 + random.nextInt(16));
			int previous = -100;
			for (int i = 0; i < 5; i++) {
				int size;
				do
					size = Math.min(200 + random.nextInt(200), 350);
				while (Math.abs(size - previous) < 50);
				add(data, size);
				previous = size;
			}
			return data.toString();
		}
		int time = 0;
		for (int i = 0; i < 10; i++) {
			time += 8 + random.nextInt(6);
			add(data, time);
			add(data, random.nextInt(1000));
		}
		time = 0;
		for (int i = 0; i < 10; i++) {
			time += 120 + random.nextInt(80);
			add(data, time);
			time += 20 + random.nextInt(13);
			add(data, time);
		}
		for (int i = 0; i < 10; i++)
			add(data, random.nextBoolean() ? 12 + random.nextInt(4) : 24 + random.nextInt(4));
		time = 0;
		for (int i = 0; i < 10; i++) {
			time += 150 + random.nextInt(60);
			add(data, i % 2 == 0 ? time : -time);
		}
		if (mode == 1) {
			int previous = 0;
			for (int i = 0; i < 20; i++) {
				int length;
				do
					length = 200 + random.nextInt(150);
				while (Math.abs(length - previous) < 30);
				add(data, length);
				previous = length;
			}
		}
		return data.toString();
	}

	private static void add(StringBuilder data, int value) {
		data.append(';').append(value);
	}

	/** The player's five best star gains, wins, losses and stars, then the ten players with most stars. */
	private String topPlayers(Player p) {
		StringBuilder reply = new StringBuilder("TopPlayers");
		List<Integer> gains = new ArrayList<>(p.gains);
		gains.sort(Collections.reverseOrder());
		for (int i = 0; i < 5; i++)
			add(reply, i < gains.size() ? gains.get(i) : 0);
		add(reply, p.wins);
		add(reply, p.losses);
		add(reply, p.stars);
		List<Player> top = new ArrayList<>(players.values());
		top.sort((a, b) -> b.stars - a.stars);
		for (int i = 0; i < 10; i++) {
			reply.append(';').append(i < top.size() ? top.get(i).name : "-");
			add(reply, i < top.size() ? top.get(i).stars : 0);
		}
		return reply.toString();
	}

	private static void send(Player p, String message) {
		if (p != null && p.socket != null)
			p.socket.send(message);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		started.countDown();
	}
}
