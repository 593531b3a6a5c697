/*
 * Runs the main menu of an online two-player game: it opens a WebSocket to the configured server,
 * parses the server's semicolon-separated text replies, and turns them into UI changes, launches
 * of the Game activity or broadcasts for other screens. Menu taps are gated by the shared flags
 * isConnected, isMainMenuEnabled, isSearching and isSendingSearching, which the message handler
 * resets as replies arrive. A Handler drives the timers: a 100 ms clock that estimates server
 * time, a bot-request loop used when no opponent is waiting, and a watchdog that rebuilds the
 * socket while a search request is unanswered. Static fields carry the player's name, stars, side
 * and match timing for use outside this activity, and broadcast intents let other screens
 * re-enable the menu, refresh user info, show an ad, show the tutorial prompt or rebuild the
 * socket.
 */
package oracle.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.net.URI;

import oracle.WebSocket.WebSocketClient;

/**
 * Main menu activity; it owns the socket listener, so every server reply while the app is open is
 * routed through the message handler built in createWebSocket.
 */
public class MainActivity extends Activity {
	//VARIABLES
	public static final String	APPLICATION_VERSION="1.0.0";
	/**
	 * Replaced on each createWebSocket call and handed to ScoreManager each time, so both use the
	 * same live connection.
	 */
	public static WebSocketClient webSocket;		//connecting to server
	private Context		mContext;			//current context
	private Handler		mHandler;			//current handler
	private Activity 	mActivity;			//current activity

	/**
	 * Created in onCreate from raw resources and exposed statically for use outside this activity.
	 */
	public static MediaPlayer	mpFirst;
	public static MediaPlayer	mpSecond;

	/**
	 * True while a random or friend search is under way; it blocks the friend dialog and the
	 * top-players screen and is cleared by any reply that ends the search.
	 */
	private boolean		isSearching=false;

	/**
	 * Flashes the connecting text until the server's Welcome reply stops it.
	 */
	private Flasher flasherConnecting = new Flasher();
	/**
	 * Set only when a Welcome reply is parsed; every menu tap requires it.
	 */
	private boolean isConnected=false;
	/**
	 * Cleared when another screen or overlay takes over; set back by closing overlays, by
	 * showSearching(false) or by the MainMenuEnabled broadcast.
	 */
	private boolean isMainMenuEnabled=true;
	private boolean isPlayFriendDialogOpen=false;

	/**
	 * Estimated server clock in milliseconds, refreshed every 100 ms by increaseServerTime; stays
	 * 0 until a match reply supplies serverFirstTime.
	 */
	public static long		serverTime=0;
	//0: isBot or not initialized
	//1: i'am first
	//2: i'am second
	public static int		iamPlayer=0;
	/**
	 * Anchor pair: the local nanoTime and the server timestamp taken from the same match reply,
	 * from which serverTime is extrapolated.
	 */
	public static long		systemFirstTime=0;
	public static long		serverFirstTime=0;

	public static String	myName="";
	/**
	 * Star count at the last unlock check; compared with myStar to detect a level crossing into a
	 * new game mode.
	 */
	public static int		myPreviousStar=0;
	public static int		myStar=0;
	public static int		myLevel=0;
	/**
	 * Stars earned inside the current level, derived in updateUserInfo and used for the progress
	 * bar width.
	 */
	public static int 		myStarInThisLevel=0;
	public static String	opponentName="";

	/**
	 * Passed into the socket URI as playing=1 or 0.
	 */
	public static boolean	reConnectPlaying=false;
	/**
	 * Cleared when the activity exits through the back key or is destroyed.
	 */
	public static boolean	reConnectEnabled=true;

	/**
	 * Level n spans STARS_FOR_EACH_LEVEL*n stars, so with 50 the levels need 50, 100, 150 stars in
	 * turn.
	 */
	public static int STARS_FOR_EACH_LEVEL=50;

	/**
	 * Keeps asking the server for a bot every 5 s as long as iamPlayer is still 0; a match reply
	 * sets iamPlayer and ends the loop, and stopWaitingBot removes a pending run.
	 */
	private Runnable sendBotRequest =new Runnable()
	{
		public void run() 
		{ 
			if (iamPlayer==0)
			{
				webSocket.send("Boting");
				mHandler.postDelayed(sendBotRequest,5000);
			}
		}
	};

	private Runnable refreshServer =new Runnable()
	{
		public void run() {
		}
	};

	/**
	 * Server-time clock that re-posts itself every 100 ms until onDestroy or the back-key exit
	 * removes it.
	 */
	private Runnable increaseServerTime =new Runnable()
	{
		public void run() {
			// Elapsed nanoseconds divided by 1,000,000 give milliseconds; for example
			// serverFirstTime 1,000,000 and 2,500,000,000 ns elapsed yield 1,002,500.
			if (serverFirstTime!=0)
				serverTime=(System.nanoTime()-systemFirstTime)/1000000+serverFirstTime;
			else
				serverTime=0;
			
			mHandler.postDelayed(increaseServerTime,100);
		}
	};

	/**
	 * Last request sent to the server; onConnect resends it after a reconnect so a request lost on
	 * a dropped connection is repeated, and every reply that settles the request clears it.
	 */
	private String lastDataOnConnect="";

	/**
	 * Posted to the UI thread because it is called from socket callbacks.
	 */
	private void showFriendSearch(boolean state)
	{
		final boolean viewState=state;
		runOnUiThread(new Runnable() { 
			public void run() { 
				ProgressBar prg=(ProgressBar)findViewById(R.id.prgPlayFriend);
				prg.setVisibility(viewState?View.VISIBLE:View.INVISIBLE);
			} 
		});
	}

