/*
 * Runs a scripted tutorial round: the player and a bot take turns firing a ball at a rotating
 * circle, and a caption advances with each turn. A touch posts a poll that waits until the shot
 * will not land near another ball, then sets increaseNumber. update then moves the ball in per
 * frame and records its angle when it reaches the circle. Each player shot schedules a delayed bot
 * shot, and the bot's ball is advanced in the increaseNumberViaOpponent branch of update.
 * tutorialCounter rises in step with playerOrder, and the touch that arrives when playerOrder is 5
 * ends the activity.
 */
package oracle.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;

public class TutorialGame extends StandartGame{
	
	/**
	 * Caption text for each step, indexed by tutorialCounter in draw.
	 */
	private final int[] tutorialStringIDs = {R.string.tutorial_text_0,
			R.string.tutorial_text_1,
			R.string.tutorial_text_2,
			R.string.tutorial_text_3,
			R.string.tutorial_text_4,
			R.string.tutorial_text_5};
	private int tutorialCounter = 0;
	private boolean isTutorialVisible = true;
	
	
	/**
	 * This class assigns mHandler only in init, so init has to run before any touch, update or
	 * caption change posts to it.
	 */
	public TutorialGame(Context context, Activity activity){
		super();
		this.mContext = context;
		this.mActivity = activity;
	}
	
	/**
	 * Blanks the caption for 500 ms, so a step change shows a short gap before the new text
	 * appears.
	 */
	private void hideAndShowTutorial(){
		isTutorialVisible = false;
		mHandler.postDelayed(new Runnable(){
			public void run() {
				isTutorialVisible = true;
			}}, 500);
	}
	
	public void init(){
		textName = mActivity.getString(R.string.you);
		textOppName = mActivity.getString(R.string.opponent);
		mHandler = new Handler();
		rotationPeriod = rotationPeriodOffset + 3000;
		increaseNumber = false;
		newBallY = ballStartY;
		finishedByMe = false;
		finishedByOpponent = false;
		finishedByTimeOut = false;
		refAngle = 0;
		increaseNumberViaOpponent = false;
		playerOrder = 0;
		// Degrees the circle turns while a ball travels from ballStartY to the line tip, given the
		// ball's speed of one unit per millisecond (see update) against 360 degrees per
		// rotationPeriod milliseconds.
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
		playerTimeOutValue = 99;
		playerTime = playerTimeOutValue;
		rotatingStartNumber = 4;
		rotatingNumber = rotatingStartNumber;
		// Spreads the four starting balls evenly: 0, 90, 180 and 270 degrees.
		for (int i = 0; i < rotatingNumber; i++){
			rotatingAngles[i] = i * 360 / rotatingNumber;
		}
		gameIsRunning = true;
		mHandler.postDelayed(checkOpponentNewBall, 500);
		myTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/zapfino.ttf");
		checkWhosTurn();
		setUpdateEnabled(true);
		oppCancelledGame = false;
		previousRotationCount = -1;
		previousDirectionCount = -1;
		isBallsVisible = true;
		directionClockwise = true;
		vibrationEnabled = PrefManager.getVibration(mContext);
		soundEnabled = PrefManager.getSound(mContext);
		for (int i = 0; i < 100; i ++){
			ballLineLengths[i] = lineLength;
		}
		crashWhileRunning = false;
		lineLengthCircleChanging = false;
		gainedStarCoefficient = 1;
		isSendingMessage = false;
		touchEnabled = true;
		showCheckButton = true;
		for (int i = 0; i < ballSizes.length; i++){
			ballSizes[i] = ballSize;
		}
	}
	
