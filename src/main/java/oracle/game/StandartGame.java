/*
 * Runs one networked two-player round of a game in which balls sit on spokes of a wheel that turns
 * in step with a server-based clock, and the players take turns firing a ball up the wheel that
 * must land without touching the others. Match schedules for speed, direction, visibility, ball
 * size and spoke length are either generated by createMatchData or unpacked by handleMatchData, so
 * that both peers follow the same timeline indexed by shared clock time. init resets state and
 * starts Handler loops that poll the server, count down the turn timer, apply the schedules and
 * watch for the opponent's shot. update moves the wheel and any ball in flight and detects
 * crashes, and draw renders through GLDrawer and pushes labels to TextViews on the UI thread.
 * Shots travel over the web socket as LastBall or TimeOut messages that the other side
 * acknowledges with IGotLast, and rounds restart until one score reaches 3.
 */
package oracle.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Holds the whole game state in mutable fields shared by the GL update/draw calls, the Handler
 * runnables and the web socket callback, with no synchronization between them.
 */
public class StandartGame extends GameHandler {
	
	/**
	 * When true, opponent shots are simulated locally by shotBot and shotBotThread, and
	 * sendingLastAngle sends nothing.
	 */
	public boolean playingBot = false;
	
	/**
	 * Static, so every instance shares it; each repeating runnable reschedules itself only while
	 * it is true, and finishActivity and userCancelled clear it.
	 */
	protected static boolean gameIsRunning = false;
	protected Paint paint;
	protected Handler mHandler;
	protected Activity mActivity;
	protected Context mContext;
	
	/**
	 * Screen position of the opponent's incoming ball, recomputed each frame along the ray
	 * opponentBallStartRefAngle.
	 */
	protected float newBallXPosition;
	protected float newBallYPosition;
	
	protected int mWidth = 0;
	protected int mHeight = 0;
	
	/**
	 * Scratch copy of rotatingAngles that findBotAngle sorts, so the real angles keep their ball
	 * order.
	 */
	protected float[] angles = new float[100];
	/**
	 * Angle of each attached ball relative to refAngle, in degrees; only the first rotatingNumber
	 * entries are in use.
	 */
	protected float[] rotatingAngles = new float[100];
	/**
	 * Screen coordinates of each ball from findBallPositions; index rotatingNumber holds the ball
	 * in flight during crash checks.
	 */
	protected float[] rotatingPosX = new float[100];
	protected float[] rotatingPosY = new float[100];
	
	/**
	 * Pixels per game unit; the game is laid out in a 1000 by 1000 unit square.
	 */
	protected float screenScale = 1;
	protected float ballSize = 20;
	/**
	 * Radius of the ball at each index; ballSizes[rotatingNumber] is the size of the next ball to
	 * be fired.
	 */
	protected float[] ballSizes = new float[500];
	protected float bigCircleSize = 150;
	protected float bigCircleCenterY = 500;
	/**
	 * Game-unit y where a fired ball starts; it travels toward bigCircleCenterY until it is one
	 * spoke length away from the centre.
	 */
	protected float ballStartY = 950;
	protected float lineLength = 350;
	
	protected int rotatingStartNumber = 0;
	protected int rotatingNumber = 0;
	/**
	 * Current game-unit y of the ball in flight, moving from ballStartY down to bigCircleCenterY
	 * plus the turn's spoke length.
	 */
	protected float newBallY;
	protected float centerX;
	/**
	 * Milliseconds per full turn of the wheel; smaller means faster.
	 */
	protected float rotationPeriod = 4000;
	
	/**
	 * True while my own shot is in flight.
	 */
	protected boolean increaseNumber = false;
	public boolean finishedByMe = false;
	public boolean finishedByOpponent = false;
	public boolean finishedByTimeOut = false;
	
	/**
	 * Current rotation of the wheel in degrees, kept in [0, 360) by normalizeAngle.
	 */
	protected float refAngle = 0;
	
	/**
	 * True while the opponent's shot is being animated on this device.
	 */
	protected boolean increaseNumberViaOpponent = false;
	/**
	 * Degrees the wheel turns while a ball flies to its spoke at 1 unit per ms; with ballStartY
	 * 950, centre 500, spoke 350 and a 4000 ms period this is 100 * 360 / 4000 = 9.
	 */
	protected float runBeforeAngle = 0;
	
	/**
	 * Count of shots in the match; even means player 1's turn, odd means player 2's, and it also
	 * indexes lineLengths modulo LINE_LENGTH_CHANGE_MAX_NUMBER. restart does not reset it, so
	 * turns keep alternating across rounds.
	 */
	protected int playerOrder = 0;
	
	protected int myScore = 0;
	protected int opponentScore = 0;
	/**
	 * Turn countdown in tenths of a second, decremented by checkTimeOut every 100 ms.
	 */
	protected int playerTime = 0;
	protected boolean crashWhileRunning  = false;
	
	/**
	 * Angle of my last landed ball waiting for acknowledgement; -1 means nothing to send and 1000
	 * means the turn timed out.
	 */
	@SuppressWarnings("unused")
	public float lastBallAngle = -1;
	
	/**
	 * Order number of the opponent's reported shot; it triggers the animation when it equals
	 * playerOrder + 1.
	 */
	@SuppressWarnings("unused")
	public int opponentLastBallNumber = -1;
	
	@SuppressWarnings("unused")
	public float opponentLastBallAngle = -1;
	
	/**
	 * Fixed screen angle along which the opponent's ball flies, chosen so it lands just as the
	 * wheel brings opponentLastBallAngle onto that ray.
	 */
	protected float opponentBallStartRefAngle = -1;
	protected boolean iWin = false;
	protected boolean iLost = false;
	protected boolean finishingActivity = false;
	/**
	 * 69 tenths gives roughly 7 s per turn, shown as 7 counting down to 1.
	 */
	protected int playerTimeOutValue = 69;
	
	protected int starsIWin = 0;
	
	protected Typeface myTypeface;
	
	protected float backgroundColorR = 0;
	protected float backgroundColorG = 0;
	protected float backgroundColorB = 0;
	
	protected boolean oppCancelledGame = false;
	protected boolean showCheckButton = true;
	
	public boolean differentLengthGame = false;
	
	/**
	 * Multiplier applied to playerOrder when switchGameResult computes stars.
	 */
	public float gainedStarCoefficient = 1;
	
	/**
	 * shotBotThread waits while this is true so a bot shot is not fired during a send.
	 */
	public boolean isSendingMessage = false;
	
	protected boolean botShotSentToServer = false;
	public int botIndex = -1;
	
	/**
	 * Largest jitter, in degrees, added to the bot's aim, indexed by MainActivity.myLevel; levels
	 * past the end use the last entry, so higher levels get a more accurate bot.
	 */
	private int[] botRandomValues = {35, 35, 27, 22, 15, 10};
	private int botRandomValue = 35;
	
	/**
	 * Leaves mContext and mActivity null, and init dereferences both.
	 */
	public StandartGame()
	{
		
	}
	
	public void setBackgroundColor(float R, float G, float B)
	{
		backgroundColorB = B;
		backgroundColorG = G;
		backgroundColorR = R;
	}
	
	protected float textSizeInfo = 0;
	
	/**
	 * Keeps the context for assets, preferences and system services and the activity for views and
	 * UI-thread posts.
	 */
	public StandartGame(Context context, Activity activity)
	{
		mContext = context;
		mActivity = activity;
	}
	
	protected boolean vibrationEnabled = false;
	protected boolean soundEnabled = false;
	protected boolean touchEnabled = true;
	
