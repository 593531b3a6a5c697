package oracle.game;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;

public class RotatingGame extends StandartGame {

	private float previousRefAngle = -1; 
									// since we want to determine the moment on which we throw opponent ball 
		                            // we need to keep the previous refAngle
	
	private int rotationRandomIndex = 0;
	private int thrownBallCounter = 0;  // we need to keep the  number of thrown balls in order to decide whether
	                                    // new ball should be created, (every 3  ball) this is the only criteria
	
	private float myCrashAngle = -1; // if this value equals -1, it means there is no crash
	private float opponentCrashAngle = -1; 

	/**
	 * Indexed by MainActivity.myLevel, with smaller spread at higher levels. Levels from 6 on use
	 * 4.
	 */
	private int[] botRandomValues = new int[] {8, 8, 7, 6, 5, 4};
	private int botRandomValue = 8;
	
	protected int MAX_ROTATING_BALL_NUMBER = 10; // maximum ball number that can be rotated
	
	protected int SPEED_CHANGE_MAX_NUMBER = 5; // number of rotation speed values in the match data
	protected int BALLSIZE_CHANGE_MAX_NUMBER = 20;
	protected int CIRCLE_SIZE_CHANGE_MAX_NUMBER = 5;
	
	protected int speedChangeValues[] = new int[SPEED_CHANGE_MAX_NUMBER];
	protected int ballSizeData[] = new int[BALLSIZE_CHANGE_MAX_NUMBER];
	protected int circleSize[] = new int[CIRCLE_SIZE_CHANGE_MAX_NUMBER];
	
	private float targetCircleSize = 50;
	
	
	private float diffAngleBetweenRefs = 0;  
	
    private boolean isAngleChanging = false;
	
    public RotatingGame(Context context, Activity activity){
		this.mContext = context;
		this.mActivity = activity;
	}
	
    @Override
    public void createMatchData(){
    	createSpeedChanges();
    	createBallSizes();
    	createCircleSizes();
    }
    
    private void setBallProperties(){
    	
    	for (int i = 0; i < ballLineLengths.length; i++){
    		// Each round reads entry opponentScore + myScore, so the combined score must stay
    		// below 5, the length of circleSize and speedChangeValues.
    		ballLineLengths[i] = circleSize[opponentScore + myScore];
    	}
    	
    	for (int i = 0; i < MAX_ROTATING_BALL_NUMBER; i++){
    		ballSizes[i] = ballSizeData[opponentScore + myScore];
    	}
    	
    	for (int i = 0; i < rotatingNumber; i++){
    		// Integer division; with 3 balls this gives 0, 120, 240.
    		rotatingAngles[i] = 360 * i / rotatingNumber;
    	}
    	
    	if ((rotationRandomIndex + opponentScore + myScore) % 2 == 0){
    		// Parity picks a slow or a fast turn. 5000 minus 0..1499 gives 3501..5000 ms, and 1500
    		// plus 0..1499 gives 1500..2999 ms. Both sides share these inputs through the match
    		// data.
    		rotationPeriod = 5000 - speedChangeValues[opponentScore + myScore] + rotationPeriodOffset;
    	}
    	else {
    		rotationPeriod = 1500 + speedChangeValues[opponentScore + myScore] + rotationPeriodOffset;
    	}
    	
    	
    	
    	calculateRunBeforeAngle();
    }
    
    @Override
    public void init(){
    	rotationPeriodOffset = 0;
    	super.init();
		// Opponent shots are detected in update through checkOpponentRotatingNewBall.
		mHandler.removeCallbacks(checkActionsPeriod);
		mHandler.removeCallbacks(checkOpponentNewBall);
		
		if (MainActivity.iamPlayer == 1){
			refAngle = normalizeAngle(refAngle + 180);
		}
		
		rotatingNumber = 3;
		rotatingStartNumber = 3;
		gainedStarCoefficient = 1.9f;
		
		previousRefAngle = -1;
	
		setBallProperties();
		
		findBallPositions();
		
		shotBotThread = new Runnable() {
			
			@Override
			public void run() {
				if (isSendingMessage){
					mHandler.postDelayed(shotBotThread, 500);
				}
				else {
					// Marks the shot as the move after playerOrder, which is what
					// checkOpponentRotatingNewBall waits for.
					opponentLastBallNumber = playerOrder + 1;
					refAngle = findNewRefAngle(); // find the nearest angle so that opponent's ball is in the middle

				}
			}
		};

		thrownBallCounter = 0;
		
		if (MainActivity.myLevel >= botRandomValues.length){
			botRandomValue = botRandomValues[botRandomValues.length - 1];
		}
		else {
			botRandomValue = botRandomValues[MainActivity.myLevel];
		}
    
    }
    
