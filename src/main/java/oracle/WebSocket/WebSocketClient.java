package oracle.WebSocket;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The app's socket to the game server. The protocol is handed to Java-WebSocket; the listener is
 * called on the socket's own thread.
 */
public class WebSocketClient {

	public interface Listener {
		void onConnect();
		void onMessage(String message);
		void onMessage(byte[] data);
		void onDisconnect(int code, String reason);
		void onError(Exception error);
	}

	public boolean isConnected = false;

	private final Listener mListener;
	private final org.java_websocket.client.WebSocketClient mClient;
	private boolean isStarted = false;

	public WebSocketClient(URI uri, Listener listener) {
		mListener = listener;
		mClient = new org.java_websocket.client.WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				isConnected = true;
				mListener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				mListener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mListener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				isConnected = false;
				mListener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception error) {
				mListener.onError(error);
			}
		};
	}

	/**
	 * Opens the connection once; later calls on the same socket do nothing.
	 */
	public synchronized void connect() {
		if (isStarted)
			return;
		isStarted = true;
		mClient.connect();
	}

	public void disconnect() {
		mClient.close();
	}

	/**
	 * Drops the message while the socket is not open.
	 */
	public void send(String message) {
		try {
			mClient.send(message);
		} catch (WebsocketNotConnectedException e) {
		}
	}
}
