/*
 * Gives image views a pressed look and fade animations. ClickAnimationToImage shrinks an image to
 * 90% while touched and runs the action only if the finger is lifted without leaving the image's
 * frame; the fade helpers run alpha animations and set visibility around them.
 */
package oracle.game;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class ImageMisc {

    /**
     * Shared by every image set up through ClickAnimationToImage, so one press is tracked at a
     * time; it holds the touched view's frame in its parent's coordinates.
     */
    private static Rect rect;

    private static boolean cancelled;

    public static void ClickAnimationToImage(final ImageView image, final Runnable clickAction) {
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    v.setScaleX(0.9f);
                    v.setScaleY(0.9f);

                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                    cancelled = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Touch coordinates are relative to the view, so adding its left and top puts
                    // them in the same parent coordinates as rect.
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) (event.getY()))) {
                        v.setScaleX(1.0f);
                        v.setScaleY(1.0f);
                        cancelled = true;
                        // Once cancelled, the release runs no action even if the finger moves back
                        // inside.
                        return false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setScaleX(1.0f);
                    v.setScaleY(1.0f);
                    if (!cancelled)
                        //run the action
                        clickAction.run();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setScaleX(1.0f);
                    v.setScaleY(1.0f);
                }

                return true;
            }
        });
    }

    public static void fadeOutAndHideImage(final ImageView img, int Duration)
    {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(Duration);

        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                // GONE is set at the end because the alpha animation alone does not keep the image
                // hidden after it finishes; it also frees the image's space in the layout.
                img.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        img.startAnimation(fadeOut);
    }

    public static void fadeInAndShowImage(final ImageView img, int Duration)
    {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(Duration);

        // Made visible before the animation starts so the fade from 0 to 1 can be seen.
        img.setVisibility(View.VISIBLE);

        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        img.startAnimation(fadeIn);
    }
}