    @Override
    protected void shotBot(int delay){
		if (playingBot){
			// Between 1000 + 100n and 2000 + 200n ms for n balls, which is 1300 to 2600 ms with 3.
			// Another second is added when this throw adds a ball.
			int botDelay = (int) (Math.random() * (1000 + rotatingNumber * 100) + 1000 + rotatingNumber * 100);
			botDelay += thrownBallCounter % 3 == 0 ? 1000 : 0;
			// Stays -1 until shotBotThread fires, so the crossing check cannot pick up the bot's
			// shot early.
			opponentLastBallNumber = -1;
			opponentLastBallAngle = findBotAngle(); // bot find the appropriate angle and shot to it
			mHandler.postDelayed(shotBotThread, botDelay);
        	botShotSentToServer = false;
					
		}
    }
    
    @Override
    protected void createBallSizes(){
    	for (int i = 0; i < ballSizeData.length; i++){	
    		// 12 to 27.
    		ballSizeData[i] = (int) (12 + Math.random() * 16);
    	}
    	
    	for (int i = 0; i < ballSizes.length; i++){
    		// Wraps after 20 entries.
    		ballSizes[i] = ballSizeData[i % BALLSIZE_CHANGE_MAX_NUMBER];
    	}
  	
    }
    
    @Override
    protected void createSpeedChanges(){
    	rotationRandomIndex = (int) (Math.random() * 10);
    	
    	for (int i = 0; i < SPEED_CHANGE_MAX_NUMBER; i++){
    		speedChangeValues[i]  = (int) (Math.random() * 1500);
    	}
    }
    
    protected void createCircleSizes(){
    	for (int i = 0; i < CIRCLE_SIZE_CHANGE_MAX_NUMBER; i++){
    		if (i == 0){
    			// 200 to 399, clamped to 350.
    			circleSize[i] = (int) (Math.random() * 200) + 200;
    			if (circleSize[i] > 350){
        			circleSize[i] = 350;
        		}
    			continue;
    		}
    		
    		do {
    		
	    		circleSize[i] = (int) (Math.random() * 200) + 200;	    		
	    		if (circleSize[i] > 350){
	    			circleSize[i] = 350;
	    		}
    		}
    		while (Math.abs(circleSize[i] - circleSize[i - 1]) < 50);
    	}
    }
    
    @Override
    public void handleMatchData(int data[]){
    	if (data == null){
    		createMatchData();    		
    		return;
    	}
    	
    	// Layout is rotationRandomIndex, then 5 speed values, 20 ball sizes and 5 circle sizes: 31
    	// ints. A shorter array throws.
    	int counter = 0;
    	rotationRandomIndex = data[counter++];
    	
    	for (int i = 0; i < SPEED_CHANGE_MAX_NUMBER; i++){
    		speedChangeValues[i] = data[counter++];
    	}
    	
    	for (int i = 0; i < BALLSIZE_CHANGE_MAX_NUMBER; i++){
    		ballSizeData[i] = data[counter++];
    	}
    	
    	for (int i = 0; i < ballSizes.length; i++){
    		ballSizes[i] = ballSizeData[i % BALLSIZE_CHANGE_MAX_NUMBER];
    	}
    	
    	for (int i = 0; i < CIRCLE_SIZE_CHANGE_MAX_NUMBER; i++){
    		circleSize[i] = data[counter++];
    	}
   
    	
    }
    
