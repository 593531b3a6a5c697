/*
 * Runs a game loop on a GLSurfaceView set to render only when requested. setEnabled starts a
 * background thread that requests a frame about every 10 ms. Each frame, the renderer measures
 * elapsed time, keeps an FPS count and passes a frame delta to GameHandler.update, then calls draw
 * with the shared GLDrawer. onSurfaceChanged sets a projection where the z=0 plane spans ±36 units
 * vertically and sizes the drawer to match. Touch events go to the GameHandler before the
 * superclass sees them. mEnabled and mUpdateThread are volatile because the GUI thread, the ticker
 * thread and the GL thread all read them.
 */
package oracle.game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLGameView extends GLSurfaceView
{
	private final GLGameRenderer mRenderer;
	private int mFPSValue = 0;
	private volatile boolean mEnabled = false;
	private volatile Thread mUpdateThread = null;
	private GameHandler mGameHandler = null;
	private GLDrawer mGLDrawer = null;
	private int mFrameCounter = 0;
	public long maxDiff = 0;
	public long maxDiffDiv = 0;
	private GLGameView mThis;

	public GLGameView(Context context)
	{
		super(context);

		mRenderer = new GLGameRenderer();
		setFocusable(true);
		setFocusableInTouchMode(true);

		setEGLContextClientVersion(1);
		setRenderer(mRenderer);

		mGLDrawer = new GLDrawer();

		setRenderMode(RENDERMODE_WHEN_DIRTY);
		mThis = this;
	}

	private float backgroundColorR = 0.0f;
	private float backgroundColorG = 0.0f;
	private float backgroundColorB = 0.0f;

	public void setBackgroundColor(float R, float G, float B)
	{
		backgroundColorB = B;
		backgroundColorG = G;
		backgroundColorR = R;				
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event)
	{
		boolean isTaken = false;
		switch (keyCode)
		{
		// P is reported as handled, so the superclass never sees it. The queued runnable runs on
		// the GL thread.
		case KeyEvent.KEYCODE_P:
			GLGameView.this.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
				}
			});
			isTaken = true;
			break;

		default:
			isTaken = super.onKeyDown(keyCode, event);
			break;
		}
		return isTaken;

	}

	public int getFPS()
	{
		return mFPSValue;
	}

	@Override
	public void setEnabled(boolean isEnabled)
	{
		// The thread starts only on a false-to-true switch, requests a frame at most every 10 ms,
		// and ends once mEnabled turns false or a newer thread has started.
		if (!mEnabled && isEnabled)
		{
			// keep rendering even if no GUI event occur
			mEnabled = isEnabled;
			Thread updateThread = new Thread()
			{
				@Override
				public void run()
				{
					long previousTime = System.nanoTime();
					long currentTime = previousTime;
					while (mEnabled && mUpdateThread == this)
					{
						try
						{
							sleep(0, 100000); // min 100 mks
						}
						catch (Exception ex)
						{
						}

						currentTime = System.nanoTime();

						if (currentTime > previousTime + 10 * 1000000L) // min 10 ms
						{
							mThis.requestRender();
							previousTime = currentTime;
						}
					}
				}
			};
			// The field is assigned before start, so the thread's mUpdateThread == this check
			// holds from its first loop.
			mUpdateThread = updateThread;
			updateThread.start();
			updateThread.setPriority(Thread.MAX_PRIORITY);

		}
		mEnabled = isEnabled;
		// Resetting the counter makes the renderer use the fixed 60 fps delta again for the next
		// 120 frames.
		mFrameCounter = 0;
	}

	public boolean getEnabled()
	{
		return mEnabled;
	}

	public void setGameHandler(GameHandler _gameHandler)
	{
		mGameHandler = _gameHandler;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// The handler sees the event first. The return value always comes from the superclass.
		if (mGameHandler != null)
		{
			mGameHandler.onTouch(event);
		}
		return super.onTouchEvent(event);
	}

	private class GLGameRenderer implements Renderer
	{
		private static final String DEBUG_TAG = "ShowAndroidGLActivity$CustomRenderer";

		long previousTimeForFPS = System.nanoTime();
		int fpsCounter = 0;

		long averageDiff = 0;
		long previousTime = 0;
		long updateDiff = 0;

		@Override
		public void onDrawFrame(GL10 gl)
		{
			// updateDiff keeps its last value on the very first frame, which is 0 after
			// construction. This is because previousTime is still 0 then.
			long currentTime = System.nanoTime();// 10^-9

			// FPS - start
			if (currentTime > previousTimeForFPS + 1000000000L)
			{
				// one second has passed
				mFPSValue = fpsCounter;
				previousTimeForFPS = currentTime;
				fpsCounter = 0;
			}

			fpsCounter++;
			// FPS - end

			if (previousTime == 0)
			{
				averageDiff = 0;
			}
			else
			{
				if (averageDiff == 0)
					averageDiff = currentTime - previousTime;
				else
					// running average of the frame time, weight 1/32 for the new frame
					averageDiff = (averageDiff * 31 + currentTime - previousTime) / 32;

				// after 120 frames - use average diff, before - about 16.7 ms;
				updateDiff = (++mFrameCounter > 120) ? averageDiff : 16666666L;

				// Spikes are recorded only after 100 frames. maxDiffDiv holds the worst gap in
				// units of 0.1 ms.
				if (mFrameCounter > 100 && (currentTime - previousTime) > maxDiff)
				{
					maxDiff = currentTime - previousTime;
					maxDiffDiv = maxDiff / 100000L;
				}
			}

			previousTime = currentTime;

			if (mEnabled && mGameHandler != null)
			{
				if (mGameHandler.isUpdateEnabled())
				{
					mGameHandler.update(updateDiff);
				}
				if (mGameHandler.isDrawEnabled())
				{
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
					mGameHandler.draw(mGLDrawer);
				}
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			// The handler is used without a null check, so setGameHandler must be called before
			// the surface is first sized.
			mGameHandler.screenChanged(width, height);
			
			gl.glViewport(0, 0, width, height);

			float ratio = (float) width / height;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			// With near plane ±1 at distance 1 and the eye 36 units from the origin, the z=0 plane
			// spans ±36 vertically. This is the 36 passed to initDisplay.
			gl.glFrustumf(-ratio, ratio, -1f, 1f, 1, 50);
			GLU.gluLookAt(gl, 0.0f, 0.0f, 36.0f, 0, 0, 0, 0, 1, 0);

			mGLDrawer.initDisplay(width, height, 36.0f);
			mGLDrawer.setDisplayGL(gl);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			gl.glDisable(GL10.GL_DITHER);
			// Fast perspective calculations.
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// The background colour is read only here, so setBackgroundColor affects only surfaces
			// created after it is called.
			gl.glClearColor(backgroundColorR, backgroundColorG, backgroundColorB, 1.0f);
			
			
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}

}