	/**
	 * The device's ANDROID_ID identifies the player to the server, and playing tells it whether a
	 * match is being resumed.
	 */
	private URI getURI(boolean playing)
	{
		String android_id = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		return URI.create("ws://"+PrefManager.getServer(this)+"/ws.ashx?id="+
				android_id+"&playing="+(playing?"1":"0"));
	}

	/**
	 * Disconnects any previous client first so only one listener handles replies, then builds and
	 * connects a new one.
	 */
	private void createWebSocket()
	{
		if (webSocket!=null)
		{
			webSocket.disconnect();
			webSocket=null;
		}
		webSocket=new WebSocketClient(getURI(reConnectPlaying), new WebSocketClient.Listener() {
			@Override
			public void onConnect() {
				// Replays the pending request once the connection is up, then clears it so it is
				// sent only once.
				if (!lastDataOnConnect.equals(""))
				{
					webSocket.send(lastDataOnConnect);
					lastDataOnConnect="";
				}
			}
			@Override
			public void onMessage(String message) {
				// Welcome reply layout, by index: 1 name, 2 star total, 3 first-visit flag ("yes"
				// opens the name screen), 4 server's required app version.
				if (message.indexOf("Welcome")!=-1)
				{
					String[] data=message.split(";");
					if (data[0].equals("Welcome"))
					{
						// On a version mismatch the message is shown and the activity finishes
						// 2500 ms later, matching the message duration; the rest of the reply is
						// still processed meanwhile.
						if (!data[4].equals(APPLICATION_VERSION))
						{
							Misc.ShowMessage(getString(R.string.new_version),2500,mContext);
							mHandler.postDelayed(new Runnable() { 
								public void run() { 
									finish();
								} 
							}, 2500);

						}

						myName=data[1];
						// If the star field does not parse, both star values keep what they had
						// before.
						try{
							myPreviousStar=Integer.parseInt(data[2]);
							myStar=Integer.parseInt(data[2]);
						} catch (Exception E) {}

						updateUserInfo();
						flasherConnecting.stopFlash();
						isConnected=true;
						showUserInfoHeader(true);
						
						if (data[3].equals("yes"))
							openWelcome();
						
						// Lets other screens react to the connection being ready; setPackage keeps
						// the broadcast inside this app.
						Intent intent = new Intent("WebSocketMessage");
						intent.setPackage(getPackageName());
						intent.putExtra("message", "Welcome");
						sendBroadcast(intent);
					}
				} else {
					// Itsme, NotOnline and Playing answer a friend invitation; each closes the
					// dialog, shows the reason and resets the search state and pending request.
					if (message.equals("Itsme"))
					{
						Misc.DismissLastDialog();
						Misc.ShowMessage(getString(R.string.its_me),1000,mContext);
						isSearching=false;
						isSendingSearching=false;
						showFriendSearch(false);
						lastDataOnConnect="";
					} else if (message.equals("NotOnline"))
					{
						Misc.DismissLastDialog();
						Misc.ShowMessage(getString(R.string.friend_not_online),1000,mContext);
						isSearching=false;
						isSendingSearching=false;
						showFriendSearch(false);
						lastDataOnConnect="";
					} else if (message.equals("Playing"))
					{
						Misc.DismissLastDialog();
						Misc.ShowMessage(getString(R.string.friend_playing),1000,mContext);
						isSearching=false;
						isSendingSearching=false;
						showFriendSearch(false);
						lastDataOnConnect="";
					} else if (message.contains("Player1") || message.contains("PlayerAgain1"))
					{
						int[] MatchData=null;
						String[] data=message.split(";");

						try
						{
							int MatchDataPosition=-1;
							// Finds the marker; for example 8 tokens with MATCHDATA at index 5
							// give a match-data array of 8-5-1 = 2 values.
							for (int Count=0;Count<data.length;Count++)
								if (data[Count].equals("MATCHDATA"))
								{
									MatchDataPosition=Count;
									break;
								}
							if (MatchDataPosition!=-1)
							{
								serverFirstTime=Long.parseLong(data[1]);
								systemFirstTime=System.nanoTime();
								opponentName=data[2];
								MatchData=new int[data.length-MatchDataPosition-1];
								for (int Count=0;Count<MatchData.length;Count++)
									MatchData[Count]=Integer.parseInt(data[MatchDataPosition+Count+1]);
							}
						} catch (Exception E) {return;}
						iamPlayer=1;
						isSearching=false;
						isSendingSearching=false;
						showSearching(false);
						showFriendSearch(false);
						showFriendPlayDialog(false);
						lastDataOnConnect="";
						// A fresh match opens the Game screen; a replay is broadcast as
						// ReplayMatch instead of starting a new activity.
						if (message.contains("Player1"))
						{
							Intent intent=new Intent(mContext,Game.class);

							if (MatchData!=null)
								intent.putExtra("MatchData", MatchData);
							intent.putExtra("GameMode",Integer.parseInt(data[4]));

							startActivity(intent);
							// Moves the flag from 0 to 1 after the first match so the back key
							// later offers the game-mode screen.
							if (PrefManager.getGameModeOpened(mContext)==0)
								PrefManager.setGameModeOpened(mContext,1);
						} else {
							Intent intent = new Intent("ReplayMatch");
							intent.setPackage(getPackageName());
							intent.putExtra("MatchData", MatchData);
							intent.putExtra("GameMode",Integer.parseInt(data[4]));
							sendBroadcast(intent);
						}
					} else if (message.contains("Player2") || message.contains("PlayerAgain2"))
					{
						int[] MatchData=null;
						String[] data=message.split(";");
						
						try
						{
							int MatchDataPosition=-1;
							for (int Count=0;Count<data.length;Count++)
								if (data[Count].equals("MATCHDATA"))
								{
									MatchDataPosition=Count;
									break;
								}
							if (MatchDataPosition!=-1)
							{
								serverFirstTime=Long.parseLong(data[1]);
								systemFirstTime=System.nanoTime();
								opponentName=data[2];
								MatchData=new int[data.length-MatchDataPosition-1];
								for (int Count=0;Count<MatchData.length;Count++)
									MatchData[Count]=Integer.parseInt(data[MatchDataPosition+Count+1]);
							}
						} catch (Exception E) {return;}
						iamPlayer=2;
						isSearching=false;
						isSendingSearching=false;
						showSearching(false);
						showFriendSearch(false);
						showFriendPlayDialog(false);
						lastDataOnConnect="";
						if (message.contains("Player2"))
						{
							Intent intent=new Intent(mContext,Game.class);

							if (MatchData!=null)
								intent.putExtra("MatchData", MatchData);
							intent.putExtra("GameMode",Integer.parseInt(data[4]));

							startActivity(intent);
							if (PrefManager.getGameModeOpened(mContext)==0)
								PrefManager.setGameModeOpened(mContext,1);
						} else {
							Intent intent = new Intent("ReplayMatch");
							intent.setPackage(getPackageName());
							intent.putExtra("MatchData", MatchData);
							intent.putExtra("GameMode",Integer.parseInt(data[4]));
							sendBroadcast(intent);
						}
					} else if (message.equals("NoWaiting"))
					{
						iamPlayer=0;
						isSearching=true;
						isSendingSearching=false;
						TextView tx= (TextView)findViewById(R.id.textSearching);
						setTextValue(tx,getString(R.string.searching_opponent));
						waitForBot();
						lastDataOnConnect="";
					} else if(message.equals("Stopped"))
					{
						isSearching=false;
						isSendingSearching=false;
						showSearching(false);
						lastDataOnConnect="";
					} else if(message.contains("Ok.Bot"))
					{
						if(isSearching)
						{
							String[] data=message.split(";");
							if (data.length==3)
							{
								isSearching=false;
								showSearching(false);

								iamPlayer=1;
								opponentName=data[1];
								int BotID=Integer.parseInt(data[2]);
								Intent intent=new Intent(mContext,Game.class);

								intent.putExtra("Bot",true);
								intent.putExtra("BotID",BotID);
								intent.putExtra("GameMode",PrefManager.getGameMode(mContext));

								startActivity(intent);
								if (PrefManager.getGameModeOpened(mContext)==0)
									PrefManager.setGameModeOpened(mContext,1);
							}
						}
					} else if (message.contains("MyStar"))
					{
						String[] data=message.split(";");
						if (data.length==3)
						{
							try {
								myStar=Integer.parseInt(data[1]);
								int saveID= Integer.parseInt(data[2]);
								ScoreManager.clearScoreWithSaveID(saveID);
							} catch (Exception E){}
						}
						updateUserInfo();
					} else
					{
						// Any other reply is forwarded unchanged as a WebSocketMessage broadcast
						// within this app.
						Intent intent = new Intent("WebSocketMessage");
						intent.setPackage(getPackageName());
						intent.putExtra("message", message);
						sendBroadcast(intent);
					}

				}
			}
			@Override
			public void onMessage(byte[] data) {
			}

			@Override
			public void onDisconnect(int code, String reason) {
			}

			@Override
			public void onError(Exception error) {
			}

		});

		webSocket.connect();
		// ScoreManager must be pointed at the new client or it would keep sending through the
		// disconnected one.
		ScoreManager.webSocket=webSocket;
	}