    @Override
    protected void shiftUsedBalls(){
    	// when player lastBallAngle is selected, shot to it. At that time the ball is used, so this cannot be used more.
    	// we shift up all of the balls on the right side
    	
   		for (int i = MAX_ROTATING_BALL_NUMBER; i < ballSizes.length - 1; i++){
   			ballSizes[i] = ballSizes[i + 1];
   		}
    	
    }
    
    @Override
    public void restart(){
		finishedByMe = false;
		finishedByOpponent = false;
		finishedByTimeOut = false;
		
		rotatingNumber = rotatingStartNumber;
		
		increaseNumber = false; 
		crashWhileRunning = false;
		opponentBallFailed = false;
		playerTime = playerTimeOutValue;
		
		thrownBallCounter = 0;
		
		// Whole seconds of the shared server clock, modulo 360, so both devices start the round
		// near the same angle.
		refAngle = ((System.nanoTime() - MainActivity.systemFirstTime) / 1000000L + MainActivity.serverFirstTime)/1000 % 360;
		
		if (MainActivity.iamPlayer == 1){
			refAngle = normalizeAngle(refAngle + 180);
		}
		
		checkWhosTurn();
		
		setUpdateEnabled(true);
		mHandler.postDelayed(checkTimeOut, 100);
		
		setBallProperties();
		findBallPositions();
		
		if (!isItMyTurn()){
			shotBot(0);
		}
				
		touchEnabled = true;
    	
    }
	
