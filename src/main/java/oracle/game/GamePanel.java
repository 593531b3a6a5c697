/*
 * Runs a two-player timing game on a SurfaceView. Eight balls sit on spokes of a wheel that turns
 * once every 4000 ms, and the player whose turn it is taps to fire a ball upward; the ball sticks
 * where it meets the wheel, and a round ends when two attached balls overlap. update advances the
 * rotation and the flying ball from elapsed nanoseconds, and draw renders the state. Turns
 * alternate by the parity of playerOrder. Opponent shots arrive through handleWebSocketMessage, or
 * come from shotBot in bot games, and a Handler drives the countdown, resend and polling runnables
 * until a player reaches three points.
 */
package oracle.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GamePanel extends SurfaceView implements SurfaceHolder.Callback {

    public Context mContext;
    private Activity mActivity;
    private MainThread thread;
    private Paint paint=new Paint();
    /**
     * When true, opponent shots are produced locally by shotBot instead of arriving over the
     * socket, and no state polling or angle resending is done.
     */
    public boolean playingBot=false; //or Human
    public boolean created=false;

    /**
     * Static, so it is shared by every panel. initVariables sets it; finishActivity and finishGame
     * clear it. While it is false, checkTimeOut and checkMyState stop reposting and
     * checkOpponentNewBall posts finishActivity instead.
     */
    private static boolean gameIsRunning=false;

    /**
     * Scratch copy that findBotAngle sorts, so the live rotatingAngles order is left untouched.
     */
    private float []angles=new float[100];
    /**
     * Offsets in degrees of the attached balls relative to refAngle. Only the first rotatingNumber
     * entries are in use, and the array size caps how many balls one round can hold.
     */
    private float []rotatingAngles=new float[100];
    private float []rotatingPosX=new float[100];
    private float []rotatingPosY=new float[100];

    /**
     * Pixels per design unit. Layout uses a 1000 by 1000 design space scaled by the smaller of
     * width/1000 and height/1000.
     */
    private float screenScale=1; //in portrait mode

    private float ballSize=20;
    private float bigCircleSize=150;
    private float bigCircleCenterY=500;
    /**
     * A fired ball starts at this design y and sticks once it passes bigCircleCenterY+lineLength
     * (850), so it travels 100 units.
     */
    private float ballStartY=950;
    private float lineLength=350;
    private int rotatingNumber=0;
    /**
     * 4000 ms per turn of the wheel is 0.09 degrees per millisecond.
     */
    private float rotationPeriod=4000;  //milisecond for a full cycle
    private boolean increaseNumber=false;
    public boolean finishedByMe=false;
    public boolean finishedByOpponent=false;
    public boolean finishedByTimeOut=false;
    private float refAngle=0;
    /**
     * True while an opponent ball is being animated toward the wheel.
     */
    private boolean increaseNumberViaOpponent=false;
    /**
     * Degrees the wheel turns while a ball flies from ballStartY to the spoke tip at 1 unit per
     * ms: (950-500-350)*360/4000 = 9.
     */
    private float runBeforeAngle=0;
    /**
     * Counts shots and timeouts in the whole game. Even values are player 1's turn and odd values
     * player 2's. It is also reported as experience on the result screen.
     */
    private int playerOrder=0;

    private int myScore=0;
    private int opponentScore=0;

    /**
     * Turn countdown in 100 ms ticks, shown as playerTime/10+1 seconds.
     */
    private int playerTime=0;

    /**
     * Angle of my last attached ball that the peer has not yet acknowledged; -1 means nothing is
     * pending.
     */
    public float lastBallAngle=-1;
    public int opponentLastBallNumber=-1;
    public float opponentLastBallAngle=-1;
    private float opponentBallStartRefAngle=-1;

    private boolean iWin=false;
    private boolean iLost=false;
    private boolean finishingActivity =false;

    private long previousTime;
    private Handler mHandler;


    /**
     * Overwritten with 99 in initVariables, which is 99 ticks, about 9.9 seconds per turn.
     */
    private int playerTimeOutValue=69;
    /**
     * Counts down only on my own turn, reposting every 100 ms. At zero it ends the round locally,
     * tells the peer "TimeOut" and credits the opponent. When it is not my turn, neither branch
     * runs and the chain stops.
     */
    private Runnable checkTimeOut = new Runnable() {
        @Override
        public void run() {
            if(gameIsRunning==false)
                return;
            // Player 1 owns even turns and player 2 odd ones.
            if(MainActivity.iamPlayer==1&&playerOrder%2==0){
                if(playerTime>0) {
                    playerTime--;
                    mHandler.postDelayed(checkTimeOut, 100);
                }
                else {
                    makeGameTimedOut();
                    MainActivity.webSocket.send("TimeOut");
                    opponentScore++;
                }

            }
            if(MainActivity.iamPlayer==2&&playerOrder%2==1){
                if(playerTime>0) {
                    playerTime--;
                    mHandler.postDelayed(checkTimeOut, 100);
                }
                else {
                    makeGameTimedOut();
                    MainActivity.webSocket.send("TimeOut");
                    opponentScore++;
                }
            }
        }
    };

    /**
     * Undoes the main-thread priority boost from the constructor, stops the render thread, closes
     * the activity and tells the server the game is over.
     */
    private Runnable finishActivity = new Runnable() {
        @Override
        public void run() {
            mContext.getMainLooper().getThread().setPriority(Thread.NORM_PRIORITY);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            thread.setRunning(false);
            mActivity.finish();
            MainActivity.webSocket.send("GameFinished");
            gameIsRunning=false;
        }
    };

    /**
     * Every 5 s in online games this asks the server for my state. A "state_" reply other than
     * state_PLAYING is treated as a loss in handleWebSocketMessage.
     */
    private Runnable checkMyState = new Runnable() {
        @Override
        public void run() {
            if(gameIsRunning==false)
                return;
            if(playingBot==false) {
                MainActivity.webSocket.send("MyState?");
                mHandler.postDelayed(checkMyState, 5000);
            }
        }
    };


    /**
     * Polls every 100 ms for a reported opponent ball that is the next one to apply. The peer
     * sends its rotatingNumber-1 after attaching, so a peer with 9 balls sends 8, which matches
     * our 8. Only one animation starts at a time.
     */
    private Runnable checkOpponentNewBall = new Runnable() {
        @Override
        public void run() {
            if(opponentLastBallNumber==rotatingNumber&&opponentLastBallAngle!=-1&&increaseNumberViaOpponent==false){
                //opponent numbering right
                increaseNumberViaOpponent=true;
                // Direction from which the opponent ball is drawn approaching. update subtracts it
                // again, so the flight starts at -20 degrees of wheel travel.
                opponentBallStartRefAngle=normalizeAngle(opponentLastBallAngle+refAngle+runBeforeAngle+20);
                Vibrator mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                mVibrator.vibrate(50);
            }

            // Once the game stops, this poll is the path that posts finishActivity.
            if(gameIsRunning==true)
                mHandler.postDelayed(checkOpponentNewBall, 100);
            else
                mHandler.post(finishActivity);
        }
    };


    /**
     * Resends my last shot every 5 s as "LastBall;index;angle;TRUE|FALSE", where index =
     * rotatingNumber-1 is the slot of the ball just attached and the flag says whether it caused
     * my crash. The chain stops when "IGotLast" resets lastBallAngle to -1.
     */
    private Runnable sendingLastAngle = new Runnable() {
        @Override
        public void run() {
            if(MainActivity.webSocket.isConnected&&lastBallAngle!=-1&&playingBot==false) {
                MainActivity.webSocket.send("LastBall;" + String.valueOf(rotatingNumber - 1) + ";" + String.valueOf(lastBallAngle) + ";" +
                        (finishedByMe == true ? "TRUE" : "FALSE"));
                mHandler.postDelayed(sendingLastAngle, 5000);
            }
        }
    };

    /**
     * The bot waits until its chosen angle, turned by the current rotation, lies between a random
     * bound of 100 to 150 degrees and 300 degrees, checking every 50 ms. It then sets the ball
     * number that checkOpponentNewBall waits for.
     */
    private Runnable shotBotThread = new Runnable() {
        @Override
        public void run() {
            if(normalizeAngle(refAngle+opponentLastBallAngle)>(100+Math.random()*50)&&
                    normalizeAngle(refAngle+opponentLastBallAngle)<300){
                opponentLastBallNumber=rotatingNumber;
            }
            else
                mHandler.postDelayed(shotBotThread, 50);
        }
    };



    /**
     * The Handler is bound to the constructing thread's looper, so every runnable here runs on
     * that thread. The MainThread made here is replaced in surfaceCreated.
     */
    public GamePanel(Context context, Activity act) {
        super(context);

        //add callback
        mContext=context;
        mActivity=act;
        getHolder().addCallback(this);

        thread = new MainThread(getHolder(), this);
        mHandler=new Handler();


        //make gamePanel focusable
        setFocusable(true);

        // Raised here and lowered back in finishActivity and finishGame.
        context.getMainLooper().getThread().setPriority(Thread.MAX_PRIORITY);

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


    }

    /**
     * The loop body runs once, because retry is cleared whether or not join was interrupted.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        while(retry) {
            try {
                //stop
                thread.setRunning(false);
                thread.join();
            } catch(InterruptedException e) {e.printStackTrace();}
            retry = false;
        }

    }//surfaceDestroyed

    /**
     * Messages containing "LastBall" must split into exactly four fields. Parse errors are
     * ignored, and a parsed shot is acknowledged with "IGotLast". The contains test comes first,
     * so any text containing "LastBall" takes that branch.
     */
    public void handleWebSocketMessage(String text){
        if(text.contains("LastBall")){
            String []res=text.split(";");
            if(res.length==4) {
                try {
                    int num=Integer.parseInt(res[1]);
                    float angle=Float.parseFloat(res[2]);
                    opponentLastBallNumber=num;
                    opponentLastBallAngle=angle;
                    MainActivity.webSocket.send("IGotLast");
                } catch (Exception e){
                }
            }
        }
        else if(text.equals("TimeOut")){
            makeGameTimedOut();
            myScore++;
            playerTime=playerTimeOutValue;
            mHandler.postDelayed(checkTimeOut, 1000);
        }
        else if(text.equals("IGotLast")){
            lastBallAngle=-1;
        }
        else if(text.equals("YouWin")){
            iWin=true;
        }
        else if(text.equals("YouLost")){
            iLost=true;
        }
        else if(text.contains("state_")&&text.equals("state_PLAYING")!=true){
            //opponent exited game
            iLost=true;
        }
    }

    /**
     * Resets everything for a new game. runBeforeAngle is computed first from the current
     * rotationPeriod.
     */
    private void initVariables(){
        runBeforeAngle=(ballStartY-bigCircleCenterY-lineLength)*360/rotationPeriod;
        previousTime=System.nanoTime();

        rotationPeriod=4000;
        increaseNumber=false;
        newBallY=ballStartY;
        finishedByMe=finishedByOpponent=finishedByTimeOut=false;

        // Milliseconds on a clock shared with the server: local time elapsed since systemFirstTime
        // plus serverFirstTime. Both devices therefore derive the same wheel angle; for example,
        // 10000 ms gives 10000%4000 = 2000, which is 180 degrees.
        long timeScale=(System.nanoTime()-MainActivity.systemFirstTime)/1000000+MainActivity.serverFirstTime;
        refAngle=(timeScale%rotationPeriod)*360/rotationPeriod;

        increaseNumberViaOpponent=false;

        playerOrder=0;
        myScore=opponentScore=0;
        lastBallAngle=-1;
        opponentLastBallNumber=-1;
        opponentLastBallAngle=-1;
        opponentBallStartRefAngle=-1;

        iWin=false;
        iLost=false;
        finishingActivity =false;

        playerTimeOutValue=99;
        playerTime=playerTimeOutValue;

        int Count;
        for(Count=0;Count<100;Count++) {
            rotatingAngles[Count]=0;
        }

        // Eight evenly spaced balls at 0, 45, ... 315 degrees.
        rotatingNumber=8;
        for(Count=0;Count<rotatingNumber;Count++) {
            rotatingAngles[Count]=Count*360/rotatingNumber;
        }
        gameIsRunning=true;
    }

    /**
     * For a 1080 by 1920 view, Sx = 1.08 and Sy = 1.92, so the scale is 1.08. centerX is half the
     * width in pixels, not design units.
     */
    private void findScreenScale(){
        float Sx=getWidth()/1000.0f;
        float Sy=getHeight()/1000.0f;
        if(Sy<Sx)
            Sx=Sy;
        screenScale=Sx;
        centerX=getWidth()/2;
    }

    /**
     * Runs initVariables, then sizes the layout, starts a fresh render thread and the polling
     * chains. Only player 1 starts a countdown, since turn 0 is theirs. Player 2's countdown
     * starts when an opponent ball attaches or a TimeOut arrives.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initVariables();

        findScreenScale();

        //start runThread, a new one each time, since a finished thread cannot start again
        thread = new MainThread(getHolder(), this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setRunning(true);
        thread.start();

        mHandler.postDelayed(checkOpponentNewBall, 500);
        mHandler.postDelayed(checkMyState, 5000);

        if(MainActivity.iamPlayer==1){
            playerTime=playerTimeOutValue;
            mHandler.postDelayed(checkTimeOut, 100);
        }

        myTypeface = Typeface.createFromAsset(mContext.getAssets(),"fonts/zapfino.ttf");
        created=true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //touched on the screen
            if(finishedByTimeOut==true)
                return super.onTouchEvent(event);
            // && binds tighter than ||, so this is true exactly on my own turn.
            if(MainActivity.iamPlayer==1&&playerOrder%2==0||MainActivity.iamPlayer==2&&playerOrder%2==1)
                increaseNumber=true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Wraps by a single 360, e.g. 370 becomes 10 and -20 becomes 340. Inputs must lie in [-360,
     * 720) to land in [0, 360).
     */
    private float normalizeAngle(float ang){
        if(ang>=360)
            ang=ang-360;
        if(ang<0)
            ang=360+ang;
        return ang;
    }

    /**
     * Ends the round and passes the turn. In bot games it also schedules a bot shot after 5 to 8
     * s.
     */
    private void makeGameTimedOut(){
        finishedByTimeOut=true;
        playerOrder++;
        if(playingBot==true)
            shotBot((int)(Math.random()*3000+5000));
    }

    private void startSendingLastBallAngle(){
        mHandler.post(sendingLastAngle);
    }


    private void switchGameResult(){
        //change activity to gameResult
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(mContext, GameResult.class);
                myIntent.putExtra("myscore", myScore);
                myIntent.putExtra("oppscore", opponentScore);
                // A win reports playerOrder, anything else a quarter of it by integer division,
                // e.g. 10 gives 2.
                myIntent.putExtra("exp", iWin==true?playerOrder:playerOrder/4);
                mContext.startActivity(myIntent);
                // The activity is finished 500 ms after the result screen is started.
                mHandler.postDelayed(finishActivity,500);
            }
        });
    }


    private float centerX;
    private float newBallY;
    private Typeface myTypeface;


    /**
     * Advances the game by the real time since the last call, so speed does not depend on frame
     * rate.
     */
    public void update() {
        long timeDiff=System.nanoTime()-previousTime;
        previousTime=System.nanoTime();

        if(finishedByMe==false&&finishedByOpponent==false&&finishedByTimeOut==false) {
            // Long arithmetic keeps 360*ns from overflowing an int. A 16 ms frame gives
            // 360*16000000/1000000/4000 = 1.44 degrees.
            refAngle+=360L*timeDiff/1000000/rotationPeriod;

            refAngle=normalizeAngle(refAngle);

            if(increaseNumberViaOpponent==true){
                //opponent is one step before player
                float opAngle=normalizeAngle(refAngle+runBeforeAngle+opponentLastBallAngle-opponentBallStartRefAngle);
                if(opAngle>180)
                    opAngle=opAngle-360; //go to negative space
                newBallY=ballStartY-rotationPeriod/360*opAngle;

                if(newBallY>ballStartY)
                    newBallY=ballStartY;
                if(newBallY<bigCircleCenterY+lineLength){
                    //clash with circle
                    Vibrator mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    mVibrator.vibrate(300);
                    // The ball is stored at the angle the opponent reported, so both wheels hold
                    // the same layout.
                    rotatingAngles[rotatingNumber]=opponentLastBallAngle;
                    opponentLastBallAngle=-1;
                    opponentLastBallNumber=-1;
                    rotatingNumber++;
                    increaseNumberViaOpponent=false;
                    newBallY=ballStartY;
                    // The turn passes to me, and the countdown restarts from full.
                    playerOrder++;
                    mHandler.postDelayed(checkTimeOut, 100);
                    playerTime=playerTimeOutValue;
                    findBallPositions();
                    // A crash after the opponent's shot loses the round for them.
                    if(isThereAnyCrash()==true) {
                        //player finished
                        finishedByOpponent=true;
                        myScore++;
                    }
                }
            }
            if(increaseNumber){    //starting new ball
                // The ball rises one design unit per millisecond.
                newBallY=newBallY-(timeDiff/1000000);
                if(newBallY<bigCircleCenterY+lineLength){
                    //clash with circle
                    rotatingAngles[rotatingNumber]=90-refAngle;
                    if(rotatingAngles[rotatingNumber]<0)
                        rotatingAngles[rotatingNumber]+=360;
                    lastBallAngle=rotatingAngles[rotatingNumber];
                    newBallY=ballStartY;
                    rotatingNumber++;
                    increaseNumber=false;
                    startSendingLastBallAngle();
                    playerOrder++;
                    findBallPositions();
                    // My crash gives the bot a longer 5 to 8 s delay than the usual 2 to 5 s.
                    if(isThereAnyCrash()==true) {
                        //player finished
                        finishedByMe =true;
                        opponentScore++;
                        shotBot((int)(Math.random()*3000+5000));
                    }
                    else
                        shotBot((int)(Math.random()*3000+2000));
                    if(playingBot==true) {
                        // No acknowledgement comes in bot games, so the pending angle is cleared
                        // here.
                        lastBallAngle = -1;
                    }
                }
            }
            findBallPositions();
        }
        else{
            // After my own crash this waits until the peer acknowledged the shot (lastBallAngle ==
            // -1). Updates are then paused for 2 s before restart, and three points ends the game.
            if(finishedByOpponent==true||finishedByTimeOut==true||(finishedByMe==true&&lastBallAngle==-1)) {

                //pause updates, then restart the round after a delay
                try {
                    thread.updateEnabled=false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            thread.updateEnabled=true;
                            restart();
                            iWin= myScore >= 3;
                            iLost= opponentScore >= 3;
                        }
                    }, 2000);
                }
                catch (Exception ex){
                }
            }
        }//else not me playing or dead
    }//update


    /**
     * Copies all 100 slots, including unused zeros, and sorts them. It then finds the widest gap
     * between neighbours among the first rotatingNumber+1 entries and aims at its middle. The
     * offset of up to 15 degrees either way is cubed, so it is biased toward zero. It returns 45
     * if no gap is positive.
     */
    private float findBotAngle(){
        int Count;
        for(Count=0;Count<rotatingAngles.length;Count++)
            angles[Count]=rotatingAngles[Count];
        Misc.quickSort(angles, 0, rotatingAngles.length-1);

        float maxAngle=0;
        float botAngle=45;
        for(Count=0;Count<rotatingNumber;Count++){
            if(angles[Count]-angles[Count+1]>maxAngle) {
                double rnd = Math.pow(Math.random(), 3);
                if(Math.random()>0.5)
                    rnd *= -1.0f;
                maxAngle=angles[Count]-angles[Count+1];
                botAngle=angles[Count+1]+(angles[Count]-angles[Count+1])/2+(float)(15*rnd);
            }
        }

        return botAngle;
    }
    private void shotBot(int delay){
        if(playingBot==true){
            // 0 never matches rotatingNumber, which is at least 8, so nothing launches until
            // shotBotThread sets the real number.
            opponentLastBallNumber=0;
            opponentLastBallAngle=findBotAngle();
            mHandler.postDelayed(shotBotThread, delay);
        }
    }

    /**
     * Checks every pair of attached balls; they crash when their centres are closer than two ball
     * radii in pixels.
     */
    private boolean isThereAnyCrash(){
        boolean isThereCrash=false;
        int Count,Count1;
        for(Count=0;Count<rotatingNumber;Count++){
            for(Count1=Count+1;Count1<rotatingNumber;Count1++){
                float diffX=rotatingPosX[Count]-rotatingPosX[Count1];
                float diffY=rotatingPosY[Count]-rotatingPosY[Count1];
                float diff=(float)Math.sqrt(diffX*diffX+diffY*diffY);
                if(diff<ballSize*screenScale*2)
                    isThereCrash=true;
            }
        }
        return isThereCrash;
    }
    private void findBallPositions(){
        int Count;
        for(Count=0;Count<rotatingNumber;Count++){
            // Polar to screen coordinates. The angle is measured from +x and turns clockwise on
            // screen because y points down.
            rotatingPosX[Count]=(float)(Math.cos((rotatingAngles[Count]+refAngle)*Math.PI/180)*lineLength*screenScale)+centerX;
            rotatingPosY[Count]=(float)(Math.sin((rotatingAngles[Count]+refAngle)*Math.PI/180)*lineLength*screenScale)+bigCircleCenterY*screenScale;
        }
    }

    private Rect rct;
    private boolean drawScoreBoard=true;
    public long prevTime=0;
    public long fpsValue=0;
    @Override
    public void draw(Canvas canvas){
        // A win or loss switches to the result screen once and stops the thread's update and draw
        // work. Otherwise it draws the scoreboard, wheel, flying ball and countdown.
        if(canvas!=null) {
            if(iWin){
                if(finishingActivity==false){
                    switchGameResult();
                    finishingActivity =true;
                    thread.updateEnabled=false;
                    thread.drawingEnabled =false;
                }
            }
            else if(iLost){
                if(finishingActivity==false){
                    switchGameResult();
                    finishingActivity =true;
                    thread.updateEnabled=false;
                    thread.drawingEnabled =false;
                }
            }
            else {
                if (drawScoreBoard == true) {
                    if (canvas.isHardwareAccelerated())
                        paint.setColor(Color.rgb(255, 0, 0));
                    else
                        paint.setColor(Color.rgb(224, 229, 224));
                    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

                    paint.setTypeface(myTypeface);
                    paint.setFakeBoldText(true);
                    paint.setTextSize(70 * screenScale);
                    paint.setColor(Color.rgb(0, 0, 255));
                    rct = Misc.getTextBounds(MainActivity.myName, paint);
                    canvas.drawText(MainActivity.myName, 200 * screenScale - rct.width() / 2 - rct.left,
                            950 * screenScale - rct.top, paint);
                    rct = Misc.getTextBounds(MainActivity.opponentName, paint);
                    canvas.drawText(MainActivity.opponentName, 800 * screenScale - rct.width() / 2 - rct.left,
                            950 * screenScale - rct.top, paint);

                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setFakeBoldText(false);
                    rct = Misc.getTextBounds(String.valueOf(myScore), paint);
                    canvas.drawText(String.valueOf(myScore), 200 * screenScale - rct.width() / 2 - rct.left,
                            950 * screenScale - rct.top + rct.height() + 30 * screenScale, paint);
                    rct = Misc.getTextBounds(String.valueOf(opponentScore), paint);
                    canvas.drawText(String.valueOf(opponentScore), 800 * screenScale - rct.width() / 2 - rct.left,
                            950 * screenScale - rct.top + rct.height() + 30 * screenScale, paint);

                    // fpsValue is drawn at fixed pixel coordinates, unscaled.
                    canvas.drawText(String.valueOf((int) fpsValue), 100, 100, paint);
                }


                //draw big circle
                paint.setColor(Color.BLACK);
                canvas.drawCircle(centerX, bigCircleCenterY * screenScale, bigCircleSize * screenScale, paint);
                //draw line

                paint.setStrokeWidth(5 * screenScale);
                int Count;
                for (Count = 0; Count < rotatingNumber; Count++) {
                    canvas.drawLine(centerX, bigCircleCenterY * screenScale, rotatingPosX[Count], rotatingPosY[Count], paint);
                }
                paint.setStrokeWidth(1);
                //draw balls on big circle
                for (Count = 0; Count < rotatingNumber; Count++) {
                    paint.setColor(Color.BLACK);

                    // The newest ball is red, except while only the eight starting balls exist.
                    if (Count == rotatingNumber - 1 && Count != 7)
                        paint.setColor(Color.rgb(255, 0, 0));
                    canvas.drawCircle(rotatingPosX[Count], rotatingPosY[Count], ballSize * screenScale, paint);
                }
                //draw new ball
                if(((MainActivity.iamPlayer==1&&playerOrder%2==0)||(MainActivity.iamPlayer==2&&playerOrder%2==1))) {
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(centerX, newBallY * screenScale, ballSize * screenScale, paint);
                }
                else{
                    if(increaseNumberViaOpponent==true){
                        paint.setColor(Color.rgb(255,0,0));
                        // The opponent ball is drawn along opponentBallStartRefAngle at distance
                        // newBallY-bigCircleCenterY from the centre, so it approaches from that
                        // side.
                        float x1=(float)((newBallY-bigCircleCenterY)*Math.cos(opponentBallStartRefAngle*Math.PI/180))*screenScale+centerX;
                        float y1=(float)((newBallY-bigCircleCenterY)*Math.sin(opponentBallStartRefAngle*Math.PI/180))*screenScale+bigCircleCenterY*screenScale;
                        canvas.drawCircle(x1,y1, ballSize*screenScale, paint);
                    }
                }

                if (finishedByTimeOut == true) {
                    paint.setColor(Color.rgb(255, 255, 255));
                    paint.setTextSize(70 * screenScale);
                    rct = Misc.getTextBounds("Time Out", paint);
                    canvas.drawText("Time Out", centerX - rct.width() / 2 - rct.left, bigCircleCenterY * screenScale - rct.height() / 2 - rct.top, paint);
                } else if (finishedByOpponent == false) {
                    if ((MainActivity.iamPlayer == 1 && playerOrder % 2 == 0 ||
                            MainActivity.iamPlayer == 2 && playerOrder % 2 == 1)) {
                        paint.setColor(Color.rgb(255, 255, 255));
                        // In the last three seconds the number is red for 8 of every 10 ticks,
                        // which makes it blink.
                        if (playerTime <= 30 && playerTime % 10 >= 2)
                            paint.setColor(Color.rgb(255, 0, 0));
                        paint.setTextSize(100 * screenScale);
                        // 99 ticks shows 10, and 0 shows 1.
                        rct = Misc.getTextBounds(String.valueOf(playerTime / 10 + 1), paint);
                        canvas.drawText(String.valueOf(playerTime / 10 + 1), centerX - rct.width() / 2 - rct.left, bigCircleCenterY * screenScale - rct.height() / 2 - rct.top, paint);
                    }
                }
            }//else game still running
        }//canvas not null
    }



    /**
     * Starts a new round but keeps the scores and playerOrder. It resets the wheel to eight balls,
     * refills the countdown and resyncs refAngle to the shared clock.
     */
    public void restart(){
        finishedByMe=finishedByOpponent=finishedByTimeOut=false;
        rotatingNumber=8;
        increaseNumber=false;
        int Count;
        for(Count=0;Count<100;Count++) {
            rotatingAngles[Count]=0;
        }
        for(Count=0;Count<rotatingNumber;Count++) {
            rotatingAngles[Count]=Count*360/rotatingNumber;
        }


        playerTime=playerTimeOutValue;


        long timeScale=(System.nanoTime()-MainActivity.systemFirstTime)/1000000+MainActivity.serverFirstTime;
        refAngle=(timeScale%rotationPeriod)*360/rotationPeriod;


        previousTime=System.nanoTime();

    }

    /**
     * Stops the render thread and clears gameIsRunning. The next checkOpponentNewBall tick then
     * posts finishActivity.
     */
    public void finishGame(){
        mContext.getMainLooper().getThread().setPriority(Thread.NORM_PRIORITY);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        thread.setRunning(false);


        gameIsRunning=false;
    }

}