	/**
	 * For modes 1 to 3, shows the unlock message when the level computed from the previous stars
	 * is exactly one below the mode's required level and the current level equals it; afterwards
	 * the current stars become the new baseline so the message appears once.
	 */
	private void checkNewModeUnlock()
	{
		for(int Count=1;Count<4;Count++)
		{
			if (getLevelFromStar(myPreviousStar)==GameMode.levelsForMode[Count]-1 &&
				getLevelFromStar(myStar)==GameMode.levelsForMode[Count])
			{
				Misc.ShowMessageWithOkay(mContext,"",getString(R.string.mode_unlocked));
			}
		}

		myPreviousStar=myStar;
	}
	
	
	/**
	 * Rebuilds the socket after 100 ms on a fresh Handler; createWebSocket's onConnect then
	 * resends lastDataOnConnect.
	 */
	public void reConnect()
	{
		android.os.Handler handler=new Handler();
		handler.postDelayed(new Runnable(){
			public void run() {
				createWebSocket();
				webSocket.connect();
			}}, 100);
	}

	/**
	 * Cancels any pending bot request, then schedules one after the stored wait plus 0 to 2000 ms;
	 * the stored wait grows by 250 ms per call while under 9000, so 3000 gives a 3000 to 5000 ms
	 * delay and stores 3250.
	 */
	private void waitForBot()
	{
		stopWaitingBot();
		int waitTime=PrefManager.getBotWaitTime(mContext);
		if (waitTime<9000)
			PrefManager.setBotWaitTime(mContext,waitTime+250);
		mHandler.postDelayed(sendBotRequest,(int)(Math.random()*2000+waitTime));
	}

	private void stopWaitingBot()
	{
		mHandler.removeCallbacks(sendBotRequest);
	}