    @Override
    public void update(long nanoSecondsBetweenUpdates){
    	   	
    	if (checkFinishing()){
    		return;
    	}
    	
    	// Converts nanoseconds to milliseconds times 360 (1e6 / 360 = 2777.78), so after dividing
    	// by rotationPeriod this is degrees turned and rotationPeriod is milliseconds per full
    	// turn. A 16.7 ms frame at a period of 3000 turns 2 degrees.
    	float diff = nanoSecondsBetweenUpdates / 2777.7778f; // milliseconds * 360
    	diff /= rotationPeriod;
    	 	
    	refAngle = normalizeAngle(refAngle + diff);
    	
    	// check Opponent New Ball
    	checkOpponentRotatingNewBall();
    	
    	// receive new ball, growing one to target radius. if nothing bad happens, we continue 
    	
    	if (increaseNumberViaOpponent){
    		diffAngleBetweenRefs += diff;  
    	    	    		
    		// Turns the degrees passed since the crossing back into milliseconds, so the
    		// opponent's ball moves at the same one unit per millisecond as my own shot.
    		// diffAngleBetweenRefs starts below zero, and the clamp below holds the ball at
    		// ballStartY until it turns positive.
    		newBallY =  ballStartY - diffAngleBetweenRefs * (rotationPeriod / 360);  // increase circle up to TargetCircle radius
    		
    		if (newBallY > ballStartY){
    			newBallY = ballStartY;
    		}
    		
    		findBallPositions();
    		
    		newBallXPosition = centerX;
    		newBallYPosition = newBallY * screenScale;
    		
    		rotatingPosX[MAX_ROTATING_BALL_NUMBER] = newBallXPosition;
    		rotatingPosY[MAX_ROTATING_BALL_NUMBER] = newBallYPosition;
    		
    		// With a bot, crashes of the incoming ball are computed locally. Online they come from
    		// opponentCrashAngle.
    		if (playingBot){ // if we are playing with bot, check crashes also for opponent balls
    			if (!crashWhileRunning){
    				crashWhileRunning = isThereAnyCrash();
    			}
    		
    		}
    		
    		if (newBallY < targetCircleSize){
    			if (vibrationEnabled){
            		Vibrator v = (Vibrator) this.mContext.getSystemService(Context.VIBRATOR_SERVICE);
            		v.vibrate(300);
            	}
        		if (soundEnabled){
        			MainActivity.mpSecond.start();
        		}
        				    		
        		increaseNumberViaOpponent = false;
        		
        		newBallY =  ballStartY;
        		
    			playerOrder++;
        		
    			shiftUsedBalls();
    			
        		playerTime = playerTimeOutValue;
        		
        		if (!crashWhileRunning && !opponentBallFailed){
        			mHandler.postDelayed(checkTimeOut, 100);	
        		}
        		else {
        			if (opponentBallFailed || playingBot){ // if opponent's ball is failed, take the star
        				finishedByOpponent = true;
        				myScore++;
        			}
        		}
        		
        		if (!finishedByOpponent){
        			// Every third throw, counted on both sides, adds a ball.
        			if (thrownBallCounter % 3 == 0){
        				createNewBallAngles();
        			}
        			
        			findBallPositions();
        		}
        		

        		checkWhosTurn();
        		
				opponentLastBallAngle = -1;
				opponentLastBallNumber = -1;
		
				touchEnabled = true;
        	}
    	}
    	
    	// spread the balls to fill the gap of a new ball
    	isAngleChanging = isAnglesChanging(nanoSecondsBetweenUpdates);
    	
    	if (increaseNumber){
    		
    		// One unit per whole millisecond; the long division drops each frame's sub-millisecond
    		// rest.
    		newBallY -= nanoSecondsBetweenUpdates / 1000000L;
    		
        	if (!crashWhileRunning){
        		findBallPositions(); // if there is no crash, we can rotate it
        		
        		rotatingPosX[MAX_ROTATING_BALL_NUMBER] = centerX;
        		rotatingPosY[MAX_ROTATING_BALL_NUMBER] = newBallY*screenScale;
        		
        		crashWhileRunning = isThereAnyCrash();
        		
        		if (crashWhileRunning){
        			myCrashAngle = refAngle; // keep the crash angle
        			if (vibrationEnabled){
	            		Vibrator v = (Vibrator) this.mContext.getSystemService(Context.VIBRATOR_SERVICE);
	            		v.vibrate(500);
	            	} 
        			disableUpdateForAWhile(500);
        		}
        		
        		
        		
        	}        	
        	
        	if (newBallY < targetCircleSize){
        		if (soundEnabled){
        			MainActivity.mpSecond.start();
        		}
        		
        		
        		increaseNumber = false;	
        		
        		// The ball overshot targetCircleSize by (targetCircleSize - newBallY) units, which
        		// are milliseconds. That much rotation is taken off the hit angle.
        		lastBallAngle = normalizeAngle(270 - refAngle) - ((targetCircleSize - newBallY) * 360 / rotationPeriod) ;
        		newBallY = ballStartY;
        		
            	playerOrder++;

	    		shiftUsedBalls();    		
            	
            	if (crashWhileRunning){ // here we check the crash, when we reach target radius
            		finishedByMe = true;
            		
            		opponentScore++;
            		
            		if (playingBot){// if I am playing with bot, to prevent now BotShot, and final
            			lastBallAngle = -1;
            		}
            		
            		startSendingLastBallAngle();
            		
            		checkWhosTurn();
            	}
            	else {
            		newBallY = ballStartY;
            		// send this ball to other Player
            		startSendingLastBallAngle();
            		
            		checkWhosTurn();            		
            		
            		
            		if (thrownBallCounter % 3 == 0){
            			createNewBallAngles();
            		}
            			
            		findBallPositions();
          		 
            		
            		if (playingBot){
            			lastBallAngle = -1;
            			shotBot(0);
            		}
            	          	 
            	}
        	}
    	}
    	findBallPositions();
    	
    }
    
