package oracle.game;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

//This is the thread causing the game to update
public class MainThread extends Thread {

    /**
     * Set from outside through setRunning. The loop also clears it itself on any exception.
     */
    private volatile boolean running;
    private SurfaceHolder surfaceHolder;
    private GamePanel gamePanel;
    private static boolean updating = false;

    public boolean updateEnabled = true, drawingEnabled = true;
    public static Canvas canvas;

    public MainThread(SurfaceHolder surfaceHolder, GamePanel gamePanel) {
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        long secondStartTime = 0, lastFrameTime = 0;
        Canvas canvas = null;

        //Frames counted in the current second
        int frameCount = 0;

        while (running) {
            try {
                //Limit the frame rate (one frame every 15 ms)
                long now = System.nanoTime();
                // Spins until 15 ms (15E6 ns) have passed since the last frame, capping the loop
                // near 66 frames per second.
                if (now <= lastFrameTime+15E6) continue;
                lastFrameTime = now;

                //Measure time
                frameCount++;
                // Once per second the frame count is stored in gamePanel.fpsValue, e.g. 66 at the
                // full rate.
                if (now > secondStartTime + 1E9) {
                    gamePanel.fpsValue = frameCount;
                    frameCount = 0;
                    secondStartTime = now;
                }

                //Draw canvas
                if (drawingEnabled) {
                    try {
                        canvas = surfaceHolder.lockCanvas(null);
                        // Update and draw run under the holder's lock, together with any other
                        // code that synchronizes on it.
                        synchronized (surfaceHolder) {
                            //Update game
                            if (updateEnabled) gamePanel.update();
                            gamePanel.draw(canvas);
                        }
                    } finally {
                        if (canvas != null)
                            surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }catch (Exception e){
                // Any exception in a frame ends the loop for good.
                running = false;
            }
        }
    }

    public void setRunning(boolean value){
        running = value;
    }
}
