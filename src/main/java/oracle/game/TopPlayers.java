/*
 * Full-screen leaderboard activity. It draws the static labels and rank numbers 1 to 10, registers
 * a receiver for "WebSocketMessage" broadcasts, and then sends a "TopPlayers" request on the
 * shared socket. The first reply tagged "TopPlayers" is split on semicolons and laid out on the UI
 * thread, and messageReceived then makes the receiver ignore all later messages. The receiver is
 * unregistered in onDestroy. Closing through the cancel image or Back broadcasts
 * "MainMenuEnabled".
 */
package oracle.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class TopPlayers extends Activity {

	private Context mContext;
	private Activity mActivity;
	/**
	 * Set once the leaderboard reply has been handled, so a later reply cannot add a second set of
	 * views on top.
	 */
	private boolean messageReceived = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display awake while the page waits for the server reply.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_top_players);
		mContext = this;
		mActivity = this;
		initializePage();
		// Registers before sending the request so that a quick reply is not broadcast before
		// anyone is listening.
		registerMessages();
		MainActivity.webSocket.send("TopPlayers");
	}

	private void initializePage() {
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/zapfino.ttf");
		Positioner.Image(this, this, R.id.imTopPlayersBlack, R.drawable.black, 900, 900, 50, 50).setImageAlpha(210);
		Positioner.Text(this, this, R.id.textTopPlayersUser, MainActivity.myName, 900, 80, 50, 50, 50, 33, Color.rgb(255, 255, 255)).setTypeface(myTypeface, Typeface.BOLD);
		Positioner.Text(this, this, R.id.textTopPlayersTop5, getString(R.string.top_5_stars), 300, 60, 100, 140, 30, 19, Color.rgb(255, 255, 255));
		Positioner.Text(this, this, R.id.textTopPlayersWin, getString(R.string.wins), 300, 60, 100, 200, 30, 19, Color.rgb(255, 255, 255));
		Positioner.Text(this, this, R.id.textTopPlayersLost, getString(R.string.lose), 300, 60, 100, 260, 30, 19, Color.rgb(255, 255, 255));
		Positioner.Text(this, this, R.id.textTopPlayersScore, getString(R.string.score), 300, 60, 100, 320, 30, 19, Color.rgb(255, 255, 255));
		ImageView im = Positioner.Image(this, this, R.id.imTopPlayersCancel, R.drawable.cancel, 100, 50, 800, 50);
		im.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("MainMenuEnabled"));
				finish();
			}
		});
		// Rank labels step down by 50 px from y 430, so rank 10 sits at y 880 and lines up with
		// the rows filled in later.
		for (int count = 0; count < 10; count++) {
			Positioner.AddText(this, this, R.id.layoutTopPlayers, String.valueOf(count + 1), 50, 50, 100, (count * 50) + 430, 20, 19, Color.parseColor("#ffffff"));
		}
		// A thin bar at y 390 separates the summary rows from the ranked list below it.
		Positioner.AddImage(this, this, R.id.layoutTopPlayers, R.drawable.whitebar, 840, 5, 80, 390, ImageView.ScaleType.FIT_XY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendBroadcast(new Intent("MainMenuEnabled"));
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in registerMessages, which onCreate always calls.
		unregisterReceiver(broadcast_receiver);
		super.onDestroy();
	}

	private void handleWebSocketMessage(String message) {
		// Expected layout: index 0 is the tag, 1 to 5 are five star values, 6 to 8 are wins,
		// losses and score, and 9 to 28 are ten name/value pairs, so 29 fields in all. Being final
		// lets the UI-thread runnable read it.
		final String data[] = message.split(";");
		if (data.length > 0) {
			if (data[0].equals("TopPlayers")) {
				messageReceived = true;
				// Views may only be added on the UI thread, so the layout work is posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						// pos walks through the fields in order. Each draw takes the next one, so
						// the order of these calls must match the message layout.
						int pos = 1;
						for (int count = 0; count < 5; count++) {
							// Star i goes at x = 400 + 100·i, so the five stars cover x 400 to
							// 800. The value text is drawn on the same box, in black so it shows
							// over the star.
							Positioner.AddImage(mContext, mActivity, R.id.layoutTopPlayers, R.drawable.star, 100, 60, (count * 100) + 400, 140, ImageView.ScaleType.FIT_CENTER);
							Positioner.AddText(mContext, mActivity, R.id.layoutTopPlayers, data[pos++], 100, 60, (count * 100) + 400, 140, 20, 33, Color.parseColor("#000000"));
						}
						Positioner.AddText(mContext, mActivity, R.id.layoutTopPlayers, data[pos++], 100, 60, 800, 200, 30, 21, Color.parseColor("#ffffff"));
						Positioner.AddText(mContext, mActivity, R.id.layoutTopPlayers, data[pos++], 100, 60, 800, 260, 30, 21, Color.parseColor("#ffffff"));
						Positioner.AddText(mContext, mActivity, R.id.layoutTopPlayers, data[pos++], 100, 60, 800, 320, 30, 21, Color.parseColor("#ffffff"));
						// Each row puts the name at x 150 and its value at x 750, at the same y as
						// the rank number drawn in initializePage.
						for (int count = 0; count < 10; count++) {
							Positioner.AddText(mContext, mActivity, R.id.layoutTopPlayers, data[pos++], 600, 50, 150, (count * 50) + 430, 25, 19, Color.parseColor("#ffffff"));
							Positioner.AddText(mContext, mActivity, R.id.layoutTopPlayers, data[pos++], 150, 50, 750, (count * 50) + 430, 25, 21, Color.parseColor("#ffffff"));
						}
					}
				});
			}
		}
	}

	private BroadcastReceiver broadcast_receiver;

	private void registerMessages() {
		broadcast_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The filter already lets only this action through. The check also guards the
				// string compare should another action ever be added to the filter.
				if (intent.getAction().equals("WebSocketMessage")) {
					String message = intent.getStringExtra("message");
					if (!messageReceived) {
						handleWebSocketMessage(message);
					}
				}
			}
		};
		registerReceiver(broadcast_receiver, new IntentFilter("WebSocketMessage"));
	}

}