    @Override
    public void draw(GLDrawer glDrawer){
    	clearTexts();
		if (glDrawer == null){
			return;
		}
		if (iWin){
			if (!finishingActivity){
				switchGameResult();
				finishingActivity = true;
				setUpdateEnabled(false);
			}
		}
		else if (iLost){
			if (!finishingActivity){
				switchGameResult();
				finishingActivity = true;
				setUpdateEnabled(false);
			}
		}
    	
        textName = MainActivity.myName;
        textOppName = MainActivity.opponentName;
        
        textScore = String.valueOf(myScore);
        textOppScore = String.valueOf(opponentScore);
                                
        glDrawer.drawCircle(centerX, screenScale * targetCircleSize, screenScale * targetCircleSize, 0, 0, 0, 0);
        
        for (int i = 0; i < rotatingNumber; i++){
        	if (crashWhileRunning){
        		glDrawer.drawCircle(rotatingPosX[i], rotatingPosY[i], screenScale * ballSizes[i], 1, 0, 0, 0);
        	}
        	else {
        		glDrawer.drawCircle(rotatingPosX[i], rotatingPosY[i], screenScale * ballSizes[i], 0, 0, 0, 0);        		
        	}
        }
        
        // Player 1 moves on even playerOrder, player 2 on odd.
        if (MainActivity.iamPlayer == 1 && playerOrder % 2 == 0 || MainActivity.iamPlayer == 2 && playerOrder % 2 == 1){
        	glDrawer.drawCircle(centerX, screenScale * newBallY, screenScale * ballSizes[MAX_ROTATING_BALL_NUMBER], 1, 0, 0, 0);
        }
        else if (increaseNumberViaOpponent){
        	glDrawer.drawCircle(newBallXPosition, newBallYPosition, screenScale * ballSizes[MAX_ROTATING_BALL_NUMBER], 1, 0, 0, 0);
        }
    
    	if (finishedByTimeOut){           		                
        	textSizeInfoInTheMiddle = 40;
        	textInfoInTheMiddle = "Time Out";
        } 
        else if (!finishedByOpponent){	
        	if (MainActivity.iamPlayer == 1 && playerOrder % 2 == 0 || MainActivity.iamPlayer == 2 && playerOrder % 2 == 1){
        		textSizeInfoInTheMiddle = 70;
        		if (!isAngleChanging && !increaseNumber){        			
        			textInfoInTheMiddle = String.valueOf(playerTime / 10 + 1);
        		}
        		else {
        			// Holds the timer full while balls spread or my ball flies.
        			playerTime = playerTimeOutValue;
        		}
        		
	        } 
         }
	               
        checkTexts();
    	
    }
    
    protected boolean isThereAnyCrash(){
    	boolean isThereCrash = false;
    	float dX,dY,dXY;
		for (int i = 0; i < rotatingNumber; i++){
    		dX = rotatingPosX[i] - rotatingPosX[MAX_ROTATING_BALL_NUMBER];
    		dY = rotatingPosY[i] - rotatingPosY[MAX_ROTATING_BALL_NUMBER];
    		dXY = (float) Math.sqrt(dX * dX + dY * dY);
    		// A hit is when centres are closer than the sum of the radii, in screen units.
    		if (dXY < (ballSizes[i] + ballSizes[MAX_ROTATING_BALL_NUMBER]) * screenScale){
    			isThereCrash = true;
    		}
    	}
    	return isThereCrash;
    }

    private void createNewBallAngles(){
    	// rotatingNumber stops at 9, since slot MAX_ROTATING_BALL_NUMBER holds the ball in flight.
    	if (rotatingNumber >= MAX_ROTATING_BALL_NUMBER - 1){
			return;
		}
    	// Opens slot 1 for the new ball. Balls from index 2 on then glide forward to their even
    	// spacing in isAnglesChanging.
    	for (int i = rotatingNumber; i > 1; i--){
    		rotatingAngles[i] = rotatingAngles[i - 1];
    	}
    	
    	rotatingNumber++;
    	rotatingAngles[1] =  360f / rotatingNumber;
    }
    
    private boolean isAnglesChanging(long nanoSecondsBetweenUpdates){ // if a new ball is taken, all of the balls rotate
    															// to fill the gap
    	boolean isChanging = false;
    	for (int i = 2; i < rotatingNumber; i++){
    		if (rotatingAngles[i] < i * 360f / rotatingNumber){
    			isChanging = true;
    			// One degree per 10 ms, so a 16 ms frame adds 1.6. The clamp stops at the even
    			// spacing i * 360 / rotatingNumber.
    			rotatingAngles[i] += nanoSecondsBetweenUpdates / 10000000f;
    			
    			if (rotatingAngles[i] > i * 360f / rotatingNumber){
    				rotatingAngles[i] = i * 360f / rotatingNumber;
    			}
    			
    		}
    	}
    	return isChanging;
    }
    
