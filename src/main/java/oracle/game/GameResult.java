/*
 * Shows the end-of-match screen, with scores and experience passed in as intent extras, and asks
 * whether to play again. A yes goes to the server as "WantToPlay" over MainActivity.webSocket; the
 * opponent's answer comes back as a "WebSocketMessage" broadcast and is handled in
 * handleWebSocketMessages. Bot matches send nothing: after a random delay, botReplaySelection
 * stands in for the opponent and either replays through a "ReplayMatch" broadcast or declines. The
 * shared flag disableAutoClose decides whether the 10 s timer may close the page, and closePage is
 * the only path that broadcasts "FinishGame".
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
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class GameResult extends Activity {

    private Activity mActivity;
    private boolean iWin = false;
    private int myScore = 0, opponentScore = 0, gainedExperience = 0;
    /**
     * Read by the auto-close timer and by botReplaySelection; in bot mode only a yes click can set
     * it before the bot answers, so there it means the player already said yes.
     */
    private boolean disableAutoClose = false;
    private boolean playingBot = false;
    private boolean oppCancelledGame = false;
    private boolean showCheckButton = true;
    private Handler mHandler;
    /**
     * The bot's decision, set only when botReplaySelection runs; the yes click replays at once
     * only if this is already true, otherwise the replay waits for the bot.
     */
    private boolean replayBot = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Full screen and keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_game_result);

        // Missing extras fall back to zero scores and experience, a human opponent, a visible yes
        // button and no cancellation.
        myScore = getIntent().getIntExtra("myscore", 0);
        opponentScore = getIntent().getIntExtra("oppscore", 0);
        gainedExperience = getIntent().getIntExtra("exp", 0);
        playingBot = getIntent().getBooleanExtra("bot", false);
        showCheckButton = getIntent().getBooleanExtra("showCheck", true);
        oppCancelledGame = getIntent().getBooleanExtra("oppCancel", false);

        // The receiver is registered here because onDestroy unregisters it with no check.
        initializePage();
        registerMessages();

        mActivity = this;
        mHandler = new Handler();
        // Closes the page after 10 s unless a yes click, an opponent's yes or closing the page has
        // set disableAutoClose first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!disableAutoClose)
                    closePage();
            }
        }, 10000);

        if(playingBot){
            // The simulated opponent answers after 3000 to 6000 ms; a Math.random() of 0.5 gives
            // 4500 ms.
            mHandler.postDelayed(botReplaySelection, (int)(Math.random()*3000 + 3000));
        }
    }

    private void initializePage() {
        final Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/zapfino.ttf");

        //Black background
        Positioner.Image(this, this, R.id.imBlackGameResult, R.drawable.black, 800, 600, 100, 200).setImageAlpha(210);

        //Game over
        Positioner.Text(this, this, R.id.textGameResultGameOver, getString(R.string.game_over), 800, 50, 100, 200, 20, 33, Color.rgb(255, 255, 255));

        //My details
        Positioner.Text(this, this, R.id.textGameResultMyName, MainActivity.myName, 500, 100, 150, 250, 40, 19, Color.rgb(255, 255, 255)).setTypeface(myTypeface, Typeface.BOLD);
        Positioner.Text(this, this, R.id.textGameResultMyScore, String.valueOf(myScore), 200, 100, 650, 250, 40, 21, Color.rgb(255, 255, 255));

        //Opponent details
        Positioner.Text(this, this, R.id.textGameResultOpponentName, MainActivity.opponentName, 500, 100, 150, 350, 40, 19, Color.rgb(255, 255, 255)).setTypeface(myTypeface, Typeface.BOLD);
        Positioner.Text(this, this, R.id.textGameResultOpponentScore, String.valueOf(opponentScore), 200, 100, 650, 350, 40, 21, Color.rgb(255, 255, 255));

        //Star
        Positioner.Image(this, this, R.id.imGameResultStar, R.drawable.star, 70, 70, 150, 450);
        Positioner.Text(this, this, R.id.textGameResultStar, String.valueOf(gainedExperience), 200, 70, 650, 450, 40, 21, Color.rgb(255, 255, 255));

        //Do you want to play again?
        TextView tx = Positioner.Text(this, this, R.id.textPlayAgain, getString(R.string.play_again), 800, 100, 100, 600, 25, 33, Color.rgb(255, 255, 255));

        //Show that the opponent cancelled the game
        if (oppCancelledGame) {
            // The cancellation notice replaces the play-again question, and the yes button is
            // hidden further down.
            tx.setText(getString(R.string.opp_cancelled));
        }

        //Yes button
        ImageView im = Positioner.Image(this, this, R.id.imPlayAgainYes, R.drawable.check, 100, 100, 350, 700);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding the button keeps a second click from sending WantToPlay again.
                view.setVisibility(View.INVISIBLE);

                if(!playingBot)
                    MainActivity.webSocket.send("WantToPlay");
                else{
                    // If the bot has not chosen yet, nothing happens here; disableAutoClose below
                    // then lets botReplaySelection start the replay once it picks yes.
                    if(replayBot) {
                        //Replay bot match
                        Intent intent = new Intent("ReplayMatch");
                        // This activity's own receiver also gets ReplayMatch and calls finish as
                        // well.
                        sendBroadcast(intent);

                        finish();
                    }
                }

                disableAutoClose = true;
            }
        });

        //Hide the yes button if the opponent cancelled the game or it shouldn't be shown
        if (oppCancelledGame || !showCheckButton) {
            im.setVisibility(View.INVISIBLE);
        }


        //No button
        im = Positioner.Image(this, this, R.id.imPlayAgainNo, R.drawable.cancel, 100, 100, 550, 700);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining goes through the same closePage path as the timer and the back key.
                closePage();
            }
        });
    }

    private void closePage() {
        // Closes once: the 10 s timer then finds the page closed.
        disableAutoClose = true;
        // Only human matches tell the server; the FinishGame broadcast goes out in both modes.
        if(!playingBot)
            MainActivity.webSocket.send("DoesntWantToPlay");

        //Game over! Send message to close game
        Intent intent = new Intent("FinishGame");
        sendBroadcast(intent);

        if(playingBot) {
            // Drops a pending bot answer so it cannot run against a finished page.
            mHandler.removeCallbacks(botReplaySelection);
        }

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closePage();
        }
        // Back is consumed; other keys, such as volume, go on to the system.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // One call removes both filters added in registerMessages, since the same receiver object
        // was registered for each.
        unregisterReceiver(broadcast_receiver);
        super.onDestroy();
    }

    private BroadcastReceiver broadcast_receiver;

    private void registerMessages() {
        broadcast_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                //If the client receives a message from the websocket
                if (action.equals("WebSocketMessage")) {
                    String message = intent.getStringExtra("message");
                    handleWebSocketMessages(message);
                }

                //If the bot match is replayed
                if (action.equals("ReplayMatch")) {
                    // Closes this page whenever a replay starts, whether the broadcast came from
                    // here or elsewhere.
                    finish();
                }
            }
        };

        //Listen for websocket messages and bot match replays
        this.registerReceiver(broadcast_receiver, new IntentFilter("WebSocketMessage"));
        this.registerReceiver(broadcast_receiver, new IntentFilter("ReplayMatch"));
    }

    /**
     * Called both by the receiver and by botReplaySelection with the same strings, so the bot's
     * answers change the page just as a human opponent's do; view changes are posted with
     * runOnUiThread.
     */
    private void handleWebSocketMessages(String message) {
        //Opponent wants to play
        if (message.equals("OppWantToPlay")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Once the opponent wants to play, the timer no longer closes the page and
                    // only the player's answer ends it.
                    disableAutoClose = true;
                    ((TextView) GameResult.this.findViewById(R.id.textPlayAgain)).setText(R.string.opp_want_to_play);
                }
            });
        }

        //Opponent doesn't want to play
        if (message.equals("OppDoesntWantToPlay") || message.equals("OppAlreadyDoesntWantToPlay")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView) GameResult.this.findViewById(R.id.textPlayAgain)).setText(R.string.opp_want_to_play_doesnt);
                    // With the opponent declining, only the no button is left; the 10 s timer
                    // still closes the page unless disableAutoClose was set earlier.
                    GameResult.this.findViewById(R.id.imPlayAgainYes).setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Runs once per bot match, and its coin flip with even odds decides the bot's answer.
     */
    private Runnable botReplaySelection = new Runnable() {
        @Override
        public void run() {
            replayBot = (Math.random()>0.5);
            if(replayBot) {
                // A player who already pressed yes gets the replay at once; otherwise the page
                // shows that the opponent wants to play and waits for the click.
                if(disableAutoClose){
                    Intent intent = new Intent("ReplayMatch");
                    sendBroadcast(intent);

                    finish();
                }
                else
                    GameResult.this.handleWebSocketMessages("OppWantToPlay");
            }
            else
                GameResult.this.handleWebSocketMessages("OppDoesntWantToPlay");
        }
    };
}