	/**
	 * Entry counts of each match schedule; the arrays below are sized from them when the object is
	 * built.
	 */
	protected int SPEED_CHANGE_MAX_NUMBER = 10;
	protected int BALLSIZE_CHANGE_MAX_NUMBER = 10;
	protected int VISIBLE_CHANGE_MAX_NUMBER = 20;
	protected int DIRECTION_CHANGE_MAX_NUMBER = 10;
	protected int LINE_LENGTH_CHANGE_MAX_NUMBER = 20;
	
	/**
	 * Cumulative end times in seconds of each speed segment, paired with speedChangeValues of 0 to
	 * 999 ms.
	 */
	protected int[] speedChangeTimes = new int[SPEED_CHANGE_MAX_NUMBER];
	protected int[] speedChangeValues = new int[SPEED_CHANGE_MAX_NUMBER];
	/**
	 * Cumulative times in tenths of a second; the span before entry 2i is visible and the span
	 * from 2i to 2i+1 is hidden.
	 */
	protected int[] visibleChangeTimes = new int[VISIBLE_CHANGE_MAX_NUMBER];
	protected int[] ballSizeData = new int[BALLSIZE_CHANGE_MAX_NUMBER];
	/**
	 * Cumulative times in tenths of a second whose sign also gives the direction of that segment.
	 */
	protected int[] directionChangeTimes = new int[DIRECTION_CHANGE_MAX_NUMBER];
	protected float[] lineLengths = new float[LINE_LENGTH_CHANGE_MAX_NUMBER];
	
	/**
	 * Needs mActivity and mContext set, and reads lineLengths[0], so any match data must already
	 * be loaded. It resets the round and schedules the repeating runnables on a new Handler.
	 */
	@Override
	public void init() {
		textSizeInfo = ((TextView) mActivity
				.findViewById(R.id.txInfoInTheMiddle)).getTextSize();				
		paint = new Paint();
		mHandler = new Handler();
		rotationPeriod = rotationPeriodOffset + 3000;
		increaseNumber = false;
		newBallY = ballStartY;
		finishedByMe = false;
		finishedByOpponent = false;
		finishedByTimeOut = false;
		// Both peers derive the start angle from the shared clock: whole seconds since the server
		// epoch modulo 360, so they agree to within a second.
		refAngle = ((System.nanoTime() - MainActivity.systemFirstTime) / 1000000
					+ MainActivity.serverFirstTime) / 1000 % 360;
		increaseNumberViaOpponent = false;
		playerOrder = 0;
		runBeforeAngle = (ballStartY - bigCircleCenterY - lineLengths[playerOrder]) * 360 / rotationPeriod;
		
		myScore = 0;
		opponentScore = 0;
		
		lastBallAngle = -1;
		opponentLastBallNumber = -1;
		opponentLastBallAngle = -1;
		opponentBallStartRefAngle = -1;
		
		iWin = false;
		iLost = false;
		finishingActivity = false;
		
		playerTimeOutValue = 69;
		playerTime = playerTimeOutValue;
		
		for (int i = 0; i < 100; i++)
		{
			rotatingAngles[i] = 0;
		}
		
		rotatingStartNumber = 4;
		rotatingNumber = rotatingStartNumber;

		// Spreads the starting balls evenly; with 4 they sit at 0, 90, 180 and 270 degrees.
		for (int i = 0; i < rotatingNumber; i++)
		{
			rotatingAngles[i] = i * 360 / rotatingNumber;
		}
		
		gameIsRunning = true;
		
		mHandler.postDelayed(checkOpponentNewBall, 500);		
		mHandler.postDelayed(checkMyState, 5000);
		
		// Only player 1 starts the countdown here because playerOrder 0 is player 1's turn.
		if (MainActivity.iamPlayer == 1)
		{
			playerTime = playerTimeOutValue;
			mHandler.postDelayed(checkTimeOut, 100);
		}
			
		myTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/zapfino.ttf");	
		
		checkWhosTurn();
		
		// Schedule-driven changes of speed, direction and visibility begin only 20 s in.
		mHandler.postDelayed(checkActionsPeriod, 20000);
		
		setUpdateEnabled(true);
		
		oppCancelledGame = false;
		
		// -1 makes the first schedule lookup only record the current segment without changing
		// speed or direction.
		previousRotationCount = -1;
		previousDirectionCount = -1;
		
		isBallsVisible = true;
		directionClockwise = true;
		
		vibrationEnabled = PrefManager.getVibration(mContext);
		soundEnabled = PrefManager.getSound(mContext);
		
		// Every ball starts on the default spoke; shots overwrite their entry with the turn's
		// length.
		for (int i = 0; i < 100; i++)
		{
			ballLineLengths[i] = lineLength;
		}
		
		crashWhileRunning = false;
		lineLengthCircleChanging = false;
		
		gainedStarCoefficient = 1;
		isSendingMessage = false;
		touchEnabled = true;	
		showCheckButton = true;
		
		// Clamps the level so an index past the table uses its last value.
		if (MainActivity.myLevel >= botRandomValues.length)
		{
			botRandomValue = botRandomValues[botRandomValues.length -1];
		}
		else 
		{
			botRandomValue = botRandomValues[MainActivity.myLevel];
		}
	}
	
	public void setSound(boolean enabled)
	{
		soundEnabled = enabled;
	}
	
	/**
	 * Fills every schedule locally with random values; used when no match data is supplied.
	 */
	public void createMatchData()
	{
		
		createSpeedChanges();
		createVisibleChanges();
		createBallSizes();
		createDirectionChanges();
		createLineLengths();
	}
	
	/**
	 * Unpacks the shared schedule in a fixed order: 10 speed (time, value) pairs, 20 visibility
	 * times, 10 ball sizes, 10 direction times and, only when differentLengthGame, 20 spoke
	 * lengths, for 60 or 80 values in all. A null array generates a local schedule instead.
	 */
	public void handleMatchData(int[] matchData)
	{
		if (matchData == null)
		{
			createMatchData();
		}
		else 
		{
			int dataCounter = 0;
			int ballSizeCounter = 0;
			for (int i = 0; i < SPEED_CHANGE_MAX_NUMBER; i++)
			{
				speedChangeTimes[i] = matchData[dataCounter++];
				speedChangeValues[i] = matchData[dataCounter++];
			}
			
			for (int i = 0; i < VISIBLE_CHANGE_MAX_NUMBER / 2; i++)
			{
				visibleChangeTimes[2 * i] = matchData[dataCounter++];
				visibleChangeTimes[2 * i + 1] = matchData[dataCounter++];
			}
			
			for (int i = 0; i < BALLSIZE_CHANGE_MAX_NUMBER; i++)
			{
				ballSizeData[i] = matchData[dataCounter++];
			}
			
			ballSizeCounter = 0;
			// Indexes below 4 are the starting balls and keep the default size; from 6 on, every
			// third ball takes the next entry of ballSizeData, cycling through its 10 values.
			for (int i = 0; i < ballSizes.length; i++)
			{
				if (i < 4) //first - 4 rotaing must be ball size
				{
					ballSizes[i] = ballSize;
				}
				else if (i % 3 == 0)
				{
					ballSizes[i] = ballSizeData[ballSizeCounter++ % BALLSIZE_CHANGE_MAX_NUMBER];
				}
				else 
				{
					ballSizes[i] = ballSize;
				}
			}
			
			for (int i = 0; i < DIRECTION_CHANGE_MAX_NUMBER; i++)
			{
				directionChangeTimes[i] = matchData[dataCounter++];
			}
			
			for (int i = 0; i < LINE_LENGTH_CHANGE_MAX_NUMBER; i++)
			{
				if (differentLengthGame)
				{
					lineLengths[i] = matchData[dataCounter++];
				}
				else 
				{
					lineLengths[i] = lineLength;
				}
			}
		}
	}
	