	@Override
	public void onTouch(MotionEvent e){
    	if (e.getAction() == MotionEvent.ACTION_DOWN){  
    		if (!finishedByTimeOut){
    			if (MainActivity.iamPlayer == 1 && playerOrder % 2 == 0 || MainActivity.iamPlayer == 2 && playerOrder % 2 == 1){
    				if (touchEnabled){
    					// A zero step only reports whether the balls are still spreading, without
    					// moving them. Shots wait until spreading ends.
    					if (!isAnglesChanging(0)){
		    				if (!increaseNumber){
		    					thrownBallCounter++;
		    					myCrashAngle = -1;
		    					touchEnabled = false;
		    					mHandler.removeCallbacks(checkTimeOut);
		    				}
		    				increaseNumber = true;
    					}
    				}
    			}
    		}
    	}   	
    }
    
	private boolean isAngleOkayToShot(float refAngle){ // check the intersection points
    	float ballAngle, angle1, angle2;
    	float dY = ballStartY - (ballLineLengths[0] + bigCircleCenterY);
    	float dNY = ballStartY + ballLineLengths[0] - bigCircleCenterY;
    	float angleFirstPoint = 360 * dY / rotationPeriod;
    	float angleSecondPoint = 360 * dNY / rotationPeriod;
    	
    	for (int i = 0; i < rotatingNumber; i++){
    		ballAngle = i * 360f / rotatingNumber - refAngle + 90;
    		angle1 = normalizeAngle(ballAngle + angleFirstPoint);
    		angle2 = normalizeAngle(ballAngle + angleSecondPoint);
    		// An angle is rejected if any ball, at either intersection point, lies in 75..105 or
    		// 260..280 degrees. This uses even spacing, not rotatingAngles.
    		if ((angle1 > 75 && angle1 < 105) || (angle2 > 260 && angle2 < 280)){
    			return false;
    		}
    	}    
    	
    	return true;
    }
    
    @Override
    protected float findBotAngle(){
    	float botAngle;
    	
    	for (int i = 0; i < 1000; i++){
    		botAngle = (int) (Math.random() * 360);
    		if (!isAngleOkayToShot(botAngle)){
    			continue;
    		}
    		
    		// random spread around the chosen angle
    		int spread = botRandomValue;
    		// Spread grows with the ball count up to 6. At value 8 with 3 balls, spread is 24 and
    		// the shot lands from -12 to +11 degrees off the aim.
    		if (rotatingNumber > 6){
    			spread *= 6;
    		}
    		else {
    			spread *= rotatingNumber;
    		}
    		
    		// Subtracts runBeforeAngle, which checkOpponentRotatingNewBall adds back.
    		botAngle = normalizeAngle(botAngle + 180 - runBeforeAngle + (int) (Math.random() * spread) - spread / 2);
    		return botAngle;
    	}  		

    	// After 1000 rejected tries the bot shoots at 0.
    	return 0;
    }
    
    private void checkOpponentRotatingNewBall(){ // this is other important function that checks the opponent's shot
    	// A previousRefAngle of -1 (the first frame after init) skips the crossing test. The test
    	// then fires once, on the frame where the shot angle passes checkAngle.
    	if (previousRefAngle != -1){
    		if (opponentLastBallNumber == playerOrder + 1){ // if opponent's birdAngle is set, and this her next move
	    		if (opponentLastBallAngle != -1){
	    			if (!increaseNumberViaOpponent){
		    			// 270 minus the turn made in about 167 ms (360 * 166.7 / rotationPeriod =
		    			// 60000 / rotationPeriod). With a period of 3000 this is 250.
		    			float checkAngle = 270 - 60000 / rotationPeriod;
		    			float currentAngle = normalizeAngle(refAngle + opponentLastBallAngle + runBeforeAngle);
		    			float previousAngle = normalizeAngle(previousRefAngle + opponentLastBallAngle + runBeforeAngle);
		    			if (previousAngle < checkAngle && currentAngle > checkAngle){ // when opponent's ball's angle pass to the middle
		    				thrownBallCounter++;
		    				increaseNumberViaOpponent = true;   
		    				diffAngleBetweenRefs = normalizeAngle(refAngle + opponentLastBallAngle + runBeforeAngle) - 270; 
		    				
		    				if (vibrationEnabled){
			                	Vibrator v = (Vibrator) this.mContext.getSystemService(Context.VIBRATOR_SERVICE);
			                	v.vibrate(50);
			                }
			        		if (soundEnabled){
			        			MainActivity.mpFirst.start();
			        		}
		    				
		    			}
	    			}
	    		}
    		}
    	}
		if (opponentBallFailed && increaseNumberViaOpponent){
			// Replays the opponent's reported crash when the ring passes opponentCrashAngle.
			if (previousRefAngle <= opponentCrashAngle && refAngle >= opponentCrashAngle && !crashWhileRunning){
				crashWhileRunning = true; 
			}
		}
    	previousRefAngle = refAngle;
		if (!gameIsRunning){
			mHandler.post(finishActivity);
		}
    }
    
