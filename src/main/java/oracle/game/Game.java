/*
 * Runs one match: the launching intent picks the mode, bot opponent and match data, and onCreate
 * builds the matching StandartGame or subclass, hands it to a full-screen GL view, then lays out
 * the overlay text and buttons over and below the square board. One broadcast receiver feeds
 * server messages into the game and handles finish, replay and lost-connection events. Meanwhile
 * checkNetworkState polls the game's isSendingMessage flag to blink a no-network icon, ask for a
 * new web socket and finally close the match. The game object must exist before initSurface and
 * updateSoundButton run, and onDestroy stops polling and unregisters the receiver.
 */
package oracle.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Game extends Activity {
    /**
     * Created on the thread running onCreate, so the posted network check runs on the UI thread
     * and may touch views directly.
     */
    private Handler mHandler;

    private Activity mActivity;
    private Context mContext;
    private GLGameView mGLGameView;
    private ImageView noNetworkImage, soundOnImage, soundOffImage;
    private AdView adView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mActivity = this;
        mHandler = new Handler();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing extra falls back to 0, the standard fixed-length game.
        int gameModeTag = getIntent().getIntExtra("GameMode", 0);
        // Set before any layout or listener below reads it; the tutorial skips ads, network
        // polling and the server exit message on cancel.
        isTutorial = gameModeTag == 4;

        // Pick the game type for the mode passed in the intent; 4 is the tutorial.
        if (gameModeTag == 0) {
            gameStandard = new StandartGame(this, this);
            gameStandard.differentLengthGame = false;
        } else if (gameModeTag == 1) {
            gameStandard = new StandartGame(this, this);
            gameStandard.differentLengthGame = true;
        } else if (gameModeTag == 2) {
            gameStandard = new PinGame(this, this);
            gameStandard.differentLengthGame = false;
        } else if (gameModeTag == 3) {
            gameStandard = new RotatingGame(this, this);
            gameStandard.differentLengthGame = false;
        } else if (gameModeTag == 4) {
            gameStandard = new TutorialGame(this, this);
            gameStandard.differentLengthGame = false;
        } else {
            // Unknown mode numbers get the same setup as mode 0.
            gameStandard = new StandartGame(this, this);
            gameStandard.differentLengthGame = false;
        }

        // Absent extras mean a non-bot match (false) and a BotID of -1.
        gameStandard.playingBot = getIntent().getBooleanExtra("Bot", false);
        gameStandard.botIndex = getIntent().getIntExtra("BotID", -1);
        // Bot and tutorial games generate their own match data; other games take the array sent
        // with the intent, which ReplayMatch reuses later.
        if (gameStandard.playingBot || isTutorial)
            gameStandard.createMatchData();
        else {
            int[] matchData = getIntent().getIntArrayExtra("MatchData");
            gameStandard.handleMatchData(matchData);
        }

        // Must come before initSurface and every findViewById below, since they look up views from
        // this layout.
        setContentView(R.layout.activity_game);

        registerMessages();
        // Must run before boardHeight below, because it sets mWidth and mHeight. Both stay 0 until
        // then, which would divide by zero.
        initSurface();

        // The square board's height in thousandths of the screen height: the width-to-height ratio
        // times 1000, truncated. For example, 1080x1920 gives 562. The rows under the board are
        // positioned from this value.
        int boardHeight = mWidth * 1000 / mHeight;

        // Vertical centre of the board; the middle info text is 100 tall and starts 50 above it,
        // so 562 gives 281 and a top of 231.
        int boardMiddle = boardHeight / 2;
        // Icon height for the top-row buttons, a tenth of the board, for example 56 for 562.
        int netScale = boardHeight / 10;
        noNetworkImage = Positioner.Image(this, this, R.id.imNetworkProblem,
                R.drawable.nonet, 100, netScale, 0, 0);
        // Stays hidden until checkNetworkState sees a long wait for a reply.
        noNetworkImage.setVisibility(View.INVISIBLE);

        adView = (AdView) this.findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(
                "EMULATOR").build();
        // Tutorial matches never request an ad.
        if (!isTutorial)
            adView.loadAd(adRequest);

        // Bring the other layout in front of the GL view.
        RelativeLayout layoutOther = (RelativeLayout) this
                .findViewById(R.id.layoutOther);
        // Keeps the overlay views above the GL surface that initSurface added to its own layout.
        layoutOther.bringToFront();

        Positioner.Text(this, this,
                R.id.txInfoInTheMiddle, "", 300, 100, 350, boardMiddle - 50, 70,
                33,
                Color.rgb(255, 255, 255));

        // Calculate the remaning space and fill the tutorial text don't let the
        // text go beneath 800.
        int remainingSpace = 0;
        if (isTutorial) {
            // Only the tutorial reserves room for its text above the name and score rows. For
            // example, boardHeight 562 gives 238, which is capped to 200.
            remainingSpace = 800 - boardHeight;
        }
        // Outside the tutorial the value stays 0; in the tutorial it turns negative when
        // boardHeight exceeds 800, which moves the rows below upward.
        if (remainingSpace > 200)
            remainingSpace = 200;

        Flasher turnFlasher = new Flasher();

        // Rows under the board: turn text at +10, names at +50 and scores at +120, each split into
        // a left half at x 0 for the player and a right half at x 500 for the opponent.
        TextView txWhosTurnText = Positioner.Text(this, this, R.id.txWhosTurn,
                "Your Turn", 1000, 30, 0, boardHeight + 10 + remainingSpace, 20,
                33, Color.rgb(0, 0,
                        0));
        // The turn text pulses between 10% and full opacity.
        turnFlasher.flashAlphaLowLevel = 0.1f;
        turnFlasher.flashAlphaTopLevel = 1.0f;
        turnFlasher.startFlashText(txWhosTurnText, 1000);

        Positioner.Text(this, this, R.id.txName, "", 500, 50, 0, boardHeight + 50
                + remainingSpace, 30, 33, Color.rgb(40, 40, 40));
        Positioner.Text(this, this, R.id.txOppName, "", 500, 50, 500, boardHeight
                + 50 + remainingSpace, 30, 33, Color.rgb(40, 40, 40));

        Positioner.Text(this, this, R.id.txScore, "", 500, 50, 0, boardHeight + 120
                + remainingSpace, 40, 33, Color.rgb(40, 40, 40));
        Positioner.Text(this, this, R.id.txOppScore, "", 500, 50, 500, boardHeight
                + 120 + remainingSpace, 40, 33, Color.rgb(40, 40, 40));

        // Both turn markers cover the same 500x50 slots as the name texts and start hidden.
        ImageView im = Positioner.Image(this, this, R.id.imMyTurn,
                R.drawable.selectionblack, 500, 50, 0, boardHeight + 50
                        + remainingSpace);
        im.setVisibility(View.INVISIBLE);

        im = Positioner.Image(this, this, R.id.imOppTurn,
                R.drawable.selectionblack, 500, 50, 500, boardHeight + 50
                        + remainingSpace);
        im.setVisibility(View.INVISIBLE);

        // Cancel sits at the right end of the top row, with the sound toggle at x 750.
        im = Positioner.Image(this, this, R.id.imCancelGame, R.drawable.cancel,
                100, netScale, 900, 0);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!isTutorial) {
                    // Stopping the network check first keeps it from running another retry or
                    // finish while the activity closes.
                    mHandler.removeCallbacks(checkNetworkState);
                    gameStandard.userCancelled();

                    mGLGameView.setEnabled(false);
                    // Tells the server this player left, over the shared socket held by
                    // MainActivity.
                    MainActivity.webSocket.send("ExitGame");

                    sendBroadcast(new Intent("ShowBigAd"));
                } else {
                    // Leaving the tutorial marks the user as no longer new.
                    PrefManager.setNewUser(mContext, false);
                    finish();
                }
                finish();
            }
        });

        // The two sound icons share one spot; updateSoundButton keeps exactly one visible, and
        // tapping the visible one flips the stored preference.
        soundOnImage = Positioner.Image(this, this, R.id.imSoundOn,
                R.drawable.sound_on, 100, netScale, 750, 0);
        soundOnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefManager.setSound(mContext, false);
                updateSoundButton();
            }
        });

        soundOffImage = Positioner.Image(this, this, R.id.imSoundOff,
                R.drawable.sound_off, 100, netScale, 750, 0);
        soundOffImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefManager.setSound(mContext, true);
                updateSoundButton();
            }
        });

        // Set the visibility for sound buttons.
        updateSoundButton();

        // Tutorial text fills the band from boardHeight down to 800.
        TextView textTutorial = Positioner.Text(this, this, R.id.txTutorial,
                "", 800, 800 - boardHeight, 100, boardHeight, 30,
                33, Color.rgb(50,
                        70, 240));
        if (isTutorial)
            textTutorial.setVisibility(View.VISIBLE);

        // Initialize the game.
        gameStandard.init();

        // Set the color of the background.
        gameStandard.setBackgroundColor(backgroundColorR, backgroundColorG,
                backgroundColorB);
        mGLGameView.setBackgroundColor(backgroundColorR, backgroundColorG,
                backgroundColorB);

        mGLGameView.setEnabled(true);

        // Only non-tutorial matches poll the network; the first check runs after 1000 ms, then it
        // reschedules itself every 200 ms.
        if (!isTutorial)
            mHandler.postDelayed(checkNetworkState, 1000);

    }

    /**
     * Reads the stored sound preference, shows the matching icon and passes the setting to the
     * game, so icon, preference and game audio stay in step.
     */
    private void updateSoundButton() {
        if (PrefManager.getSound(mContext)) {
            soundOnImage.setVisibility(View.VISIBLE);
            soundOffImage.setVisibility(View.INVISIBLE);
            gameStandard.setSound(true);
        } else {
            soundOnImage.setVisibility(View.INVISIBLE);
            soundOffImage.setVisibility(View.VISIBLE);
            gameStandard.setSound(false);
        }
    }

    /**
     * Display size in pixels, filled by initSurface; both stay 0 before it runs.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    private void initSurface() {
        mGLGameView = new GLGameView(this);
        mGLGameView.setGameHandler(gameStandard);

        // Set the width&height of GLGameView depending on screen size.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;

        // The WRAP_CONTENT sizes are overwritten just below with the full display size, anchored
        // at the top-left.
        RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        prm.width = mWidth;
        prm.height = mHeight;
        prm.leftMargin = 0;
        prm.topMargin = 0;
        mGLGameView.setLayoutParams(prm);

        RelativeLayout lay = (RelativeLayout) findViewById(R.id.layoutGLGameView);
        lay.addView(mGLGameView, prm);
    }

    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver broadcast_receiver;

    /**
     * One receiver switches on the action name, so each broadcast runs only the branch whose
     * action matches.
     */
    private void registerMessages() {
        broadcast_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("WebSocketMessage")) {
                    String message = intent.getStringExtra("message");

                    gameStandard.handleWebSocketMessage(message);
                    // Any incoming message clears the flag that checkNetworkState watches, which
                    // resets its wait counters on the next tick.
                    gameStandard.isSendingMessage = false;

                    // The last message and its time are kept for the debug readout.
                    lastWebMessage = message;
                    lastWebMessageTime = Misc.GetCurrentSecond();
                }
                // Unlike cancel and ConnectionLost, no ExitGame is sent to the server here.
                if (action.equals("FinishGame")) {
                    mGLGameView.setEnabled(false);
                    sendBroadcast(new Intent("ShowBigAd"));

                    finish();
                }
                if (action.equals("ReplayMatch")) {
                    // A bot replay makes fresh random data; any other replay reuses the MatchData
                    // the activity was started with.
                    if (gameStandard.playingBot) {
                        // Create random match data for next round.
                        gameStandard.createMatchData();
                        // Tells server for next match as well.
                        MainActivity.webSocket.send("ReplayBot");
                    } else {
                        int[] matchData = getIntent()
                                .getIntArrayExtra("MatchData");
                        gameStandard.handleMatchData(matchData);
                    }
                    gameStandard.init();
                    // The check stops rescheduling once the previous game stopped running, so it
                    // is posted again for the new round.
                    mHandler.postDelayed(checkNetworkState, 1000);
                }

                if (action.equals("ConnectionLost")) {
                    mGLGameView.setEnabled(false);
                    MainActivity.webSocket.send("ExitGame");

                    sendBroadcast(new Intent("ShowBigAd"));

                    finish();
                }
            }
        };

        // Four separate filters on one receiver instance; the single unregisterReceiver call in
        // onDestroy removes them all.
        registerAppReceiver(broadcast_receiver, new IntentFilter("WebSocketMessage"));
        registerAppReceiver(broadcast_receiver, new IntentFilter("FinishGame"));
        registerAppReceiver(broadcast_receiver, new IntentFilter("ReplayMatch"));
        registerAppReceiver(broadcast_receiver, new IntentFilter("ConnectionLost"));

    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it; that flagged overload needs API 33.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Back returns false so the system handles it, after tutorial cleanup. Volume down or mute
     * turns sound off and volume up turns it on; those keys and every other key return true, so
     * the system does not act on them and the device volume stays unchanged.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean processed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            processed = false;
            if(isTutorial) {
                PrefManager.setNewUser(mContext, false);
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            PrefManager.setSound(mContext, false);
            updateSoundButton();
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            PrefManager.setSound(mContext, true);

            updateSoundButton();
        }

        return processed;

    }

    /**
     * Releases the ad view, stops the network check and unregisters the receiver before the base
     * class tears down.
     */
    public void onDestroy() {

        adView.destroy();
        mHandler.removeCallbacks(checkNetworkState);
        unregisterReceiver(broadcast_receiver);

        super.onDestroy();
    }

    /**
     * Counts check ticks spent waiting for a reply; at 200 ms per tick, 30 is about six seconds.
     */
    private int sendingMessageCounter = 0;
    private boolean isTutorial = false;

    // For debugging
    private Runnable debugThread = new Runnable() {
        @Override
        public void run() {
            String dString = "";
            dString += gameStandard.isSendingMessage + " / "
                    + sendingMessageCounter + " / " + StandartGame.gameIsRunning + " / "
                    + (Misc.GetCurrentSecond() - lastWebMessageTime)
                    + " / lst : " + lastWebMessage;
            Misc.setTextValue(mActivity, R.id.txTutorial, dString);
            mHandler.postDelayed(debugThread, 500);
        }
    };

    private int createWebSocketCounter = 0;
    /**
     * From tick 30 the no-network icon blinks (hidden on multiples of 5, so visible 4 ticks in 5).
     * At 60 a CreateWebSocket broadcast is sent and the counter drops back to 30, so later retries
     * come every 30 ticks. The fourth retry, at tick 150 or about 30 seconds, disables the view,
     * asks for the big ad and closes the activity.
     */
    private Runnable checkNetworkState = new Runnable() {
        @Override
        public void run() {
            if (gameStandard.isSendingMessage) {
                sendingMessageCounter++;
                if (sendingMessageCounter >= 30) {
                    if (sendingMessageCounter >= 60) {
                        sendBroadcast(new Intent("CreateWebSocket"));
                        sendingMessageCounter = 30;
                        createWebSocketCounter++;
                        if (createWebSocketCounter >= 4) {
                            createWebSocketCounter = 0;
                            sendingMessageCounter = 0;
                            mGLGameView.setEnabled(false);
                            sendBroadcast(new Intent("ShowBigAd"));

                            finish();
                        }
                    }
                    if (sendingMessageCounter % 5 == 0)
                        noNetworkImage.setVisibility(View.INVISIBLE);
                    else
                        noNetworkImage.setVisibility(View.VISIBLE);
                }
            } else {
                // Hides the icon only if blinking could have started, then clears both counters
                // once replies flow again.
                if (sendingMessageCounter >= 30)
                    noNetworkImage.setVisibility(View.INVISIBLE);

                sendingMessageCounter = 0;
                createWebSocketCounter = 0;
            }

            // StandartGame.gameIsRunning is static; when it is false the check stops rescheduling
            // until ReplayMatch posts it again.
            if (StandartGame.gameIsRunning)
                mHandler.postDelayed(checkNetworkState, 200);
        }
    };

    /**
     * Current mode object; PinGame, RotatingGame and TutorialGame are assigned here, so they
     * extend StandartGame.
     */
    private StandartGame gameStandard;

    private String lastWebMessage = "";
    /**
     * Value from Misc.GetCurrentSecond at the last server message.
     */
    private long lastWebMessageTime = 0;
    /**
     * Background colour as 0 to 1 components, for example 224/255 is about 0.878; given to both
     * the game and the GL view.
     */
    private float backgroundColorR = 224f / 255f;
    private float backgroundColorG = 229f / 255f;
    private float backgroundColorB = 224f / 255f;
}