	/**
	 * Moves the sizes down so the first fired ball of the next round (index 4) takes the size of
	 * the ball that was next when this round ended; with rotatingNumber 9, ballSizes[9] becomes
	 * ballSizes[4]. Copying from low to high never overwrites an unread source because the source
	 * index is never smaller than the target.
	 */
	protected void shiftUsedBalls()
	{
		for (int i = 0; i < ballSizes.length - rotatingNumber; i++)
		{
			ballSizes[i + 4] = ballSizes[i + rotatingNumber];
		}
	}
	
	/**
	 * Picks spoke lengths from 200 to 349 units, each at least 30 away from the one before; the
	 * first is compared with 0 and always passes.
	 */
	protected void createLineLengths()
	{
		int previousLength = 0;
		int rnd = 0;
		
		for (int i = 0; i < LINE_LENGTH_CHANGE_MAX_NUMBER; i++)
		{
			if (differentLengthGame)
			{
				do 
				{
					rnd = (int) (Math.random() * 150 + 200);
				}
				while (Math.abs(rnd - previousLength) < 30);
				
				lineLengths[i] = rnd;
				previousLength = rnd;
			}
			else 
			{
				lineLengths[i] = lineLength;
			}
		}
	}
	
	/**
	 * Same size pattern as handleMatchData, with every third ball either small (12 to 16) or large
	 * (24 to 28) at even odds.
	 */
	protected void createBallSizes()
	{
		for (int i = 0; i < ballSizes.length; i++)
		{
			if (i < 4) //first - 4 rotaing must be ball size
			{
				ballSizes[i] = ballSize;
			}
			else if (i % 3 == 0)
			{
				if (Math.random() > 0.5)
					ballSizes[i] = (float) (12 + Math.random() * 4);
				else 
					ballSizes[i] = (float) (24 + Math.random() * 4);
			}
			else 
			{
				ballSizes[i] = ballSize;
			}
		}
	}
	
	/**
	 * Each speed segment lasts 8 to 13 whole seconds, so the 10 segments cover 80 to 130 s before
	 * findRotationPeriod wraps.
	 */
	protected void createSpeedChanges()
	{
		int time = 0;
		for (int i = 0; i < SPEED_CHANGE_MAX_NUMBER; i++)
		{
			time += (int)(Math.random() * 6 + 8);
			speedChangeTimes[i] = time ;
			speedChangeValues[i] = (int)(Math.random() * 1000);
		}
	}
	
	/**
	 * Visible spans last 120 to 199 tenths (12 to 19.9 s) and hidden spans 20 to 32 tenths (2 to
	 * 3.2 s).
	 */
	protected void createVisibleChanges()
	{
		int time = 0;
		for (int i = 0; i < VISIBLE_CHANGE_MAX_NUMBER / 2; i++)
		{
			time += (int)(Math.random() * 80 + 120);
			visibleChangeTimes[2 * i] = time;
			
			time += (int)(Math.random() * 13 + 20);
			visibleChangeTimes[2 * i + 1] = time;
		}
	}
	
	/**
	 * Each direction segment lasts 150 to 209 tenths of a second.
	 */
	protected void createDirectionChanges()
	{
		int time = 0;
		for (int i = 0; i < DIRECTION_CHANGE_MAX_NUMBER; i++)
		{
			time += (int)(Math.random() * 60 + 150);
			
			// negative times mark clockwise periods
			if (i % 2 == 0)
			{
				directionChangeTimes[i] = time;
			}
			else
			{
				directionChangeTimes[i] = -time;
			}
		}
		
	}
	
