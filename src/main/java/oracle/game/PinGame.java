/*
 * Runs one round of a game in which 24 radial pins and the balls already shot rotate around a
 * central circle while each player in turn shoots a new ball upward toward it. update turns
 * refAngle, moves the local or the opponent ball, checks ball collisions, pin hits and circle
 * hits, and stores each landed ball as an angle plus a length. findBallPositions converts those
 * polar values to screen points for draw. Turns follow playerOrder parity, and every landed shot
 * is exchanged as a LastBall message whose angle and length let the other side replay the
 * opponent's ball.
 */
package oracle.game;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class PinGame extends StandartGame{

	private int NUMBER_OF_PINS = 24;
	/**
	 * Pin tip lengths, reused cyclically: pin 7 gets index 7%6=1, so length 310.
	 */
	private int[] pinLineLengths = new int[] {350,310,270,250,290,330};
	private int[] rotatingLineLengths = new int[NUMBER_OF_PINS];
	private int[] rotatingLineAngles = new int[NUMBER_OF_PINS];
	/**
	 * -1 marks that no angle has been sampled yet, so the first isNewBallToPin call after init
	 * only records refAngle.
	 */
	private float previousRefAngle = -1;
	private float[] rotatingLineX = new float[NUMBER_OF_PINS];
	private float[] rotatingLineY = new float[NUMBER_OF_PINS];
	/**
	 * Length from the center at which the last landed ball sits; the opponent's incoming ball
	 * stops there.
	 */
	private float lastBallLength = -1;

	public PinGame(Context context, Activity activity)
	{
		mContext = context;
		mActivity = activity;
	}
	
	@Override
	public void createMatchData()
	{
		createSpeedChanges();
		createVisibleChanges();
		createBallSizes();
		createDirectionChanges();
	}
	
	@Override
	public void init() {
		// Set before super.init so the base initialisation can see it.
		rotationPeriodOffset = 1500;

		super.init();
		
		rotatingNumber = 0;
		rotatingStartNumber = 0;
		gainedStarCoefficient = 1.5f;
		for (int Count=0;Count<NUMBER_OF_PINS;Count++)
		{
			rotatingLineLengths[Count] = pinLineLengths[Count%pinLineLengths.length];
			// Integer arithmetic gives 15 degree steps: pin 5 sits at 75 degrees.
			rotatingLineAngles[Count] = Count*360/NUMBER_OF_PINS;
		}
		
		previousRefAngle = -1;
		
		findBallPositions();
		
	}
	
	@Override
	protected void findBallPositions()
	{
		int Count;
		
		for (Count=0;Count<rotatingNumber;Count++)
		{
			// Stored angles are relative to the rotation, so adding refAngle gives the current
			// screen angle; only y is offset from the scaled circle center, since centerX is
			// already in screen units.
			rotatingPosX[Count] = (float) (Math.cos((rotatingAngles[Count]+refAngle) * Math.PI / 180.0f)*ballLineLengths[Count]*screenScale) + centerX;
			rotatingPosY[Count] = (float) (Math.sin((rotatingAngles[Count]+refAngle) * Math.PI / 180.0f)*ballLineLengths[Count]*screenScale) + bigCircleCenterY*screenScale;
		}
		
		for (Count=0;Count<NUMBER_OF_PINS;Count++)
		{
			rotatingLineX[Count] = (float) (Math.cos((rotatingLineAngles[Count]+refAngle) * Math.PI/180.0f)*rotatingLineLengths[Count]*screenScale) + centerX;
			rotatingLineY[Count] = (float) (Math.sin((rotatingLineAngles[Count]+refAngle) * Math.PI/180.0f)*rotatingLineLengths[Count]*screenScale) + bigCircleCenterY*screenScale;
		}			
	}
	
	@Override
	public void draw(GLDrawer drawer)
	{
		
		clearTexts();
		
		if (drawer==null) return;
		
		
		// finishingActivity makes the result switch and update stop happen once, although draw
		// runs every frame.
		if (iWin)
		{
			if (!finishingActivity)
			{
				switchGameResult();
				finishingActivity = true;
				setUpdateEnabled(false);
			}
			
		} else if (iLost)
		{
			if (!finishingActivity)
			{
				switchGameResult();
				finishingActivity = true;
				setUpdateEnabled(false);
			}
		}
		
		textName = MainActivity.myName;
		textOppName = MainActivity.opponentName;
		textScore = String.valueOf(myScore);
		textOppScore = String.valueOf(opponentScore);
		


		drawer.drawCircle(centerX, bigCircleCenterY*screenScale, bigCircleSize*screenScale,0.0f,0.0f,0.0f,0.0f);
		
		int Count;
		
		
		for (Count=0;Count<NUMBER_OF_PINS;Count++)
		{
			drawer.drawLine(centerX, bigCircleCenterY*screenScale, rotatingLineX[Count], rotatingLineY[Count],4.0f,0.0f,0.0f,0.0f,-0.2f);
		}
		
		for (Count=0;Count<rotatingNumber;Count++)
		{
			// The newest ball is drawn with different color arguments unless it came from the
			// starting set, and all balls do so after a collision.
			if ((Count==rotatingNumber-1&&Count!=rotatingStartNumber-1)||crashWhileRunning)
			{
				drawer.drawCircle(rotatingPosX[Count],rotatingPosY[Count],ballSizes[Count]*screenScale,1.0f,0.0f,0.0f,0.1f);
			} else
			{
				drawer.drawCircle(rotatingPosX[Count],rotatingPosY[Count],ballSizes[Count]*screenScale,0.0f,0.0f,0.0f,0.0f);		
			}
		}
		
		// Player 1 shoots on even playerOrder and player 2 on odd, so this draws the local ball
		// waiting at the launch point.
		if ((MainActivity.iamPlayer==1&&playerOrder%2==0)||(MainActivity.iamPlayer==2&&playerOrder%2==1))
		{
			drawer.drawCircle(centerX, newBallY*screenScale, ballSizes[rotatingNumber]*screenScale,1.0f,0.0f,0.0f,0.0f);		
			
		} else if (increaseNumberViaOpponent)
		{
			// The opponent's ball travels along the direction opponentBallStartRefAngle at
			// distance newBallY minus the circle center.
			float newPosX = (float) ((newBallY-bigCircleCenterY)*Math.cos(opponentBallStartRefAngle * Math.PI/180.0f))*screenScale+centerX;
			float newPosY = (float) ((newBallY-bigCircleCenterY)*Math.sin(opponentBallStartRefAngle * Math.PI/180.0f))*screenScale+bigCircleCenterY*screenScale;
			drawer.drawCircle(newPosX, newPosY, ballSizes[rotatingNumber]*screenScale,1.0f,0.0f,0.0f,0.0f);
		}

		if (finishedByTimeOut)
		{
			textSizeInfoInTheMiddle = 40;
			textInfoInTheMiddle = "Time Out";
		} else
		if (!finishedByOpponent)
		{
			if ((MainActivity.iamPlayer==1&&playerOrder%2==0)||(MainActivity.iamPlayer==2&&playerOrder%2==1))
			{
				textSizeInfoInTheMiddle = 70;
				// Countdown text: playerTime 49 shows 49/10+1 = 5.
				if (!increaseNumber) textInfoInTheMiddle = String.valueOf(playerTime/10+1);
			}
			
		}
		
		checkTexts();

	}
	
	@Override
	public void update(long nsDiff)
	{
		
		
		
		lineLengthTime+=nsDiff;
	
		if (checkFinishing()) return;
		
		// Converts nanoseconds to degrees for a rotationPeriod given in milliseconds per turn: 16
		// ms at a 4000 ms period gives 16*360/4000 = 1.44 degrees.
		float angleDiff = (nsDiff/2777.7778f);
		angleDiff/=rotationPeriod;

		if (directionClockwise)
			refAngle = normalizeAngle(refAngle+angleDiff);
		else
			refAngle = normalizeAngle(refAngle-angleDiff);
		
		float diffAngleBetweenRefs;

		if (increaseNumberViaOpponent)
		{
			if (directionClockwise)
				diffAngleBetweenRefs = normalizeAngle(refAngle+runBeforeAngle+opponentLastBallAngle-opponentBallStartRefAngle);
			else
				diffAngleBetweenRefs = normalizeAngle(opponentBallStartRefAngle-refAngle+runBeforeAngle-opponentLastBallAngle);
			// Maps the angle to the range -180 to 180 so a ball that has not started yet gets a
			// negative lead instead of a large one.
			if (diffAngleBetweenRefs>180) diffAngleBetweenRefs-=360;
			
			// One degree of rotation equals rotationPeriod/360 units of flight, the same one unit
			// per millisecond the local ball moves, so the opponent's ball reaches lastBallLength
			// just as its pin angle turns into place.
			newBallY = ballStartY - (rotationPeriod/360.0f)*diffAngleBetweenRefs;
			if (newBallY>ballStartY) newBallY = ballStartY;
			
			findBallPositions();
			
			newBallXPosition = (float) ((newBallY-bigCircleCenterY)*Math.cos(opponentBallStartRefAngle * Math.PI/180.0f))*screenScale+centerX;
			newBallYPosition = (float) ((newBallY-bigCircleCenterY)*Math.sin(opponentBallStartRefAngle * Math.PI/180.0f))*screenScale+bigCircleCenterY*screenScale;
			rotatingPosX[rotatingNumber] = newBallXPosition;
			rotatingPosY[rotatingNumber] = newBallYPosition;
			
				
			// A collision on the opponent's flight is only checked when the opponent reported a
			// failure or the bot is playing.
			if (opponentBallFailed||playingBot)
			if (!crashWhileRunning)
			{
				crashWhileRunning = isThereAnyCrash(rotatingNumber+1);
				if (crashWhileRunning)
				{
					if (vibrationEnabled)
					{
						((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
					}
					disableUpdateForAWhile(500);
				}
			}
			
			// opponent's ball has reached its pin position
			if (newBallY<bigCircleCenterY+lastBallLength)
			{
				
				newBallY = bigCircleCenterY+lastBallLength;
				// The bot's shot fails if the ball, snapped to its length, overlaps the big
				// circle.
				if (playingBot)
					opponentBallFailed = newBallY-ballSizes[rotatingNumber]<bigCircleCenterY+bigCircleSize;
				
				if (vibrationEnabled)
					if (!crashWhileRunning)
					{
						((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
					}

				if (soundEnabled)
					MainActivity.mpSecond.start();
				rotatingAngles[rotatingNumber] = opponentLastBallAngle;
				ballLineLengths[rotatingNumber] = lastBallLength;
				opponentLastBallAngle = -1;
				opponentLastBallNumber = -1;
				rotatingNumber++;
				increaseNumberViaOpponent = false;
				newBallY = ballStartY;
				playerOrder++;
				playerTime = playerTimeOutValue;
				
				findBallPositions();
				
				// No crash means the round continues with a timeout check; otherwise the
				// opponent's failure counts as a point for this player.
				if (!crashWhileRunning&&!isThereAnyCrash(rotatingNumber)&&!opponentBallFailed)
				{
					mHandler.postDelayed(checkTimeOut, 100);
				} else if (opponentBallFailed||playingBot)
				{
					finishedByOpponent = true;
					myScore++;
				}
				
				checkWhosTurn();
				

				touchEnabled = true;
			}
		}
		
		
		
		if (increaseNumber)
		{
			// Integer division drops the sub-millisecond part: 16,666,667 ns moves the ball 16
			// units.
			newBallY-= (nsDiff/1000000);
			int toPin = -1;
			if (!crashWhileRunning)
			{
				findBallPositions();
				
				
				rotatingPosX[rotatingNumber] = centerX;
				rotatingPosY[rotatingNumber] = newBallY*screenScale;
				
				crashWhileRunning = isThereAnyCrash();
				if (!crashWhileRunning)
				{
					toPin = isNewBallToPin();
					if (toPin!=-1)
					{
						// A pin crossing counts only once the ball has come up to that pin's tip;
						// a ball still beyond it flies on.
						if (newBallY>bigCircleCenterY+rotatingLineLengths[toPin])
						{
							toPin=-1;
						}
					}
				} else
				{
					if (vibrationEnabled)
					{
						((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
					}
					disableUpdateForAWhile(500);
				}
			}
			// The ball touched the big circle without catching a pin, which ends the round with a
			// point for the opponent.
			if (newBallY<bigCircleCenterY+bigCircleSize+ballSizes[rotatingNumber])
			{
				if (soundEnabled)
					MainActivity.mpSecond.start();
				
				ballLineLengths[rotatingNumber] = newBallY-bigCircleCenterY;
				increaseNumber = false;
				// The ball is at screen angle 90, so storing 90 minus refAngle keeps it there once
				// refAngle is added back.
				lastBallAngle = normalizeAngle(90-refAngle);
				lastBallLength = newBallY-bigCircleCenterY;
				rotatingAngles[rotatingNumber] = lastBallAngle;
				playerOrder++;
				findBallPositions();
				
				finishedByMe = true;
				
				rotatingNumber++;
				newBallY = ballStartY;
				opponentScore++;
				
				if (playingBot) lastBallAngle = -1;
				startSendingLastBallAngle();
				
				checkWhosTurn();
				
				
			} else if (toPin!=-1)
			{
				if (soundEnabled)
					MainActivity.mpSecond.start();
				
				increaseNumber = false;
				// A ball caught by a pin takes the pin's own angle, so it stays aligned with that
				// pin as it rotates.
				lastBallAngle = rotatingLineAngles[toPin];
				ballLineLengths[rotatingNumber] = newBallY-bigCircleCenterY;
				lastBallLength = newBallY-bigCircleCenterY;
				rotatingAngles[rotatingNumber] = lastBallAngle;
				playerOrder++;
				
				rotatingNumber++;
				newBallY = ballStartY;
				
				findBallPositions();
				
				shotBot(0);
				
				if (playingBot) lastBallAngle = -1;
				
				checkWhosTurn();
				
				startSendingLastBallAngle();
			
			}
			
		}
		
		findBallPositions();
	
	}

	
	/**
	 * Compares the ball at index rotatingNumber with every placed ball: centers 30 apart with
	 * radii 20 and 15 at scale 1 overlap because 30 < 35.
	 */
	protected boolean isThereAnyCrash()
	{
		int Count;
		boolean isThereCrash = false;
		
		for (Count=0;Count<rotatingNumber;Count++)
		{
			float diffX = rotatingPosX[Count]-rotatingPosX[rotatingNumber];
			float diffY = rotatingPosY[Count]-rotatingPosY[rotatingNumber];
			
			float diff = (float) Math.sqrt(diffX*diffX+diffY*diffY);
			
			if (diff<(ballSizes[Count]+ballSizes[rotatingNumber])*screenScale)
			{
				isThereCrash = true;
			} 

		}

		return isThereCrash;
	}
	
	// returns the pin that crossed the shooting line since the previous call, or -1
	protected int isNewBallToPin()
	{
		float fullAngle;
		float previousAngle;
		
		// Reports a crossing when a pin's current angle passes one degree before the vertical
		// shooting line at 90, on the side set by the rotation direction; only the first matching
		// pin is returned.
		if (previousRefAngle!=-1)
		for (int i=0;i<NUMBER_OF_PINS;i++)
		{
			fullAngle = normalizeAngle(rotatingLineAngles[i]+refAngle);
			previousAngle = normalizeAngle(rotatingLineAngles[i]+previousRefAngle);
			if (directionClockwise)
			{
				// Example: a pin at 88.5 on the previous call and 89.9 now has crossed 89
				// clockwise.
				if (previousAngle<=89&&fullAngle>=89)
				{
					previousRefAngle = refAngle;
					return i;
				}
			}
			else
			{
				if (previousAngle>=91&&fullAngle<=91)
				{
					previousRefAngle = refAngle;
					return i;
				}
			}
		}
		previousRefAngle = refAngle;
		return -1;
	}

	
	@Override
	public void restart()
	{
	
		// Must run before rotatingNumber is reset, because it uses the count of balls shot in the
		// round just ended.
		shiftUsedBalls();
		
		finishedByMe = false;
		finishedByOpponent = false;
		finishedByTimeOut = false;
		increaseNumber = false;
		crashWhileRunning = false;
		opponentBallFailed = false;
		playerTime = playerTimeOutValue;
		// Both devices take the estimated server time in whole seconds modulo 360, so the round
		// starts from the same angle on each side.
		refAngle = ((System.nanoTime()-MainActivity.systemFirstTime)/1000000+MainActivity.serverFirstTime)/1000%360;
		if (!isItMyTurn())
		{
			shotBot(0);
		}
		
		checkWhosTurn();
		
		setUpdateEnabled(true);
		
		mHandler.postDelayed(checkTimeOut, 100);
		
		rotatingNumber = 0;
		
		touchEnabled = true;
	}
	
	@Override
	protected float findBotAngle()
	{
		int whichPin;
		int whichLength;
		boolean selectedPointCrashes;
		do
		{
			selectedPointCrashes = false;
			whichPin = (int) (Math.random()*NUMBER_OF_PINS);
			// Picks a length from 200 up to the pin's tip: pin 7 with tip 310 gives 200 to 309.
			whichLength = (int) (Math.random()*(pinLineLengths[whichPin%pinLineLengths.length]-200))+200;
			for (int Count=0;Count<rotatingNumber;Count++)
			{
				// Rejects a point whose distance along the same pin lies closer to an existing
				// ball than their two radii combined.
				if ((int)rotatingAngles[Count]==rotatingLineAngles[whichPin])
				{
					if (Math.abs(ballLineLengths[Count]-whichLength)<ballSizes[rotatingNumber]+ballSizes[Count])
						selectedPointCrashes = true;
				}
				
			}
		} while (selectedPointCrashes);
		
		
		// Jitter of -50 to +49, capped at the pin tip but not floored, so the bot's final length
		// can fall below 200.
		whichLength+=(int)(Math.random()*100)-50;
		if (whichLength>pinLineLengths[whichPin%pinLineLengths.length]) whichLength = pinLineLengths[whichPin%pinLineLengths.length];
		
		lastBallLength = whichLength;
		calculateRunBeforeAngle();
		
		return rotatingLineAngles[whichPin];
	}
	
	@Override
	protected void calculateRunBeforeAngle()
	{
		// Degrees the circle turns while a ball flies from ballStartY to lastBallLength, at one
		// unit per millisecond.
		runBeforeAngle = (ballStartY - bigCircleCenterY - lastBallLength)*360/rotationPeriod;
	}
	
	@Override
	protected void shotBot(int delay)
	{
		if (playingBot)
		{
			// The bot waits between base and twice the base milliseconds, where base is 1400 plus
			// 100 per ball: with 3 balls, 1700 to 3399.
			int time = (int)(Math.random()*(rotatingNumber*100+1400)+(rotatingNumber*100+1400));
			opponentLastBallNumber = -1;
			opponentLastBallAngle = findBotAngle();
			mHandler.postDelayed(shotBotThread, time);
			botShotSentToServer = false;
		}
		
	}
	
	@Override
	protected void sendLastBallMessage()
	{
		isSendingMessage = true;
		// An angle of 1000 marks a timeout instead of a landed ball.
		if (lastBallAngle==1000)
			MainActivity.webSocket.send("TimeOut");
		else
			MainActivity.webSocket.send("LastBall;"+String.valueOf(playerOrder)+";"+String.valueOf(lastBallAngle)+";"+String.valueOf(lastBallLength)+";"+(isGameFinishedByMeResult?"TRUE":"FALSE"));
	}

	@Override
	protected void handleLastBallMessage(String message)
	{
    	String []data = message.split(";");
		try
	    {
	    // Fields are order, angle, length and the failure flag after the leading tag; any other
	    // field count is ignored.
	    if (data.length==5)
		{
	    	// All parses happen before any field is stored, so a bad number leaves state unchanged
	    	// and sends no acknowledgement.
	    	int number = Integer.parseInt(data[1]);
			float angle = Float.parseFloat(data[2]);
			float length = Float.parseFloat(data[3]);
			opponentBallFailed = data[4].equals("TRUE");
			opponentLastBallNumber = number;
			opponentLastBallAngle = angle;
			lastBallLength = length;
			calculateRunBeforeAngle();
			MainActivity.webSocket.send("IGotLast");
		}
	    } catch (Exception e)
	    {
	    }	
	}
	
	@Override
	protected void shiftUsedBalls()
	{
		// Moves the sizes after the used ones to the front: with 10 sizes and 4 used, entries 0 to
		// 5 take the old entries 4 to 9 and entries 6 to 9 keep their old values.
		for (int Count=0;Count<ballSizes.length-rotatingNumber;Count++)
		{
			ballSizes[Count] = ballSizes[rotatingNumber+Count];
		}
	}

}
