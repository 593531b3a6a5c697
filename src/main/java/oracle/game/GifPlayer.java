/*
 * Animates an ImageView by swapping in drawables from an array of resource ids, one every period
 * milliseconds, on a Handler bound to the constructing thread's looper. setGifImage and
 * setGifResources must be called before startGif, which restarts the chain; stopGif clears
 * animating, so the next scheduled run neither draws nor reposts.
 */
package oracle.game;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

public class GifPlayer {
    private ImageView gifImage;
    private int[] gifResources;
    private Context mContext;
    private int gifIndex;
    private int mPeriod;

    private Handler mHandler = new Handler();
    private boolean animating = false;

    //Gif animator
    private Runnable gifAnimator = new Runnable() {
        @Override
        public void run() {
            if(animating) {
                gifImage.setImageDrawable(mContext.getResources().getDrawable(gifResources[gifIndex]));

                gifIndex++;
                // Wraps to the first frame, so three resources started at index 1 show 1, 2, 0, 1
                // and so on.
                if (gifIndex >= gifResources.length) gifIndex = 0;

                mHandler.postDelayed(gifAnimator, mPeriod);
            }
        }
    };

    public GifPlayer(Context ctx) {
        mContext = ctx;
    }

    public void setGifImage(ImageView image) {
        gifImage = image;
    }

    public void setGifResources(int[] resources) {
        gifResources = resources;
    }

    public void startGif(int index, int period) {
        animating = true;
        gifIndex = index;
        // Removing first keeps repeated starts from running two chains at once; the post runs
        // later on the looper, so on that thread the clamp and period below apply before the first
        // frame.
        mHandler.removeCallbacks(gifAnimator);
        mHandler.post(gifAnimator);
        if(gifIndex >= gifResources.length) gifIndex=0;
        mPeriod = period;

        gifImage.setVisibility(ImageView.VISIBLE);
    }

    public void stopGif() {
        animating = false;
        gifImage.setVisibility(ImageView.INVISIBLE);
    }

    public void setGifImageVisible(boolean visible) {
        gifImage.setVisibility(visible ? ImageView.VISIBLE : ImageView.INVISIBLE);
    }

}