	/**
	 * Recomputed whenever the period or the turn changes, because the spoke length and the speed
	 * both set how far the wheel turns during a flight.
	 */
	protected void calculateRunBeforeAngle()
	{
		runBeforeAngle = (ballStartY - bigCircleCenterY - lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER]) * 360 / rotationPeriod;
	}	
	
	protected int rotationPeriodOffset = 0;
	protected int previousRotationCount = -1;
	/**
	 * Finds which speed segment the shared time falls in, wrapping at the last cumulative time so
	 * a segment is always found. For example at 15 s with end times 10 and 21, segment 1 applies.
	 * On a change, even segments get 3501 to 4500 ms per turn and odd segments 2000 to 2999 ms,
	 * plus rotationPeriodOffset.
	 */
	protected void findRotationPeriod(long time)
	{
		long seconds = time / 1000;
		seconds = seconds % speedChangeTimes[SPEED_CHANGE_MAX_NUMBER - 1];
		
		int rotationCount = 0;
		
		for (int i = 0; i < SPEED_CHANGE_MAX_NUMBER; i++)
		{
			if (seconds < speedChangeTimes[i])
			{
				rotationCount = i;
				break;
			}
		}
		
		if (previousRotationCount != rotationCount)
		{
			if (previousRotationCount != -1)
			{
				if (rotationCount % 2 == 0)
					rotationPeriod = 4500 - speedChangeValues[rotationCount] + rotationPeriodOffset;
				else 
					rotationPeriod = 2000 + speedChangeValues[rotationCount] + rotationPeriodOffset;
				
				this.calculateRunBeforeAngle();
			}
			
			previousRotationCount = rotationCount;
		}	
	}
	
	protected boolean isBallsVisible = true;
	/**
	 * Same lookup in tenths of a second; an even segment index means the balls are shown.
	 */
	protected void findVisible(long time)
	{
		long tenths = time / 100;
		tenths = tenths % visibleChangeTimes[VISIBLE_CHANGE_MAX_NUMBER - 1];
		
		int visibleCount = 0;
		
		for (int i = 0; i < VISIBLE_CHANGE_MAX_NUMBER; i++)
		{
			if (tenths < visibleChangeTimes[i])
			{
				visibleCount = i;
				break;
			}
		}
		
		isBallsVisible = (visibleCount % 2 == 0);
	}
	
	protected int previousDirectionCount = -1;
	protected boolean directionClockwise = true;
	/**
	 * Same lookup using the absolute times; on a segment change after the first call, a negative
	 * entry makes the wheel turn clockwise.
	 */
	protected void findDirection(long time)
	{
		long tenths = time / 100;
		tenths = tenths % Math.abs(directionChangeTimes[DIRECTION_CHANGE_MAX_NUMBER - 1]);
		
		int directionCount = 0;
		
		for (int i = 0; i < DIRECTION_CHANGE_MAX_NUMBER; i++)
		{
			if (tenths < Math.abs(directionChangeTimes[i]))
			{
				directionCount = i;
				break;
			}
		}
		
		if (previousDirectionCount != directionCount)
		{
			if (previousDirectionCount != -1)
			{
				directionClockwise = directionChangeTimes[directionCount] < 0;				
			}
			 
			previousDirectionCount =  directionCount;
		}
	}	
	
	/**
	 * Records the new surface size and rescales the game square to it.
	 */
	@Override
	public void screenChanged(int width, int height)
	{
		mWidth = width;
		mHeight = height;
		
		findScreenScale();
	}

	/**
	 * Uses the smaller axis so the 1000-unit square fits; a 1080 by 1920 surface gives scale 1.08
	 * and centerX 540.
	 */
	protected void findScreenScale()
	{
		float scaleX = mWidth / 1000.0f;
		float scaleY = mHeight / 1000.0f;
		
		if (scaleY < scaleX)
			scaleX = scaleY;

		screenScale = scaleX;
		centerX = mWidth / 2;
	}

	/**
	 * Wraps by one turn at most, so it only normalizes inputs from -360 to just under 720.
	 */
	protected float normalizeAngle(float angle)
	{
		if (angle >= 360)
		{
			angle = angle - 360;
		}

		if (angle < 0)
		{
			angle = angle + 360;
		}

		return angle;
	}

	/**
	 * Ends the round as a timeout and passes the turn on.
	 */
	protected void makeGameTimedOut()
	{
		finishedByTimeOut = true;
		playerOrder++;
		this.calculateRunBeforeAngle();
	}
	
	/**
	 * Sends "LastBall;order;angle;TRUE|FALSE", the four fields handleLastBallMessage expects, or
	 * "TimeOut" when lastBallAngle is 1000. playerOrder has already been advanced, so it equals
	 * the receiver's playerOrder + 1.
	 */
	protected void sendLastBallMessage()
	{
		isSendingMessage = true;
		if (lastBallAngle == 1000)
		{
			MainActivity.webSocket.send("TimeOut");
		}
		else 
		{
			MainActivity.webSocket.send("LastBall;" + String.valueOf(playerOrder) + ";" + String.valueOf(lastBallAngle) + ";" +
					((isGameFinishedByMeResult) ? "TRUE" : "FALSE"));
		}
	}
	
	protected boolean isGameFinishedByMeResult = false;
	/**
	 * Snapshots finishedByMe so every resend carries the same result, then starts the resend loop.
	 */
	protected void startSendingLastBallAngle()
	{
		isGameFinishedByMeResult = finishedByMe;
				
		mHandler.post(sendingLastAngle);
	}
	
	/**
	 * Every 100 ms applies the schedules at the shared clock time. Speed and direction stay frozen
	 * while a ball is in flight so that runBeforeAngle and opponentBallStartRefAngle stay valid
	 * for the whole flight.
	 */
	protected Runnable checkActionsPeriod = new Runnable()
	{
		public void run()
		{
			if (gameIsRunning)
			{
				long time = (System.nanoTime() - MainActivity.systemFirstTime) / 1000000 
						 			+ MainActivity.serverFirstTime;
				
				if (!increaseNumber && !increaseNumberViaOpponent)
				{
					findRotationPeriod(time);
					findDirection(time);
				}
				
				findVisible(time);
				
				// Once a round ends the balls are forced visible, and the override holds until the
				// schedule itself turns visible again, even after a restart.
				if (finishedByMe || finishedByOpponent)
					cancelVisible = true;
				
				if (isBallsVisible)
					cancelVisible = false;
				
				if (cancelVisible)
					isBallsVisible = true;
				
				mHandler.postDelayed(checkActionsPeriod, 100);
			}
		}
	};
	
	/**
	 * Counts down only on the local player's turn and stops rescheduling otherwise. At zero the
	 * opponent scores and lastBallAngle 1000 makes the resend loop send TimeOut.
	 */
	protected Runnable checkTimeOut = new Runnable()
	{
		public void run()
		{
			if (gameIsRunning)
			{
				if (MainActivity.iamPlayer == 1 && playerOrder % 2 == 0)
				{
					if (playerTime > 0)
					{
						playerTime--;
						mHandler.postDelayed(checkTimeOut, 100);
					}
					else 
					{
						makeGameTimedOut();
						opponentScore ++;
						lastBallAngle = 1000;
						startSendingLastBallAngle();
					}
				}
				if (MainActivity.iamPlayer == 2 && playerOrder % 2 == 1)
				{
					if (playerTime > 0)
					{
						playerTime--;
						mHandler.postDelayed(checkTimeOut, 100);
					}
					else 
					{
						makeGameTimedOut();
						opponentScore ++;
						lastBallAngle = 1000;
						startSendingLastBallAngle();
					}
				}
			}
		}
	};
	
	/**
	 * Tells the server the game is over, stops every self-rescheduling loop and cancels any
	 * pending resend.
	 */
	protected Runnable finishActivity = new Runnable()
	{
		public void run()
		{
			MainActivity.webSocket.send("GameFinished");
			
			gameIsRunning = false;
			
			mHandler.removeCallbacks(sendingLastAngle);
		}
		
	};
	
	/**
	 * Polls the server every 5 s, with a bot-specific request in bot games; replies arrive through
	 * handleWebSocketMessage.
	 */
	protected Runnable checkMyState = new Runnable()
	{
		public void run()
		{
			if (gameIsRunning)
			{
				isSendingMessage = true;
				if (playingBot)
				{
					MainActivity.webSocket.send("RefreshWhileBoting;" + String.valueOf(botIndex));					
				}
				else 
				{
					MainActivity.webSocket.send("MyState?");
				}
				mHandler.postDelayed(checkMyState, 5000);
			}
		}
	};
	
	/**
	 * Every 100 ms checks whether the opponent's next shot has arrived and, if so, starts its
	 * animation. This loop also posts finishActivity once gameIsRunning goes false.
	 */
	protected Runnable checkOpponentNewBall = new Runnable()
	{
		public void run()
		{
			if (	opponentLastBallNumber == (playerOrder + 1)
					&& opponentLastBallAngle != -1
					&& !increaseNumberViaOpponent)			
			{
				increaseNumberViaOpponent = true;
				
				// Sets the ray the ball flies along: the reported angle plus the current wheel
				// angle, plus the turn during flight, plus a further 60000 / rotationPeriod
				// degrees that delay the launch. With a 4000 ms period that is a + refAngle + 9 +
				// 15 when turning clockwise.
				if (directionClockwise)
					opponentBallStartRefAngle = normalizeAngle(opponentLastBallAngle + refAngle + runBeforeAngle + 60000 / rotationPeriod);
				else 
					opponentBallStartRefAngle = normalizeAngle(opponentLastBallAngle + refAngle - runBeforeAngle - 60000 / rotationPeriod);
				
				if (vibrationEnabled)
				{
					Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(50);
				}
				
				if (soundEnabled)
				{
					MainActivity.mpFirst.start();
				}
				
				// The incoming ball rides the spoke length of the current turn.
				ballLineLengths[rotatingNumber] = lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER];
			}
			if (gameIsRunning)
			{
				mHandler.postDelayed(checkOpponentNewBall, 100);
			}
			else
			{
				mHandler.post(finishActivity);
			}
		}
	};

	
	/**
	 * Resends the last shot every 5 s until IGotLast sets lastBallAngle back to -1; in bot games
	 * it sends nothing.
	 */
	protected Runnable sendingLastAngle = new Runnable()
	{
		public void run()
		{
			if (lastBallAngle != -1 && !playingBot)
			{
				sendLastBallMessage();
				
				mHandler.postDelayed(sendingLastAngle, 5000);
			}
		}
	};
	
	/**
	 * Fade state: colorCounter runs from 0 to 500 ms, and a scale of 1 means the balls have fully
	 * faded into the background.
	 */
	protected float colorValueR = 0;
	protected float colorValueG = 0;
	protected float colorValueB = 0;
	protected float colorValueScale = 0;
	protected float colorCounter = 0;
	
	/**
	 * Opens the result screen on the UI thread. Stars are playerOrder times gainedStarCoefficient,
	 * a quarter of that without a win, capped at 250; 40 shots at coefficient 1 give 40 on a win
	 * and 10 otherwise. An opponent cancel counts as a win for the score record.
	 */
	protected void switchGameResult()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent myIntent = new Intent(mContext, GameResult.class);
				myIntent.putExtra("myscore", myScore);
				myIntent.putExtra("oppscore", opponentScore);
				myIntent.putExtra("bot", playingBot);
				myIntent.putExtra("oppCancel", oppCancelledGame);
				myIntent.putExtra("showCheck", showCheckButton);
				
				if (iWin)
					starsIWin = (int) (playerOrder * gainedStarCoefficient);
				else
					starsIWin = (int) (playerOrder * gainedStarCoefficient / 4f); //only a quarter is given
				
				if (starsIWin > 250)
					starsIWin = 250;
				
				myIntent.putExtra("exp", starsIWin);
				
				mContext.startActivity(myIntent);
				
	    		mHandler.postDelayed(finishActivity, 500);
	    		
	    		String iWonFlag = ((myScore > opponentScore || oppCancelledGame) ? "TRUE" : "FALSE");
	    		
	    		ScoreManager.addScore(starsIWin, iWonFlag);
	    		ScoreManager.checkScores();
			}
		});
		
	}
	
	/**
	 * Only a touch-down on the local player's turn fires, and touchEnabled allows one shot per
	 * turn; it also stops the turn countdown.
	 */
	@Override
	public void onTouch(MotionEvent event)
	{		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (!finishedByTimeOut)
			{							
				if (	((MainActivity.iamPlayer == 1 && playerOrder % 2 == 0)
						|| (MainActivity.iamPlayer == 2 && playerOrder % 2 == 1))
						&& touchEnabled)
				{
					increaseNumber = true;	
					
					ballLineLengths[rotatingNumber] = lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER];
					
					touchEnabled = false;
					
					mHandler.removeCallbacks(checkTimeOut);
				}
			}
		}
	}

	/**
	 * Returns true while any finish flag is set, so update stops moving things. The next round is
	 * scheduled only once the result is settled: an opponent failure, a timeout, or my failing
	 * shot after its acknowledgement cleared lastBallAngle.
	 */
	protected boolean checkFinishing()
	{		
		if (finishedByMe || finishedByOpponent || finishedByTimeOut)
		{
			if (finishedByOpponent || finishedByTimeOut || (finishedByMe && lastBallAngle == -1))	
			{
				try
				{
					setUpdateEnabled(false);
					
					// After 2 s, and only if updates are still disabled, a side with 3 points wins
					// or loses; otherwise the round restarts.
					mHandler.postDelayed(new Runnable()
					{
						public void run()
						{
							if (!getUpdateEnabled())
							{
								iWin = (myScore >= 3);
								iLost = (opponentScore >= 3);
								
								if (!iWin && !iLost)
								{
									restart();
								}
							}
						}
					}, 2000);
				}
				catch (Exception e)
				{
					
				}
			}
			
			colorCounter = 0;
			colorValueScale = 0;
			
			colorValueR = 0;
			colorValueG = 0;
			colorValueB = 0;
			
			return true;
		}
		return false;
	}
	
	/**
	 * Freezes the game for timeMillis so a crash stays on screen before play goes on.
	 */
	protected void disableUpdateForAWhile(int timeMillis)
	{
		setUpdateEnabled(false);
		
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				setUpdateEnabled(true);
			}
		}, timeMillis);
	}
	
	protected boolean cancelVisible = false;
	protected boolean lineLengthCircleChanging = false;
	protected long lineLengthTime = 0;	
	
	/**
	 * Called with the nanoseconds since the last frame. It turns the wheel, fades the balls,
	 * advances whichever ball is in flight, checks for crashes and handles landing.
	 */
	@Override
	public void update(long nsDiff) 
	{		
		
		lineLengthTime += nsDiff;
				
		if (!checkFinishing())
		{
			// Converts nanoseconds to degrees: ms * 360 / rotationPeriod, so a 16 ms frame at 4000
			// ms per turn turns 1.44 degrees.
			float angleDiff = nsDiff / (1000000f / 360);
				
			angleDiff = angleDiff / rotationPeriod;
				
			if (directionClockwise)
				refAngle = normalizeAngle(refAngle + angleDiff);
			else
				refAngle = normalizeAngle(refAngle - angleDiff);
			
			if (isBallsVisible)
			{
				// While visible, counts the fade back down so the colors return from the
				// background color to black over 500 ms.
				if (colorCounter != 0)
				{
					this.colorCounter -= nsDiff / 1000000;
					
					if (colorCounter < 0)
					{
						colorCounter = 0;
						colorValueScale = 0;
						
						colorValueR = 0;
						colorValueG = 0;
						colorValueB = 0;
					}
					else 
					{
						colorValueScale = colorCounter / 500f;
						colorValueR = (colorCounter / 500f) * backgroundColorR;
						colorValueG = (colorCounter / 500f) * backgroundColorG; 
						colorValueB = (colorCounter / 500f) * backgroundColorB;
					}
				}
			}
			else 
			{
				// While hidden, counts up to 500 ms, blending the ball and line colors toward the
				// background.
				if (colorCounter < 500)
				{
					colorCounter += nsDiff / 1000000;
					
					if (colorCounter > 500)
					{
						colorCounter = 500;
						colorValueScale = 1;
						
						colorValueR = backgroundColorR;
						colorValueG = backgroundColorG;
						colorValueB = backgroundColorB;
					}
					else 
					{
						colorValueScale = colorCounter / 500f;
						colorValueR = (colorCounter / 500f) * backgroundColorR;
						colorValueG = (colorCounter / 500f) * backgroundColorG; 
						colorValueB = (colorCounter / 500f) * backgroundColorB;
					}
				}
			}
			

			// Turns wheel rotation into distance: diffAngleBetweenRefs starts at minus the launch
			// delay and grows as the wheel turns, and (period / 360) degrees converts it to
			// milliseconds of travel at 1 unit per ms. With a 15 degree delay and runBeforeAngle
			// 9, the ball waits at the start for 15 degrees and lands after 9 more, when the
			// reported angle reaches the flight ray.
			if (increaseNumberViaOpponent)
			{
				float diffAngleBetweenRefs;
				
				if (directionClockwise) //clockwise;
				{
					diffAngleBetweenRefs = normalizeAngle(refAngle + runBeforeAngle + opponentLastBallAngle - opponentBallStartRefAngle);
				}
				else
				{
					diffAngleBetweenRefs = normalizeAngle(opponentBallStartRefAngle - refAngle + runBeforeAngle - opponentLastBallAngle);							
				}
				
				// Maps the result into -180 to 180 so the launch delay reads as negative and the
				// ball is clamped at the start.
				if (diffAngleBetweenRefs > 180f)
				{
					diffAngleBetweenRefs = diffAngleBetweenRefs - 360f;
				}
				
				newBallY = ballStartY - (rotationPeriod / 360f) * diffAngleBetweenRefs;
								
				if (newBallY > ballStartY)
				{
					newBallY = ballStartY;
				}
				
				if (newBallY < (bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER]))
				{
					newBallY = bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER];					
				}
				
				findBallPositions();
						
				newBallXPosition = (float) ((newBallY - bigCircleCenterY) * Math.cos(opponentBallStartRefAngle * Math.PI / 180)) 
					* screenScale + centerX;

				newBallYPosition = (float) ((newBallY - bigCircleCenterY) * Math.sin(opponentBallStartRefAngle * Math.PI / 180)) 
					* screenScale + (bigCircleCenterY) * screenScale;
				
				rotatingPosX[rotatingNumber] = newBallXPosition;
				rotatingPosY[rotatingNumber] = newBallYPosition;
				
				// Crashes during flight are only checked in different-length games, and only when
				// the opponent reported a failure or the opponent is the bot.
				if ((opponentBallFailed || this.playingBot) && ! crashWhileRunning && differentLengthGame)
				{
					crashWhileRunning = isThereAnyCrash(rotatingNumber + 1);
					
					if (crashWhileRunning)
					{
						if (vibrationEnabled)
						{
							Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			        		v.vibrate(500);
						}
						
						disableUpdateForAWhile(500);
					}
				}
				
				// Landing: records the opponent's ball, passes the turn back and restarts my
				// countdown unless a crash happened. A crash ends the round in my favour only when
				// the opponent reported a failure or is the bot.
				if (newBallY <= (bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER]))
				{
					if (vibrationEnabled && !crashWhileRunning)
					{
						Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		        		v.vibrate(300);
					}
					
					if (soundEnabled)
					{
						MainActivity.mpSecond.start();
					}
					
					rotatingAngles[rotatingNumber] = opponentLastBallAngle;
					
					opponentLastBallAngle = -1;
					opponentLastBallNumber = -1;
					rotatingNumber ++;
					increaseNumberViaOpponent = false;
					newBallY = ballStartY;
					playerOrder++;
					
					calculateRunBeforeAngle();
					
					playerTime = playerTimeOutValue;
					
					findBallPositions();
					
					if (!crashWhileRunning && !isThereAnyCrash(rotatingNumber) && !opponentBallFailed)
					{
						mHandler.postDelayed(checkTimeOut, 100);
					}
					else
					{
						if (opponentBallFailed || playingBot)
						{
							finishedByOpponent = true;
							myScore ++;
						}
					}
					
					checkWhosTurn();
					lineLengthTime = 0;
					lineLengthCircleChanging = true;
					
					touchEnabled = true;
				}				
			}
			if (this.increaseNumber)
			{
				// My ball moves 1 game unit per millisecond and stops at the spoke end.
				newBallY = newBallY - (nsDiff / 1000000);

				if (newBallY < bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER])
				{
					newBallY = bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER];					
				}
				
				// In different-length games the flying ball is placed straight below the centre
				// and checked against every attached ball each frame.
				if (!crashWhileRunning && differentLengthGame)
				{
					findBallPositions();
					
					rotatingPosX[rotatingNumber] = centerX;
					rotatingPosY[rotatingNumber] = (newBallY) * screenScale;
					
					if (newBallY < bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER])
					{
						rotatingPosY[rotatingNumber] = (bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER]) * screenScale;					
					}
					
					crashWhileRunning = isThereAnyCrash(rotatingNumber +1);
					
					if (crashWhileRunning)
					{
						if (vibrationEnabled)
					{
						Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		        		v.vibrate(500);
					}
						
						disableUpdateForAWhile(500);
					}
				}
				
				if (newBallY <= (bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER]))
				{
					if (soundEnabled)
					{
						MainActivity.mpSecond.start();
					}
					
					// The ball lands straight below the centre, at screen angle 90, so its wheel
					// angle is 90 - refAngle; refAngle 120 gives -30, wrapped to 330.
					rotatingAngles[rotatingNumber] = (90 - refAngle);
					
					if (rotatingAngles[rotatingNumber] < 0)
					{
						rotatingAngles[rotatingNumber] += 360;
					}
					
					lastBallAngle = rotatingAngles[rotatingNumber];				
					
					newBallY = ballStartY;
					rotatingNumber ++;
					
					increaseNumber = false;
					
					playerOrder++;
					
					calculateRunBeforeAngle();
					
					findBallPositions();
					
					// A clean landing schedules the bot's reply; a crash ends the round with a
					// point to the opponent.
					if (!crashWhileRunning  && !isThereAnyCrash(rotatingNumber))
					{
						shotBot((int) (Math.random() * 300 + 2000));
					}
					else
					{
						finishedByMe = true;
						opponentScore++;
					}
					
					startSendingLastBallAngle();
					
					// Bot games need no acknowledgement, so clearing the angle lets checkFinishing
					// restart the round.
					if (playingBot)
					{
						lastBallAngle = -1;
					}
					
					checkWhosTurn();	
					lineLengthTime = 0;
					lineLengthCircleChanging = true;
				}
			}
			
			findBallPositions();
		}
	}
	
	/**
	 * Aims the bot at the widest gap between consecutive sorted ball angles, plus a jitter of up
	 * to botRandomValue degrees that cubing the random number pulls toward zero. The wrap-around
	 * gap is tested last and uses a jitter of up to 15 degrees.
	 */
	protected float findBotAngle()
	{
		for (int i = 0; i < rotatingAngles.length; i++)
		{
			angles[i] = rotatingAngles[i];
		}
		
		Misc.quickSort(angles, 0, rotatingAngles.length - 1);
		
		float bigSpace= 0;
		float spaceAngle = 45;
		for (int i = 0; i < rotatingNumber - 1; i++)
		{
			if (angles[i] - angles[i + 1] > bigSpace)
			{
				double twisted = Math.pow(Math.random(), 3);
				
				if (Math.random() > 0.5)
					twisted *= -1;
				
				bigSpace = angles[i] - angles[i + 1];
				spaceAngle = angles[i + 1] + (angles[i] - angles[i + 1]) / 2 + (float) (botRandomValue * twisted);
			}
		}
		
		float space = 360 - angles[0] + angles[rotatingNumber - 1];
		if (space > bigSpace)
		{
			double twisted = Math.pow(Math.random(), 3);
			
			if (Math.random() > 0.5)
				twisted *= -1;
			
			spaceAngle = normalizeAngle(angles[0] + space / 2 + (float) (15 * twisted));
		}
		
		return spaceAngle;
	}
	
	/**
	 * Picks the bot's aim at once and, after a delay from 1000 + 100n to 2000 + 200n ms for n
	 * balls (1500 to 3000 ms with 5), starts shotBotThread; the delay argument itself is not read.
	 */
	protected void shotBot(int delay)
	{
		if (playingBot)
		{			
			int delay2 = (int) (Math.random() * (1000 + rotatingNumber * 100) + (1000 + rotatingNumber * 100));
			
			opponentLastBallNumber = -1;
			opponentLastBallAngle = findBotAngle();
			
			mHandler.postDelayed(shotBotThread, delay2);
			
			botShotSentToServer = false; 
		}
	}
	
	/**
	 * Fires only when the aim angle plus refAngle lies in a window that depends on the direction,
	 * checking every 50 ms, and waits 500 ms while a message is being sent. Setting
	 * opponentLastBallNumber feeds the same path as a real opponent's shot.
	 */
	protected Runnable shotBotThread = new Runnable()
	{
		public void run()
		{
			if (isSendingMessage)
			{
				mHandler.postDelayed(shotBotThread, 500);
			}
			else 
			{
				if (directionClockwise && ((normalizeAngle(refAngle + opponentLastBallAngle)) > (100 + Math.random() * 50) &&
						(normalizeAngle(refAngle + opponentLastBallAngle) < 300)) ||
					!directionClockwise && ((normalizeAngle(refAngle + opponentLastBallAngle) < (80 - Math.random() * 50)) ||
						((normalizeAngle(refAngle + opponentLastBallAngle) > 240))))
				{
					opponentLastBallNumber = playerOrder + 1;
				}
				else 
				{
					mHandler.postDelayed(shotBotThread, 50);
				}
			}
		}
	};
	
	protected boolean opponentBallFailed = false;
	
	/**
	 * Compares the ball at index howmuch - 1 with every earlier ball and reports a crash when two
	 * centres are closer than the sum of their scaled radii; howmuch of 1 or less finds none.
	 */
	protected boolean isThereAnyCrash(int howmuch)
	{
		float diffX, diffY, diff;
		boolean thereIsCrash = false;
		
		for (int i = 0; i < howmuch - 1; i++)
		{
			diffX = rotatingPosX[i] - rotatingPosX[howmuch - 1];
			diffY = rotatingPosY[i] - rotatingPosY[howmuch - 1];
			diff = (float) Math.sqrt(diffX * diffX + diffY  * diffY);
			
			if (diff < (ballSizes[i] + ballSizes[howmuch - 1]) * screenScale)
			{
				thereIsCrash = true;
			}
		}
		
		return thereIsCrash;
	}
	
	/**
	 * Spoke length of each ball, set from the turn's line length when that ball is fired.
	 */
	protected float[] ballLineLengths = new float[100];
	
	/**
	 * Places each attached ball at its angle plus refAngle, ballLineLengths[i] units from the
	 * wheel centre, in screen pixels.
	 */
	protected void findBallPositions()
	{
		for (int i = 0; i < rotatingNumber; i++)
		{
			rotatingPosX[i] = (float) (Math.cos((rotatingAngles[i] + refAngle)
			* Math.PI / 180) * ballLineLengths[i] * screenScale) + centerX;
			
			rotatingPosY[i] = (float) (Math.sin((rotatingAngles[i] + refAngle)
			* Math.PI / 180) * ballLineLengths[i] * screenScale) + (bigCircleCenterY) * screenScale;
		}
	}
	
	protected String textInfoInTheMiddle = "";
	
	protected int textSizeInfoInTheMiddle = 70;
	
	protected int textPreviousSizeInfoInTheMiddle = 70;
	protected String textWhosTurn = "";
	protected String textName = "";
	protected String textOppName = "";
	protected String textScore = "";
	protected String textOppScore = "";
	protected String textTutorial = "";
	
	/**
	 * Renders the frame and, on a win or loss, opens the result screen once and stops updates.
	 * Labels are rebuilt each frame from cleared values and pushed through checkTexts.
	 */
	@Override
	public void draw(GLDrawer drawIt) 
	{
		clearTexts();
		
		if (drawIt != null)
		{
			if (this.iWin)
			{
				if (this.finishingActivity == false)
				{
					switchGameResult();
										
					this.finishingActivity = true;
					
					setUpdateEnabled(false);
				}
			}			
			else if(this.iLost)
			{				
				if (this.finishingActivity == false)
				{					
					this.switchGameResult();					
					this.finishingActivity = true;
					
					setUpdateEnabled(false);
				}				
			}
			
			textName = MainActivity.myName;
			textOppName = MainActivity.opponentName;
			
			textScore = String.valueOf(myScore);
			textOppScore = String.valueOf(opponentScore);
						
			drawIt.drawCircle(centerX, bigCircleCenterY * screenScale, bigCircleSize * screenScale, 0, 0, 0, 0);
						
			if (differentLengthGame)
			{
				float lineLengthToDraw = 0;
				
				// After a turn change the guide ring waits 100 ms and then moves 1 unit every 5 ms
				// from the old spoke length to the new one. From 250 to 300 it stops when
				// changeSize passes 50, about 355 ms in. The playerOrder > 0 guard keeps the
				// previous index from going negative.
				if (lineLengthCircleChanging && playerOrder > 0)
				{
					int changeSize = 0;
					if (lineLengthTime > 100000000)
					{
						changeSize = (int) ((lineLengthTime - 100000000) / 5000000); 
					}
					
					if (changeSize > Math.abs(lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER] - lineLengths[(playerOrder - 1) % LINE_LENGTH_CHANGE_MAX_NUMBER]))
					{
						lineLengthCircleChanging = false;
					}
					
					if (lineLengthCircleChanging)
					{
						if (lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER] > lineLengths[(playerOrder - 1) % LINE_LENGTH_CHANGE_MAX_NUMBER])
						{
							lineLengthToDraw = lineLengths[(playerOrder - 1) % LINE_LENGTH_CHANGE_MAX_NUMBER] + changeSize;
						}
						else 
						{
							lineLengthToDraw = lineLengths[(playerOrder - 1) % LINE_LENGTH_CHANGE_MAX_NUMBER] - changeSize;
						}
					}
					else 
					{
						lineLengthToDraw = lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER];
					}
				}
				else
				{
					lineLengthToDraw = lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER];
				}
				
				// Draws the ring and then a background-colored disk 5 units smaller inside it,
				// leaving a thin outline.
				drawIt.drawCircle(centerX, bigCircleCenterY * screenScale, lineLengthToDraw * screenScale, 0, 0, 0, -1);
				
				drawIt.drawCircle(centerX, bigCircleCenterY * screenScale, (lineLengthToDraw - 5) * screenScale, backgroundColorR, backgroundColorG, backgroundColorB, -0.5f);
			}
			
			// Balls and spokes are skipped once the fade has fully reached the background.
			if(colorValueScale != 1)
			{
				for (int i = 0; i < this.rotatingNumber; i++)
				{
					drawIt.drawLine(centerX, bigCircleCenterY * screenScale, rotatingPosX[i], rotatingPosY[i], 4, colorValueR, colorValueG, colorValueB, -0.2f);
				}
	
				for (int i = 0; i < this.rotatingNumber; i++)
				{
					// The most recently fired ball, or every ball once the round has ended, is
					// drawn reddish so the crash or last shot stands out.
					if (i == this.rotatingNumber - 1 && i != rotatingStartNumber - 1 || crashWhileRunning || finishedByOpponent || finishedByMe)
					{
						drawIt.drawCircle(rotatingPosX[i], rotatingPosY[i], ballSizes[i] * screenScale, 1 - colorValueScale * 31f/255, colorValueG, colorValueB, 0.1f);
					}
					else 
					{
						drawIt.drawCircle(rotatingPosX[i], rotatingPosY[i], ballSizes[i] * screenScale, colorValueR, colorValueG, colorValueB, 0);
					}
				}
			}
			
			// On my turn the waiting ball is drawn below the centre at newBallY; on the opponent's
			// turn it is drawn only while its flight is being animated.
			if ((MainActivity.iamPlayer == 1 && playerOrder % 2 == 0) || 
					(MainActivity.iamPlayer == 2 && playerOrder % 2 == 1))
			{
				drawIt.drawCircle(centerX, newBallY * screenScale, ballSizes[this.rotatingNumber] * screenScale, 1, 0, 0, 0);
			}
			else
			{
				if (increaseNumberViaOpponent)
				{
						newBallXPosition = (float) ((newBallY - bigCircleCenterY) * Math.cos(opponentBallStartRefAngle * Math.PI / 180)) 
						* screenScale + centerX;
	
					newBallYPosition = (float) ((newBallY - bigCircleCenterY) * Math.sin(opponentBallStartRefAngle * Math.PI / 180)) 
							* screenScale + (bigCircleCenterY) * screenScale;
					
					drawIt.drawCircle(newBallXPosition, newBallYPosition, ballSizes[this.rotatingNumber] * screenScale, 1, 0, 0, 0);
					
				}
			}
	
			if (finishedByTimeOut)
			{
				textSizeInfoInTheMiddle = 40;
				textInfoInTheMiddle = "Time Out";
			}
			else if (!finishedByOpponent && (MainActivity.iamPlayer == 1 && playerOrder % 2 == 0 || 
					MainActivity.iamPlayer == 2 && playerOrder % 2 == 1))
			{
				textSizeInfoInTheMiddle = 70;
				if (!increaseNumber)
					textInfoInTheMiddle = String.valueOf((playerTime / 10) + 1);
			}	
			
			checkTexts();
		}
	}
	
	public void userCancelled()
	{
		gameIsRunning = false;
	}
	
	/**
	 * Needs exactly four ';' fields; a parse failure is ignored without an IGotLast, so the sender
	 * keeps resending every 5 s.
	 */
	protected void handleLastBallMessage(String message)
	{
		String[] mess = message.split(";");
		if (mess.length == 4)
		{
			try
			{
				int id = Integer.parseInt(mess[1]);
				float angle = Float.parseFloat(mess[2]);
				
				opponentBallFailed = (mess[3].equals("TRUE"));
				
				opponentLastBallNumber = id;
				opponentLastBallAngle = angle;
				
				MainActivity.webSocket.send("IGotLast");
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Checked in order; "LastBall" and "YouWin" match by substring and the rest match exactly,
	 * except any "state_" other than state_PLAYING, which counts as a loss.
	 */
	public void handleWebSocketMessage(String message)
	{		
		if (message.contains("LastBall"))
		{
			handleLastBallMessage(message);
		}
		else if (message.equals("TimeOut"))
		{
			makeGameTimedOut();
			myScore ++;
			playerTime = playerTimeOutValue;
			MainActivity.webSocket.send("IGotLast");
		}
		else if (message.equals("IGotLast"))
		{
			// Acknowledgement of my shot: stops the resend loop and lets checkFinishing proceed.
			lastBallAngle = -1;
			isGameFinishedByMeResult = false;
			
			mHandler.removeCallbacks(sendingLastAngle);
		}
		else if (message.contains("YouWin"))
		{		
			oppCancelledGame = true;
			iWin = true;
		}
		else if (message.equals("YouLost"))
		{			
			showCheckButton = false;
			iLost = true;
		}		
		else if (message.equals("RefreshBot"))
		{
			botShotSentToServer = true;
		}
		else if (message.contains("state_") && !message.equals("state_PLAYING"))
		{
			showCheckButton = false;
			iLost = true;
		}
	}
	
	/**
	 * Starts a new round within the same match, keeping scores and playerOrder so turns keep
	 * alternating. Balls, finish flags and the timer reset, and the wheel angle is re-seeded from
	 * the shared clock.
	 */
	public void restart()
	{
		shiftUsedBalls();
		
		finishedByMe = false;
		finishedByOpponent = false;
		finishedByTimeOut = false;
		rotatingNumber = rotatingStartNumber;
		increaseNumber = false;
		increaseNumberViaOpponent = false;
		crashWhileRunning = false;
		opponentBallFailed = false;
		
		for (int i = 0; i < 100; i++)
		{
			rotatingAngles[i] = 0;
		}
		
		for (int i = 0; i < rotatingNumber; i++)
		{
			rotatingAngles[i] = i * 360 / rotatingNumber;
		}
		
		playerTime = playerTimeOutValue;
		
		refAngle = ((System.nanoTime() - MainActivity.systemFirstTime) / 1000000
				+ MainActivity.serverFirstTime) / 1000 % 360;
		
		if (!isItMyTurn())
		{
			// Only acts in bot games, letting the bot open a round that starts on its turn.
			shotBot(0);
		}
		
		checkWhosTurn();
		setUpdateEnabled(true);
		
		// Posted for either side; checkTimeOut only counts down on the local player's turn.
		mHandler.postDelayed(checkTimeOut, 100);
		
		touchEnabled = true;
	}
	
	/**
	 * Views may only be changed on the UI thread, so the update is posted there.
	 */
	protected void setText(int textID, String txt)
	{
		final String texto = txt;
		final int id = textID;
		
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				((TextView) mActivity.findViewById(id)).setText(texto);
			}
		});
	}
	
	/**
	 * Treats txSize as thousandths of the display height and converts it to sp: 70 on a 1920 px
	 * display at scaled density 3 gives 70 * 1920 / 3000 = 44.
	 */
	protected void setTextSize(int textID, int txSize)
	{
		final int tid = textID;
		final int txsize = txSize;
		
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int DHeight = size.y;
				float scaledDensity = mActivity.getResources().getDisplayMetrics().scaledDensity;
				
				int tHeight = (int) (txsize * DHeight / (1000 * scaledDensity));
				
				((TextView) mActivity.findViewById(tid)).setTextSize(tHeight);
			}
		});
	}	
	
	protected String getText(int textID)
	{
		return String.valueOf(((TextView) mActivity.findViewById(textID)).getText());
	}
	
	/**
	 * Clears the per-frame labels; scores and the turn label keep their last values.
	 */
	protected void clearTexts()
	{
		textInfoInTheMiddle = "";
		textName = "";
		textOppName = "";
		textTutorial = "";
	}
	
	/**
	 * Posts a label update wherever the shown text and the wanted text compare as different, and
	 * re-applies the middle text size only when it changed since it was last applied.
	 */
	protected void checkTexts()
	{
		if (getText(R.id.txInfoInTheMiddle) != textInfoInTheMiddle)
		{
			setText(R.id.txInfoInTheMiddle, textInfoInTheMiddle);
		}
		
		if (getText(R.id.txName) != textName)
		{
			setText(R.id.txName, textName);
		}
		
		if (getText(R.id.txOppName) != textOppName)
		{
			setText(R.id.txOppName, textOppName);
		}
		
		if (getText(R.id.txScore) != textScore)
		{
			setText(R.id.txScore, textScore);
		}
		
		if (getText(R.id.txOppScore) != textOppScore)
		{
			setText(R.id.txOppScore, textOppScore);
		}
		
		if (getText(R.id.txWhosTurn) != textWhosTurn)
		{
			setText(R.id.txWhosTurn, textWhosTurn);
		}
		
		if (getText(R.id.txTutorial) != textTutorial)
		{
			setText(R.id.txTutorial, textTutorial);
		}
		
		if (textSizeInfoInTheMiddle != textPreviousSizeInfoInTheMiddle)
		{
			setTextSize(R.id.txInfoInTheMiddle, textSizeInfoInTheMiddle);
			textPreviousSizeInfoInTheMiddle = textSizeInfoInTheMiddle;
		}
	}
	
	/**
	 * Runs on the UI thread: switches the turn icons and sets textWhosTurn, which the next
	 * checkTexts displays.
	 */
	protected void checkWhosTurn()
	{			
		mActivity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		    	if ((MainActivity.iamPlayer == 1 && playerOrder % 2 == 0) ||
						(MainActivity.iamPlayer == 2 && playerOrder % 2 == 1))
		    	{
		    		mActivity.findViewById(R.id.imMyTurn).setVisibility(View.VISIBLE);
		    		mActivity.findViewById(R.id.imOppTurn).setVisibility(View.INVISIBLE);
		    		textWhosTurn = mActivity.getString(R.string.your_turn);
		    	}
		    	else 
		    	{
		    		mActivity.findViewById(R.id.imMyTurn).setVisibility(View.INVISIBLE);
		    		mActivity.findViewById(R.id.imOppTurn).setVisibility(View.VISIBLE);
		    		textWhosTurn = mActivity.getString(R.string.opp_turn);		    		
		    	}
		    }
		});
	}
	
	/**
	 * Same parity rule used throughout: player 1 moves on even playerOrder and player 2 on odd.
	 */
	protected boolean isItMyTurn()
	{
		return ((MainActivity.iamPlayer == 1 && playerOrder % 2 == 0) ||
				(MainActivity.iamPlayer == 2 && playerOrder % 2 == 1));
	}	
}