	/**
	 * Broadcasts the launcher's install-shortcut intent; the duplicate extra asks the launcher not
	 * to add a second copy, and onCreate runs this only once per install through a preference
	 * flag.
	 */
	private void addShortcut() {  
		//Adding shortcut for MainActivity   
		//on Home screen   
		Intent shortcutIntent = new Intent(getApplicationContext(),   
				MainActivity.class);   

		shortcutIntent.setAction(Intent.ACTION_MAIN);   

		Intent addIntent = new Intent();   
		addIntent.putExtra("duplicate", false);
		addIntent  
		.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);   
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "OO");   
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,   
				Intent.ShortcutIconResource.fromContext(   
						getApplicationContext(), R.drawable.icon));   

		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");   
		getApplicationContext().sendBroadcast(addIntent);   
	}  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mContext=this;
		mHandler=new Handler();
		mActivity=this;

		mpFirst=MediaPlayer.create(this, R.raw.first);
		mpSecond=MediaPlayer.create(this, R.raw.second);
		lastDataOnConnect="";
		reConnectPlaying=false;

		
		// initializePage looks up views by id, so the layout has to be set before it, and the
		// socket is created after it so replies find the views in place.
		setContentView(R.layout.activity_main);
		initializePage();
		createWebSocket();
		mHandler.postDelayed(refreshServer,30000);
		mHandler.postDelayed(increaseServerTime,100);

		registerMessages();
		
		// A new interstitial is loaded after each close so one is ready when a ShowBigAd broadcast
		// arrives.
		mInterstitialAd = new InterstitialAd(this);
	    mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
	    
	    mInterstitialAd.setAdListener(new AdListener() {
	        @Override
	        public void onAdClosed() {
	          requestNewInterstitial();
	        }
	      });

	    requestNewInterstitial();
	    
	    // ScoreManager gets its context and socket before checkScores runs.
	    ScoreManager.scoreManagerContext=this;
	    ScoreManager.webSocket= webSocket;
	    ScoreManager.checkScores();
	    
	    // New users see the tutorial prompt overlay until they answer it.
	    if (PrefManager.getNewUser(mContext))
	    {
	    	showTutorialWhitePage(true);
	    }
	    
	    if (!PrefManager.getShortcutCreated(mContext))
	    {
	    	addShortcut();
	    	PrefManager.setShortcutCreated(mContext,true);		    	
	    }
	}
	
	private InterstitialAd mInterstitialAd;
	
	private void requestNewInterstitial() {
	    AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
	        .build();

	    mInterstitialAd.loadAd(adRequest);
	  }
	
	/**
	 * The back key first closes the friend dialog; after the first match (flag value 1) it asks
	 * whether to open the game-mode screen; otherwise it stops the timers, closes the socket and
	 * finishes. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean RetVal=true;
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if (isPlayFriendDialogOpen)
			{
				showFriendPlayDialog(false);
				RetVal=false;
			} else if (1==PrefManager.getGameModeOpened(mContext))
			{
				Misc.ShowMessageWithYesNoAndRun(mContext,
						"",
						getString(R.string.showGameMode_question),
						getString(R.string.showGameMode_No),
						getString(R.string.showGameMode_Yes),
						new Runnable() {
					// This choice exits: timers stop and the socket closes before finishing.
					public void run() {
						mHandler.removeCallbacks(increaseServerTime);
						mHandler.removeCallbacks(refreshServer);

						webSocket.disconnect();
						
						reConnectEnabled=false;
						mActivity.finish();
					}},
					new Runnable() { 
						// This choice opens the game-mode screen and stores 2 so the question is
						// not asked again.
						public void run() {
							isMainMenuEnabled=false;
							Intent intent=new Intent(mContext,GameMode.class);
							startActivity(intent);
							PrefManager.setGameModeOpened(mContext,2);}
					});
				RetVal=false;
			} else {
				mHandler.removeCallbacks(increaseServerTime);
				mHandler.removeCallbacks(refreshServer);
	
				webSocket.disconnect();
				
				reConnectEnabled=false;
				finish();
			}
		}
		else
			RetVal=super.onKeyDown(keyCode, event);
		return RetVal;
	}

	@Override
	public void onDestroy()
	{
		reConnectEnabled=false;
		// A null token removes every pending runnable on this Handler, including the bot, clock
		// and watchdog loops.
		mHandler.removeCallbacksAndMessages(null);
		flasherConnecting.stopFlash();
		searchFlasher.stopFlash();
		webSocket.disconnect();
		// Unregisters the single receiver registered in registerMessages.
		unregisterReceiver(broadcast_receiver);
		super.onDestroy();
	}


	private void openWelcome()
	{
		// The menu stays disabled until a MainMenuEnabled broadcast re-enables it.
		isMainMenuEnabled=false;
		Intent intent= new Intent(mContext,NameUpdate.class);
		intent.putExtra("welcome",true);
		startActivity(intent);
	}
	
	private void initializePage()
	{
		// Ratio of Misc's height and width conversions for 1000 units; it multiplies the first
		// size argument of the square items below.
		float screenScale=((float)Misc.GetHeight(MainActivity.this,1000)/Misc.GetWidth(MainActivity.this,1000));
		
		Typeface myTypeface=Typeface.createFromAsset(getAssets(),"fonts/zapfino.ttf");
		TextView tx;
		ImageView im;
		
		
		
		Positioner.Image(this,this, R.id.imUser, R.drawable.user, (int)(100*screenScale), 100, 50, 20);
		tx=Positioner.Text(this, this, R.id.textUsername, "", 700, 100, (int)(100*screenScale)+100, 20, 50, 19,Color.rgb(0,0,0));
		tx.setTypeface(myTypeface,Typeface.BOLD);

		Positioner.Image(this,this, R.id.imStar, R.drawable.star, (int)(100*screenScale), 100, 50, 120);
		tx=Positioner.Text(this, this, R.id.textLevel, "", (int)(100*screenScale), 100, 50, 120, 30, 17,Color.rgb(0,0,0));
		Positioner.Image(this,this, R.id.imLevel, R.drawable.user, 500, 30, (int)(100*screenScale)+100, 155);
		tx=Positioner.Text(this, this, R.id.textStar, "", 500, 30, (int)(100*screenScale)+100, 155, 25, 33,Color.rgb(0,0,0));

		im= Positioner.Image(this,this, R.id.imGameMode, R.drawable.empty, (int)(200*screenScale), 200, 450-(int)(200*screenScale), 260);
		// Each menu action runs only when the server has welcomed this client and no other screen
		// or overlay holds the menu.
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
			public void run() { 
				if (isMainMenuEnabled && isConnected)
				{
					// Storing 2 here means the back-key question about the game-mode screen is
					// skipped from now on.
					PrefManager.setGameModeOpened(mContext,2);
					isMainMenuEnabled=false;
					Intent intent=new Intent(mContext,GameMode.class);
					startActivity(intent);}
			}
		});
		MenuItem item=new MenuItem(im,this);
		item.setStrings(getString(R.string.game_mode_1), getString(R.string.game_mode_2));
		item.backgroundColor=Color.rgb(224, 229, 224);
		item.textSize=Misc.GetHeight(this,30);
		item.lineWidth=Misc.GetHeight(this,2);
		item.updateItem();
		
		//Settings
		im= Positioner.Image(this,this, R.id.imSettings, R.drawable.empty, (int)(200*screenScale), 200, 550, 260);
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
			public void run() { 
				if (isMainMenuEnabled && isConnected)
				{
					isMainMenuEnabled=false;
					startActivity(new Intent(mContext,Settings.class));
					}
			}
		});
		item=new MenuItem(im,this);
		item.setStrings(getString(R.string.settings_1), getString(R.string.settings_2));
		item.backgroundColor=Color.rgb(224, 229, 224);
		item.textSize=Misc.GetHeight(this,30);
		item.lineWidth=Misc.GetHeight(this,2);
		item.updateItem();
		
		//Search Player
		im= Positioner.Image(this,this, R.id.imSearchPlayer, R.drawable.empty, (int)(200*screenScale), 200, 450-(int)(200*screenScale), 510);
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
			public void run() { 
				if (isMainMenuEnabled && isConnected)
					toggleSearching();
			}
		});
		item=new MenuItem(im,this);
		item.setStrings(getString(R.string.play_random_1), getString(R.string.play_random_2));
		item.backgroundColor=Color.rgb(224, 229, 224);
		item.textSize=Misc.GetHeight(this,30);
		item.lineWidth=Misc.GetHeight(this,2);
		item.updateItem();
		
		//Invite Friend
		im= Positioner.Image(this,this, R.id.imMultiPlayer, R.drawable.empty, (int)(200*screenScale), 200, 550, 510);
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
			public void run() { 
				// Inviting a friend is refused while a random search or a send is pending, so only
				// one request is outstanding at a time.
				if (!isSendingSearching && !isSearching &&
				 isMainMenuEnabled && isConnected)
				{
					RelativeLayout layout=(RelativeLayout)findViewById(R.id.layoutPlayFriend);
					layout.setVisibility(View.VISIBLE);
					isMainMenuEnabled=false;
					isPlayFriendDialogOpen=true;
				}
			}
		});
		item=new MenuItem(im,this);
		item.setStrings(getString(R.string.play_friend_1), getString(R.string.play_friend_2));
		item.backgroundColor=Color.rgb(224, 229, 224);
		item.textSize=Misc.GetHeight(this,30);
		item.lineWidth=Misc.GetHeight(this,2);
		item.updateItem();
		
		//Top Players
		im= Positioner.Image(this,this, R.id.imTopPlayers, R.drawable.empty, (int)(200*screenScale), 200, 500-(int)(100*screenScale), 760);
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
			public void run() { 

				if (!isSendingSearching && !isSearching &&
				 isMainMenuEnabled && isConnected)
				{
					isMainMenuEnabled=false;
					Intent intent= new Intent(mContext,TopPlayers.class);
					startActivity(intent);}
			}
		});
		item=new MenuItem(im,this);
		item.setStrings(getString(R.string.top_players_1), getString(R.string.top_players_2));
		item.backgroundColor=Color.rgb(224, 229, 224);
		item.textSize=Misc.GetHeight(this,30);
		item.lineWidth=Misc.GetHeight(this,2);
		item.updateItem();

		//--------------------------------------------
		showUserInfoHeader(false);
		
		tx=Positioner.Text(this, this, R.id.textConnecting, getString(R.string.connecting_server), 1000, 100, 0, 80, 50, 33,Color.rgb(0,0,0));
		
		// The connecting text pulses between 10% and full opacity until the Welcome reply.
		flasherConnecting.flashAlphaLowLevel=0.1f;
		flasherConnecting.flashAlphaTopLevel=1;
		flasherConnecting.startFlashText(tx,1000);		
		
		//=======Tutorial=========
		ImageView imTutorial=Positioner.Image(this, this, R.id.imTutorialWhite, R.drawable.whitebar, 1000, 1000, 0, 0);
		imTutorial.setVisibility(View.INVISIBLE);

		tx=Positioner.Text(this, this, R.id.textTutorial, getString(R.string.tutorial_question), 1000, 50, 0, 450, 30, 33,Color.rgb(0,0,0));
		tx.setVisibility(View.INVISIBLE);
		
		tx=Positioner.Text(this, this, R.id.textTutorialYes, getString(R.string.tutorial_yes), 400, 50, 100, 550, 20, 33,Color.rgb(0,0,0));
		tx.setVisibility(View.INVISIBLE);
		tx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTutorial();
            }
        });
		
		tx=Positioner.Text(this, this, R.id.textTutorialNo, getString(R.string.tutorial_no), 400, 50, 500, 550, 20, 33,Color.rgb(0,0,0));
		tx.setVisibility(View.INVISIBLE);
		tx.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Declining hides the prompt and clears the new-user flag so it is not shown on
            	// the next launch.
            	showTutorialWhitePage(false);
            	PrefManager.setNewUser(mContext,false);
            }
        });
		
		
		
		initializePlayFriend();
		initializeSearching();
		
		
		initLayoutChanges();
	}
	
	
	private void showTutorialWhitePage(boolean state)
	{
		ImageView imTutorial=(ImageView)findViewById(R.id.imTutorialWhite);
		imTutorial.setVisibility(state?View.VISIBLE:View.INVISIBLE);

		TextView tx;
		tx=(TextView)findViewById(R.id.textTutorial);
		tx.setVisibility(state?View.VISIBLE:View.INVISIBLE);
		
		tx=(TextView)findViewById(R.id.textTutorialYes);
		tx.setVisibility(state?View.VISIBLE:View.INVISIBLE);
		
		tx=(TextView)findViewById(R.id.textTutorialNo);
		tx.setVisibility(state?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Starts the tutorial as game mode 4 with this device as first player, and hides the prompt
	 * 1.5 s later.
	 */
	private void openTutorial()
	{
		mHandler.postDelayed(new Runnable() { 
			public void run() {
				showTutorialWhitePage(false);
			} 
		}, 1500);
		iamPlayer=1;
		Intent intent=new Intent(mContext,Game.class);
		intent.putExtra("GameMode",4);
		startActivity(intent);
	}
	
	private void initializePlayFriend()
	{
		// Builds the friend-invite overlay: dark backdrop, name field, progress spinner, and OK
		// and Cancel buttons.
		Positioner.Image(this, this, R.id.imPlayFriendBlack, R.drawable.black, 1000, 200, 0,0).setImageAlpha(220);
		Positioner.Edit(this, this, R.id.edPlayFriendName, getString(R.string.friend_name), 900, 80, 50, 40, 25, Color.rgb(255,255,255),Color.rgb(192,192,192),Color.rgb(64,64,64));
		Positioner.Bar(this, this, R.id.prgPlayFriend, 80, 80, 475, 40).setVisibility(View.INVISIBLE);
		
		ImageView im;
		im=Positioner.Image(this, this, R.id.imPlayFriendOkay, R.drawable.check, 200, 50, 300, 130);
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
			public void run() { 
				// OK sends playwith;friend;mode, keeps it for replay after a reconnect, and arms
				// the watchdog 2 s later; repeated taps are ignored while a search is active.
				if (!isSearching)
				{
					ProgressBar prg=(ProgressBar)findViewById(R.id.prgPlayFriend);
					prg.setVisibility(View.VISIBLE);
					
					EditText ed=(EditText)findViewById(R.id.edPlayFriendName);
					String friend=ed.getText().toString();
					String searchString="playwith;"+friend+";"+PrefManager.getGameMode(mContext);
					lastDataOnConnect=searchString;
					isSearching=true;
					isSendingSearching=true;
					webSocket.send(searchString);
					mHandler.postDelayed(checkSendingSearch,2000);
				}

			}
		});
		
		
		im=Positioner.Image(this, this, R.id.imPlayFriendCancel, R.drawable.cancel, 200, 50, 500, 130);
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
			public void run() { 
				// Cancel is ignored while an invitation is pending, so the dialog stays until the
				// server answers.
				if (!isSearching)
				{
					RelativeLayout layout=(RelativeLayout)findViewById(R.id.layoutPlayFriend);
					layout.setVisibility(View.INVISIBLE);
					isMainMenuEnabled=true;
					isPlayFriendDialogOpen=false;
				}

			}
		});
		
		RelativeLayout layout= (RelativeLayout)findViewById(R.id.layoutPlayFriend);
		RelativeLayout.LayoutParams prm=(RelativeLayout.LayoutParams)layout.getLayoutParams();
		// The dialog sits 40% down the display and takes 20% of its height; initLayoutChanges
		// moves it when the keyboard opens.
		prm.topMargin=(int)(Misc.GetDisplayHeight(mContext)*0.4f);
		prm.height=(int)(Misc.GetDisplayHeight(mContext)*0.2f);
		layout.setLayoutParams(prm);
		
		layout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows or hides the friend dialog on the UI thread and sets the menu flag to the opposite of
	 * the dialog's visibility.
	 */
	private void showFriendPlayDialog(boolean state)
	{
		final boolean viewState=state;
		runOnUiThread(new Runnable() { 
			public void run() { 
				isPlayFriendDialogOpen=viewState;
				if (viewState)
				{
					RelativeLayout relativeLayout=(RelativeLayout)findViewById(R.id.layoutPlayFriend);
					relativeLayout.setVisibility(View.VISIBLE);
					isMainMenuEnabled=false;
				} else {
					RelativeLayout relativeLayout=(RelativeLayout)findViewById(R.id.layoutPlayFriend);
					relativeLayout.setVisibility(View.INVISIBLE);
					isMainMenuEnabled=true;
				}
			} 
		});
	}
	
	
	/**
	 * Last keyboard height measured, so layout passes with no change are skipped.
	 */
	private int previousKeypadHeight=0;
	private void initLayoutChanges()
	{
		final View contentView = findViewById(R.id.layoutMain);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				//r will be populated with the coordinates of your view that area still visible.
				contentView.getWindowVisibleDisplayFrame(r);            

				int screenHeight = contentView.getRootView().getHeight();

				//r.bottom is the position above soft keypad or device button.
				//if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;
				
				if (previousKeypadHeight != keypadHeight) {
					previousKeypadHeight = keypadHeight;
					// Above 40% of the display height the keyboard counts as open; with a
					// 2000-pixel display and bottom 1100 the dialog top moves to 1100-400 = 700,
					// just above the keyboard; otherwise it returns to 800.
					if (keypadHeight> Misc.GetDisplayHeight(mContext)*0.4f) {
						RelativeLayout layout=(RelativeLayout)findViewById(R.id.layoutPlayFriend);
						RelativeLayout.LayoutParams prm=(RelativeLayout.LayoutParams)layout.getLayoutParams();
						prm.topMargin=(int)(r.bottom-Misc.GetDisplayHeight(mContext)*0.2f);
						layout.setLayoutParams(prm);
					} else {
						RelativeLayout layout=(RelativeLayout)findViewById(R.id.layoutPlayFriend);
						RelativeLayout.LayoutParams prm=(RelativeLayout.LayoutParams)layout.getLayoutParams();
						prm.topMargin=(int)(Misc.GetDisplayHeight(mContext)*0.4f);
						layout.setLayoutParams(prm);
					}
				}
			}
		});
	}
	
	
	/**
	 * Builds the searching bar centred at 45% of the display height with 10% height; its cancel
	 * button toggles the search off.
	 */
	private void initializeSearching()
	{
		Positioner.Image(this, this, R.id.imSearchingBlack, R.drawable.black, 800, 100, 100,0).setImageAlpha(220);

		ImageView im;
		im=Positioner.Image(this, this, R.id.imSearchingCancel, R.drawable.cancel, 100, 50, 800, 0);
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
			public void run() { toggleSearching();}
		});
		Positioner.Text(this, this, R.id.textSearching, getString(R.string.searching_opponent), 800, 100, 100, 0, 30, 33,Color.rgb(255,255,255));
		
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.layoutSearchingOpp);
		RelativeLayout.LayoutParams prm=(RelativeLayout.LayoutParams)layout.getLayoutParams();
		prm.topMargin=(int)(Misc.GetDisplayHeight(mContext)*0.45f);
		prm.height=(int)(Misc.GetDisplayHeight(mContext)*0.1f);
		layout.setLayoutParams(prm);
		
		layout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Draws the level progress bar into a bitmap: a gray 3-pixel border, white fill, then the
	 * filled part.
	 */
	private void drawLevelSurface()
	{
		int width=Misc.GetWidth(MainActivity.this,500);
		int height=Misc.GetHeight(MainActivity.this,30);

		ImageView im=(ImageView)findViewById(R.id.imLevel);

		Bitmap bmp=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);

		Canvas canvas=new Canvas(bmp);
		Paint paint=new Paint();

		paint.setColor(Color.rgb(100, 100, 100));
		canvas.drawRect(0,0,width,height, paint);
		paint.setColor(Color.rgb(255, 255, 255));
		canvas.drawRect(3,3,width-3,height-3, paint);
		// Width is the level fraction of 99% plus a 1% minimum, so an empty level still shows a
		// sliver; for a 500-pixel bar with 40 of 100 stars it is 40*495/100+5 = 203.
		float barWidth=myStarInThisLevel*(width*0.99f)/getStarForLevel(myLevel)+width*0.01f;
		// Seventy strips, each starting lower than the last and painted over it, give a vertical
		// gradient from green 220 at the top to 151 at the bottom.
		for (int Count=150;Count<220;Count++)
		{
			paint.setColor(Color.rgb(255, 370-Count, 30));
			canvas.drawRect(3,3+(float)(Count-150)*(height-6)/69,barWidth,height-3, paint);
		}
		im.setImageDrawable(new BitmapDrawable(getResources(),bmp));
	}

	/**
	 * True from sending a search request until a reply settles it; toggleSearching ignores taps
	 * while it is set.
	 */
	private boolean isSendingSearching=false;
	/**
	 * While a request is still unanswered, rebuilds the socket so onConnect resends it, and checks
	 * again every 5 s.
	 */
	private Runnable checkSendingSearch=new Runnable()
	{
		public void run() { 
			if (isSendingSearching)
			{
				reConnect();
				mHandler.postDelayed(checkSendingSearch,5000);
			}
		}};

		private Flasher searchFlasher=new Flasher();

		/**
		 * Posted 500 ms after each resume so a star change made on another screen shows its unlock
		 * message on return.
		 */
		private Runnable checkNewLevelUnlockThread=new Runnable()
		{
			public void run() { 
				
				checkNewModeUnlock();
			}};

			/**
			 * Taps while a request is pending are ignored; an active search is cancelled with
			 * StopSearching and the bot timer is cleared, otherwise Searching;mode;speed is sent
			 * and the searching bar shown. Either way the request is stored for replay and the
			 * watchdog armed.
			 */
			private void toggleSearching()
			{
				if (!isSendingSearching)
				{
					
					isSendingSearching=true;
					mHandler.postDelayed(checkSendingSearch,5000);
					
					if(isSearching)
					{
						setTextValue((TextView)findViewById(R.id.textSearching),getString(R.string.canceling_search));
						webSocket.send("StopSearching");
						lastDataOnConnect="StopSearching";
						stopWaitingBot();
					}
					else
					{
						setTextValue((TextView)findViewById(R.id.textSearching),getString(R.string.connecting_server));
						String searchString="Searching;"+PrefManager.getGameMode(MainActivity.this)+";"+PrefManager.getGameSpeed(MainActivity.this);
						webSocket.send(searchString);
						lastDataOnConnect=searchString;
						showSearching(true);

					}
				}
			}

			/**
			 * Sets the searching label on the UI thread; every caller in this class passes that
			 * same label.
			 */
			private void setTextValue(TextView tx,String text){
				final String txt=text;
				runOnUiThread(new Runnable() { 
					public void run() { 
						TextView tx=(TextView)findViewById(R.id.textSearching);
						tx.setText(txt);
					} 
				});
			}

			/**
			 * Showing the bar starts its text pulsing and disables the menu; hiding it stops the
			 * pulse and re-enables the menu.
			 */
			private void showSearching(boolean state)
			{
				final boolean viewState=state;
				runOnUiThread(new Runnable() { 
					public void run() { 
						if (viewState)
						{
							findViewById(R.id.layoutSearchingOpp).setVisibility(View.VISIBLE);
							TextView tx=(TextView)findViewById(R.id.textSearching);
							searchFlasher.flashAlphaLowLevel=0.1f;
							searchFlasher.flashAlphaTopLevel=1;
							searchFlasher.startFlashText(tx,1000);
							isMainMenuEnabled=false;
						} else {
							isMainMenuEnabled=true;
							searchFlasher.stopFlash();
							findViewById(R.id.layoutSearchingOpp).setVisibility(View.INVISIBLE);
						}
					} 
				});
			}

			/**
			 * The user header and the connecting text are shown alternately, never together.
			 */
			private void showUserInfoHeader(boolean state)
			{
				final boolean viewState=state;
				runOnUiThread(new Runnable() { 
					public void run() { 
						if (viewState)
						{
							findViewById(R.id.textLevel).setVisibility(View.VISIBLE);
							findViewById(R.id.textStar).setVisibility(View.VISIBLE);
							findViewById(R.id.textUsername).setVisibility(View.VISIBLE);
							findViewById(R.id.textConnecting).setVisibility(View.INVISIBLE);
							findViewById(R.id.imLevel).setVisibility(View.VISIBLE);
							findViewById(R.id.imStar).setVisibility(View.VISIBLE);
							findViewById(R.id.imUser).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.textLevel).setVisibility(View.INVISIBLE);
							findViewById(R.id.textStar).setVisibility(View.INVISIBLE);
							findViewById(R.id.textUsername).setVisibility(View.INVISIBLE);
							findViewById(R.id.textConnecting).setVisibility(View.VISIBLE);
							findViewById(R.id.imLevel).setVisibility(View.INVISIBLE);
							findViewById(R.id.imStar).setVisibility(View.INVISIBLE);
							findViewById(R.id.imUser).setVisibility(View.INVISIBLE);
						}
					} 
				});
			}

			/**
			 * Cumulative thresholds are 50, 150, 300, 500 and so on; the level rises while the
			 * stars exceed the current threshold, so 0 to 50 stars give level 1, 150 gives 2 and
			 * 151 gives 3.
			 */
			public static int getLevelFromStar(int Stars)
			{
				int Star=0;
				int Level=0;

				do{
					Level++;
					Star+=STARS_FOR_EACH_LEVEL*Level;
				}while(Stars>Star);

				return Level;
			} 

			/**
			 * Star span of one level, the denominator of the progress bar.
			 */
			private int getStarForLevel(int level)
			{
				return STARS_FOR_EACH_LEVEL*level;
			} 

			private int getTotalStarForLevel(int level)
			{
				// Triangular sum 50*n(n+1)/2 of all levels up to n; n(n+1) is even, so the integer
				// division is exact, and level 0 gives 0.
				return (level+1)*level/2*STARS_FOR_EACH_LEVEL;
			}

			/**
			 * Runs on the UI thread so it can be called from socket callbacks and broadcasts; for
			 * example 151 stars give level 3 and 151-150 = 1 star inside it.
			 */
			private void updateUserInfo()
			{
				runOnUiThread(new Runnable() { 
					public void run() { 
						myLevel=getLevelFromStar(myStar);
						myStarInThisLevel=myStar-getTotalStarForLevel(myLevel-1);

						TextView tx=(TextView)findViewById(R.id.textUsername);
						tx.setText(myName);

						tx=(TextView)findViewById(R.id.textStar);
						tx.setText(String.valueOf(myStarInThisLevel));

						tx=(TextView)findViewById(R.id.textLevel);
						tx.setText(String.valueOf(myLevel));

						drawLevelSurface();
					} 
				});
			}
			
			@Override
			public void onPause()
			{
				super.onPause();
				// Drops a pending unlock check so it does not fire while another screen is in
				// front.
				mHandler.removeCallbacks(checkNewLevelUnlockThread);
			}
			
			@Override
			public void onResume()
			{
				super.onResume();
				mHandler.postDelayed(checkNewLevelUnlockThread,500);
			}
			
			/**
			 * One receiver handles five app-internal actions; each action is checked separately,
			 * and the receiver is unregistered in onDestroy.
			 */
			private BroadcastReceiver broadcast_receiver;
			private void registerMessages(){
				broadcast_receiver = new BroadcastReceiver() {
				  @Override
				  public void onReceive(Context arg0, Intent intent) {
				    String action = intent.getAction();

				    if (action.equals("MainMenuEnabled"))
				    	isMainMenuEnabled=true;
				    		
				    if (action.equals("UpdateUserInfo"))
				    	updateUserInfo();
				    
				    if (action.equals("ShowBigAd"))
				    	if (mInterstitialAd.isLoaded())
				    		mInterstitialAd.show();
				    
				    if (action.equals("ShowTutorial"))
				    	showTutorialWhitePage(true);
				    
				    // Other screens request a socket rebuild through this action, which goes
				    // through reConnect's 100 ms delay.
				    if (action.equals("CreateWebSocket"))
				    	reConnect();
				    
				  }
				};

				// Each action is registered with its own filter on the same receiver instance.
				registerReceiver(broadcast_receiver,new IntentFilter("MainMenuEnabled"));
				registerReceiver(broadcast_receiver,new IntentFilter("UpdateUserInfo"));
				registerReceiver(broadcast_receiver,new IntentFilter("ShowBigAd"));
				registerReceiver(broadcast_receiver,new IntentFilter("ShowTutorial"));
				registerReceiver(broadcast_receiver,new IntentFilter("CreateWebSocket"));
			}
}