    private float findNewRefAngle(){
    	float newRefAngle = refAngle;
		float checkAngle = 270 - 60000 / rotationPeriod;
		float stepAngle = 360f / rotatingNumber;
		
		// Steps only by whole ball spacings (360 / rotatingNumber), so evenly spaced balls land on
		// the same places. The loops find the first step above checkAngle, and the return backs
		// off one step so the crossing fires within the next spacing of rotation. The shot's place
		// is taken modulo 360, since on a fast turn the sum can pass 720.
		while (normalizeAngle((opponentLastBallAngle + newRefAngle + runBeforeAngle) % 360) > checkAngle){ // find the value which is less than checkAngle
			newRefAngle = normalizeAngle(newRefAngle + stepAngle);			
		}
		for (float angle = normalizeAngle((opponentLastBallAngle + newRefAngle + runBeforeAngle) % 360); angle < checkAngle; angle += stepAngle){ // find the value which is more than checkAngle, counted on past 360			
			newRefAngle = normalizeAngle(newRefAngle + stepAngle);
		}
		
		return normalizeAngle(newRefAngle - stepAngle); // decrease the value by one step to find the peak point
    }
    
    @Override
	protected void calculateRunBeforeAngle(){
		// Degrees the ring turns while a shot travels from ballStartY to targetCircleSize at the
		// one unit per millisecond used in update. A 450-unit path at a period of 3600 gives 45
		// degrees.
		runBeforeAngle = (ballStartY - targetCircleSize) * 360 / rotationPeriod;
	}
    
    @Override
    protected void handleLastBallMessage(String message){
    	String splitted[] = message.split(";");
    	int oppLastBallNumber;
    	float oppLastBallAngle;
    	// Expects LastBall;order;angle;crashAngle as built by sendLastBallMessage.
    	if (splitted.length != 4){
    		return;
    	}
    	try {
    		oppLastBallNumber = Integer.parseInt(splitted[1]);
    		oppLastBallAngle = Float.parseFloat(splitted[2]);
    		// Fields change only if all three values parse. Otherwise the message is dropped and
    		// IGotLast is not sent.
    		opponentCrashAngle = Float.parseFloat(splitted[3]);
    		opponentBallFailed = opponentCrashAngle != -1;
    		opponentLastBallNumber = oppLastBallNumber;
    		opponentLastBallAngle = oppLastBallAngle;
      		MainActivity.webSocket.send("IGotLast"); // send opponent that he got last ball successfully
    		refAngle = findNewRefAngle(); // find the nearest angle so that opponent's ball is in the middle
    		
        }
        catch (Exception e){
        }    	
    }
    
    @Override
    protected void sendLastBallMessage(){
    	isSendingMessage = true;
    	
    	if (lastBallAngle == 1000f){
    		MainActivity.webSocket.send("TimeOut"); // if lastBallAngle is 1000, it means there is no selected angle, on the other hand
    											// it means, time out
    	}
    	else{   
    		// A crash angle of -1 means no crash; the receiver treats it as success.
    		MainActivity.webSocket.send("LastBall" + ";" + String.valueOf(playerOrder) + ";" + String.valueOf(lastBallAngle) + ";" + 
    				(isGameFinishedByMeResult ? String.valueOf(myCrashAngle) : "-1"));
    	}
    }
    
    
}
