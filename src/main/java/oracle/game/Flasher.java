/*
 * Makes a TextView pulse by stepping its alpha from a Runnable that reposts itself on a Handler.
 * startFlashText resets alpha and direction, derives the step delay and posts the Runnable. Each
 * run applies the current alpha, moves it one step, and reverses direction once it passes the top
 * or low level. stopFlash only clears isFlashing, so the loop ends at its next scheduled run.
 */
package oracle.game;

import android.os.Handler;
import android.widget.TextView;

public class Flasher
{
	public float startAlphaValue = 1.0f;
	public int startAlphaDirection = -1;
	public float alphaStep = 0.05f;
	public int alphaPeriod = 10;

	public float flashAlphaLowLevel = 0.0f;
	public float flashAlphaTopLevel = 1.0f;

	private float alphaValue = 1.0f;
	private int alphaDirection = -1;
	private boolean isFlashing = false;
	private Handler mHandler = null;

	private TextView flashingText;

	private Runnable alphaChanger = new Runnable()
	{
	    @Override
	    public void run()
	    {
		if (isFlashing)
		{
		    flashingText.setAlpha(alphaValue);
		    alphaValue += alphaDirection * alphaStep;

		    if (alphaValue > flashAlphaTopLevel)
			alphaDirection = -1;
		    if (alphaValue < flashAlphaLowLevel)
			alphaDirection = 1;
		    mHandler.postDelayed(alphaChanger, alphaPeriod);
		}
	    }
	};

	public void startFlashText(TextView target, float relativePeriod)
	{
	    flashingText = target;
	    alphaValue = startAlphaValue;
	    alphaDirection = startAlphaDirection;

	    // delay between alpha steps so that a full fade down and up takes relativePeriod
	    alphaPeriod = (int) (alphaStep * relativePeriod / 2f / (flashAlphaTopLevel - flashAlphaLowLevel));
	    // The no-argument Handler binds to the calling thread's Looper, so the first call must
	    // come from a Looper thread.
	    if (mHandler == null)
		mHandler = new Handler();
	    isFlashing = true;
	    mHandler.post(alphaChanger);
	}

	public void stopFlash()
	{
	    isFlashing = false;
	}
}