	public void draw(GLDrawer gl){
		if (gl != null){
			textScore = String.valueOf(myScore);
			textOppScore = String.valueOf(opponentScore);
			// An empty string while hideAndShowTutorial is in its 500 ms gap.
			textTutorial = isTutorialVisible ? mActivity.getString(tutorialStringIDs[tutorialCounter]) : "";
	        gl.drawCircle(centerX,
					bigCircleCenterY * screenScale,
					bigCircleSize * screenScale, 0, 0, 0, 0);
			for (int i = 0; i < rotatingNumber; i++){
				gl.drawLine(centerX,
						bigCircleCenterY * screenScale,
						rotatingPosX[i],
						rotatingPosY[i], 4, colorValueR, colorValueG, colorValueB, -0.2f);
			}
			// The different colour goes only to the newest ball, and only once one has been added
			// beyond the four starting balls; after a crash or finish, every ball gets it.
			for (int i = 0; i < rotatingNumber; i++){
				if ((i == rotatingNumber - 1 
						&& i != rotatingStartNumber - 1)
						|| crashWhileRunning
						|| finishedByOpponent
						|| finishedByMe){
					gl.drawCircle(rotatingPosX[i],
							rotatingPosY[i], 
							ballSizes[i] * screenScale,
							1 - colorValueScale * (31f / 255f),
							colorValueG,
							colorValueB, 0.1f);
				} else {
					gl.drawCircle(rotatingPosX[i],
							rotatingPosY[i], 
							ballSizes[i] * screenScale,
							colorValueR,
							colorValueG,
							colorValueB, 0);
				}
			}
			// On even turns the player's ball rises straight up the centre; on odd turns the bot's
			// ball is drawn only while it is in flight, along opponentBallStartRefAngle.
			if (playerOrder % 2 == 0){
				gl.drawCircle(centerX,
						newBallY  * screenScale,
						ballSizes[rotatingNumber] * screenScale, 1, 0, 0, 0);
			} else{
				if (increaseNumberViaOpponent){
					newBallXPosition = (float) ((newBallY - bigCircleCenterY) * Math.cos(opponentBallStartRefAngle * Math.PI / 180)) * screenScale + centerX;
					newBallYPosition = (float) ((newBallY - bigCircleCenterY) * Math.sin(opponentBallStartRefAngle * Math.PI / 180)) * screenScale + bigCircleCenterY * screenScale;

					gl.drawCircle(newBallXPosition,
							newBallYPosition,
							ballSizes[rotatingNumber] * screenScale, 1, 0, 0, 0);
				}
			}
			checkTexts();
		}
	}
	public void update(long NanoSecondsBetweenUpdates){
		lineLengthTime += NanoSecondsBetweenUpdates;
		// Milliseconds times 360, so dividing by rotationPeriod gives degrees. A 16,666,667 ns
		// frame gives 6000, which is 2 degrees at a 3000 ms period.
		float angleDiff = NanoSecondsBetweenUpdates / 2777.7778f;
		refAngle += angleDiff / rotationPeriod;
		refAngle = normalizeAngle(refAngle);
		if (increaseNumberViaOpponent){
			// Angle the circle has turned since the bot's shot reference, wrapped to the range
			// -180..180 so a shot not yet started gives a negative value.
			float diffAngleBetweenRefs = normalizeAngle(refAngle + runBeforeAngle + opponentLastBallAngle - opponentBallStartRefAngle);
			if (diffAngleBetweenRefs > 180){
				diffAngleBetweenRefs -= 360;
			}

			// Turns degrees back into distance at the player's speed. At a 3000 ms period, 12
			// degrees moves the ball 100 units; a negative value would put it below ballStartY,
			// which the next check clamps.
			newBallY = ballStartY - (rotationPeriod / 360f) * diffAngleBetweenRefs;
			if (newBallY > ballStartY){
				newBallY = ballStartY;
			}
			// The clamp makes newBallY exactly equal to the tip on the frame it overshoots, so the
			// arrival check below fires then.
			if (newBallY < bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER]){
				newBallY = bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER];
			}
			findBallPositions();
			newBallXPosition = (float) ((newBallY - bigCircleCenterY) * Math.cos(opponentBallStartRefAngle * Math.PI / 180)) * screenScale + centerX;
			newBallYPosition = (float) ((newBallY - bigCircleCenterY) * Math.sin(opponentBallStartRefAngle * Math.PI / 180)) * screenScale + bigCircleCenterY * screenScale;
			rotatingPosX[rotatingNumber] = newBallXPosition;
			rotatingPosY[rotatingNumber] = newBallYPosition;
			if (newBallY <= (bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER])){

				if (vibrationEnabled){
					Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(300);
				}
				if (soundEnabled){
					MainActivity.mpSecond.start();
				}
				rotatingAngles[rotatingNumber] = opponentLastBallAngle;
				opponentLastBallAngle = -1;
				opponentLastBallNumber = -1;
				rotatingNumber ++;
				increaseNumberViaOpponent = false;
				newBallY = ballStartY;
				playerOrder ++;
				tutorialCounter++;
				hideAndShowTutorial();
				calculateRunBeforeAngle();
				playerTime = playerTimeOutValue;
				findBallPositions();
				// When isThereAnyCrash reports true, the round ends: updates stop,
				// finishedByOpponent is set and myScore goes up by one.
				if (isThereAnyCrash(rotatingNumber)){
					finishedByOpponent = true;
					myScore ++;
					setUpdateEnabled(false);
				}
					
				checkWhosTurn();
				lineLengthTime = 0;
				lineLengthCircleChanging = true;
				// Re-enables touch, which onTouch turned off when the player fired.
				touchEnabled = true;
			}
		}
		if (increaseNumber){
			// Long division drops the sub-millisecond part. A 16,666,667 ns frame moves the ball 16
			// units.
			newBallY -= NanoSecondsBetweenUpdates / 1000000L;
			if (newBallY < bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER]){
				newBallY = bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER];
			}
			if (newBallY <= (bigCircleCenterY + lineLengths[playerOrder % LINE_LENGTH_CHANGE_MAX_NUMBER])){
				if (soundEnabled){
					MainActivity.mpSecond.start();
				}
				// Stores the angle that puts the ball at 90 degrees once refAngle is added, since
				// refAngle + stored angle = 90 at landing.
				rotatingAngles[rotatingNumber] = 90 - refAngle;
				if (rotatingAngles[rotatingNumber] < 0){
					rotatingAngles[rotatingNumber] += 360;
				}
				lastBallAngle = rotatingAngles[rotatingNumber];
				newBallY = ballStartY;
				rotatingNumber ++;
				increaseNumber = false;
				playerOrder ++;
				tutorialCounter++;
				hideAndShowTutorial();
				findBallPositions();
				// playerOrder is 3 here only after the player's second shot; there the bot's angle
				// is fixed at 3 rather than the widest-gap midpoint.
				shotBot(6000, playerOrder == 3);
				checkWhosTurn();
				lineLengthTime = 0;
				lineLengthCircleChanging = true;
			}
			
		}
		findBallPositions();
	}
	/**
	 * Aims at the middle of the largest gap between placed balls, with 45 as the fallback. The
	 * loop reads the sorted entries as descending: for 270, 180, 90, 0 the first gap gives 180 +
	 * 45 = 225. The wrap gap, 360 - 270 + 0 = 90, is not larger, so 225 is returned.
	 */
	protected float findBotAngle(){
		for (int i = 0; i < rotatingAngles.length; i++){
			angles[i] = rotatingAngles[i];
		}
		Misc.quickSort(angles, 0, rotatingAngles.length - 1);
		float maxAngle = 0;
		float botAngle = 45;
		for (int i = 0; i < rotatingNumber - 1; i++){
			if ((angles[i] - angles[i + 1]) > maxAngle){
				maxAngle = angles[i] - angles[i + 1];
				botAngle = angles[i + 1] + (angles[i] - angles[i+1]) / 2.f;
			}
		}
		float diffBetweenLastAndFirst = 360f - angles[0] + angles[rotatingNumber - 1];
		if (diffBetweenLastAndFirst > maxAngle){
			botAngle = angles[0] + diffBetweenLastAndFirst / 2.f;
			botAngle = normalizeAngle(botAngle);
		}
		return botAngle;
	}
	
	protected Runnable 	shotBotThread = new Runnable(){
		@Override
		public void run() {
			// The threshold is drawn anew on each poll, between 100 and 150. Until the rotated
			// angle falls in that window, the check is retried every 50 ms.
			if (normalizeAngle(refAngle + opponentLastBallAngle) > 100 + (Math.random() * 50) 
					&& normalizeAngle(refAngle + opponentLastBallAngle) < 300){
				opponentLastBallNumber = playerOrder + 1;
			} else {
				mHandler.postDelayed(shotBotThread, 50);
			}
		}
	};
	
	protected void shotBot(int duration, boolean hitBalls){
		opponentLastBallNumber = -1;
		opponentLastBallAngle = hitBalls ? 3 : findBotAngle();
		mHandler.postDelayed(shotBotThread, duration);
	}
	
	public void onTouch(MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_DOWN){
        	// At playerOrder 4 a touch only advances the caption; at 5 it marks the user as no
        	// longer new and closes the activity.
        	if (playerOrder == 4){
        		playerOrder++;
				tutorialCounter++;
				hideAndShowTutorial();
        	} else if (playerOrder == 5){
        		PrefManager.setNewUser(mContext, false);
        		mActivity.finish();
        	} else if (playerOrder % 2 == 0 && touchEnabled){
				mHandler.post(checkUserShot);
				touchEnabled = false;
			}
        }
	}
	
	private Runnable checkUserShot = new Runnable(){
		@Override
		public void run() {
			if (isCurrentAngleOkToShot()){
				increaseNumber = true;
			} else {
				// Retries every millisecond until the landing zone is clear.
				mHandler.postDelayed(checkUserShot, 1);
			}
		}
	};
	
	/**
	 * Adds runBeforeAngle to predict where each ball will be when the shot lands. If any ball
	 * would sit between 80 and 97 degrees, near the landing point at 90, the shot waits.
	 */
	private boolean isCurrentAngleOkToShot(){
		boolean result = true;
		for (int i = 0; i < rotatingNumber; i++){
			float ballAngle = normalizeAngle(refAngle + runBeforeAngle + rotatingAngles[i]);
			if (ballAngle > 80 && ballAngle < 97){
				result = false;
				break;
			}
		}
		return result;
	}
}
