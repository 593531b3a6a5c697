/*
 * Renders a mind-map node into an ImageView: a black centre circle with spokes out to each
 * character of two strings, the upper string around the top and the lower around the bottom.
 * setStrings computes the angles and must run before updateItem, which turns them into pixel
 * positions, paints circle, lines and characters into a new bitmap and sets it on the image. With
 * charScaling on, a pair of handler runnables periodically enlarges the characters one by one and
 * repaints after each step.
 */
package oracle.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

//Mindmap
public class MenuItem {

    private ImageView menuImage;
    private Context mContext;
    private char[] upperChars, lowerChars;
    /**
     * circleRadius and lineLength are percentages of the image width, used both horizontally and
     * vertically; textSize and lineWidth go to Paint in pixels.
     */
    public float maxAngleBetweenChars, circleRadius, lineLength, textSize, lineWidth;
    private float upperStartAngle, lowerStartAngle, rotationAngle;
    private float[] upperCharAngles, lowerCharAngles;
    private String upperString, lowerString;
    private int imageWidth, imageHeight;
    private float[] upperCharPositionX, upperCharPositionY, lowerCharPositionX, lowerCharPositionY;
    public boolean charScaling = false, charRotating = false;
    private Handler mHandler;
    /**
     * Per-character size factors: 1 normally and 1.3 for the one charScalingAction is
     * highlighting.
     */
    private float[] upperCharScale, lowerCharScale;
    public int backgroundColor;

    public MenuItem(ImageView image, Context context) {
        menuImage = image;
        mContext = context;
        maxAngleBetweenChars = 30;
        circleRadius = 15;
        lineLength = 40;
        textSize = 30;
        lineWidth = 2;
        rotationAngle = 0;
        backgroundColor = Color.rgb(255, 255, 255);

        //Get image dimensions
        RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams) menuImage.getLayoutParams();
        // The image must sit in a RelativeLayout with explicit positive width and height, since
        // these values size the bitmap in updateItem.
        imageWidth = prm.width;
        imageHeight = prm.height;
        mHandler = new Handler();
    }

    /**
     * Lays the upper characters over the top half of a circle and the lower ones over the bottom
     * half, both reading left to right. charScaling must be set before this call, and each call
     * with it on restarts the scaling cycle.
     */
    public void setStrings(String upper, String lower) {
        upperString = upper;
        lowerString = lower;

        upperChars = upperString.toCharArray();
        lowerChars = lowerString.toCharArray();

        upperCharAngles = new float[upperChars.length];
        lowerCharAngles = new float[lowerChars.length];
        upperCharPositionX = new float[upperChars.length];
        upperCharPositionY = new float[upperChars.length];
        lowerCharPositionX = new float[lowerChars.length];
        lowerCharPositionY = new float[lowerChars.length];

        upperCharScale = new float[upperChars.length];
        lowerCharScale = new float[lowerChars.length];

        if (upperChars.length > 0) {
            // 180 / length is integer division before the float assignment: seven characters give
            // 25 degrees, while two give 90, which is capped to 30.
            float upperAngleBetweenChars = 180 / upperChars.length;
            if (upperAngleBetweenChars > maxAngleBetweenChars)
                upperAngleBetweenChars = maxAngleBetweenChars;

            // Centres the group on 90 degrees: seven characters at 25 give a start of 90 - 75 =
            // 15.
            upperStartAngle = 90 - (upperChars.length - 1) * upperAngleBetweenChars / 2;

            for (int Count = 0; Count < upperChars.length; Count++) {
                // Adding 180 puts the group on the top half, since screen y grows downward; seven
                // characters lie at 195, 220 and so on up to 345 degrees, all with negative sine.
                upperCharAngles[Count] = upperStartAngle + 180 + Count * upperAngleBetweenChars;
                upperCharScale[Count] = 1;
            }
        }

        if (lowerChars.length > 0) {
            float lowerAngleBetweenChars = 180 / lowerChars.length;
            if (lowerAngleBetweenChars > maxAngleBetweenChars)
                lowerAngleBetweenChars = maxAngleBetweenChars;

            lowerStartAngle = 90 - (lowerChars.length - 1) * lowerAngleBetweenChars / 2;

            for (int Count = 0; Count < lowerChars.length; Count++) {
                // Counting down from 180 minus the start runs left to right along the bottom:
                // three characters, with spacing capped at 30 and a start of 60, lie at 120, 90
                // and 60 degrees.
                lowerCharAngles[Count] = -lowerStartAngle + 180 - Count * lowerAngleBetweenChars;
                lowerCharScale[Count] = 1;
            }
        }

        //If there's character scaling, start the scaling thread. The thread will start random intervals.
        if (charScaling) {
            mHandler.removeCallbacks(charScalingThread);
            mHandler.postDelayed(charScalingThread, (int) (Math.random() * 10000 + 10000));
        }
    }

    private void findCharPositions() {
        for (int Count = 0; Count < upperChars.length; Count++) {
            // Spoke length is lineLength percent of the width: a 400 px wide image with lineLength
            // 40 puts each character 160 px from the centre.
            upperCharPositionX[Count] = imageWidth / 2 + (float) Math.cos(upperCharAngles[Count] * Math.PI / 180) * imageWidth * lineLength / 100;
            upperCharPositionY[Count] = imageHeight / 2 + (float) Math.sin(upperCharAngles[Count] * Math.PI / 180) * imageWidth * lineLength / 100;
        }

        for (int Count = 0; Count < lowerChars.length; Count++) {
            lowerCharPositionX[Count] = imageWidth / 2 + (float) Math.cos(lowerCharAngles[Count] * Math.PI / 180) * imageWidth * lineLength / 100;
            lowerCharPositionY[Count] = imageHeight / 2 + (float) Math.sin(lowerCharAngles[Count] * Math.PI / 180) * imageWidth * lineLength / 100;
        }
    }

    private void drawChars(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.rgb(0, 0, 0));
        paint.setStrokeWidth(lineWidth);

        //Draw upper characters
        for (int Count = 0; Count < upperChars.length; Count++) {
            // Text size follows the character's current scale, so a 30 px character is drawn at 39
            // px while highlighted.
            paint.setTextSize(textSize * upperCharScale[Count]);
            Rect rct = Misc.getTextBounds(String.valueOf(upperChars[Count]), paint);
            paint.setColor(backgroundColor);
            // A rectangle in backgroundColor is filled before each glyph to hide the end of its
            // spoke; the width, height, left and top of the rectangle from Misc.getTextBounds
            // place the glyph around its position.
            canvas.drawRect(upperCharPositionX[Count] - rct.width() / 2 - rct.left, upperCharPositionY[Count] - rct.height() * 3 / 2 - rct.top, upperCharPositionX[Count] + rct.width() / 2 - rct.left, (upperCharPositionY[Count] - rct.height() / 2 - rct.top), paint);
            paint.setColor(Color.rgb(0, 0, 0));
            canvas.drawText(String.valueOf(upperChars[Count]), upperCharPositionX[Count] - rct.width() / 2 - rct.left, (upperCharPositionY[Count] - rct.height() / 2 - rct.top), paint);
        }

        //Draw lower characters
        for (int Count = 0; Count < lowerChars.length; Count++) {
            paint.setTextSize(textSize * lowerCharScale[Count]);
            Rect rct = Misc.getTextBounds(String.valueOf(lowerChars[Count]), paint);
            paint.setColor(backgroundColor);
            canvas.drawRect(lowerCharPositionX[Count] - rct.width() / 2 - rct.left, lowerCharPositionY[Count] - rct.height() * 3 / 2 - rct.top, lowerCharPositionX[Count] + rct.width() / 2 - rct.left, (lowerCharPositionY[Count] - rct.height() / 2 - rct.top), paint);
            paint.setColor(Color.rgb(0, 0, 0));
            canvas.drawText(String.valueOf(lowerChars[Count]), lowerCharPositionX[Count] - rct.width() / 2 - rct.left, (lowerCharPositionY[Count] - rct.height() / 2 - rct.top), paint);
        }
    }

    private void drawLines(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.rgb(0, 0, 0));
        paint.setStrokeWidth(lineWidth);

        //Draw lines between the chars and the circle in the middle
        for (int Count = 0; Count < upperChars.length; Count++)
            canvas.drawLine(imageWidth / 2f, imageHeight / 2f, upperCharPositionX[Count], upperCharPositionY[Count], paint);

        for (int Count = 0; Count < lowerChars.length; Count++)
            canvas.drawLine(imageWidth / 2f, imageHeight / 2f, lowerCharPositionX[Count], lowerCharPositionY[Count], paint);
    }

    public void updateItem() {
        findCharPositions();

        //Draw the bitmap and canvas
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        // A new bitmap is made on every call and becomes the image's drawable at the end,
        // replacing the previous one.
        Canvas canvas = new Canvas(bmp);

        //First just the root circle
        Paint paint = new Paint();
        paint.setColor(Color.rgb(0, 0, 0));
        // The radius is circleRadius percent of the width, so the default 15 gives 60 px on a 400
        // px image.
        canvas.drawCircle(imageWidth / 2, imageHeight / 2, imageWidth * circleRadius / 100, paint);

        // Lines are drawn before characters so the characters' background rectangles cover the
        // spokes beneath them.
        drawLines(canvas);
        drawChars(canvas);

        //Draw the empty drawable on top
        Drawable d = mContext.getResources().getDrawable(R.drawable.empty);
        d.setBounds(0, 0, imageWidth, imageHeight);
        d.draw(canvas);

        //Set bitmap as image drawable
        menuImage.setImageDrawable(new BitmapDrawable(mContext.getResources(), bmp));
    }

    //Runnable scaling every upper and lower char (sequentially)
    private int upperCharScalingCounter = 0, lowerCharScalingCounter = 0;
    /**
     * Each run enlarges the character at the current index in both strings at once, resets all
     * others to 1 and repaints. It reposts itself every 100 ms until the index passes both
     * lengths: with 3 upper and 5 lower characters it highlights five times, then a sixth run sets
     * every scale back to 1 and stops.
     */
    private Runnable charScalingAction = new Runnable() {
        @Override
        public void run() {
            boolean finished = true;
            for (int Count = 0; Count < upperChars.length; Count++) {
                upperCharScale[Count] = 1;
                if (Count == upperCharScalingCounter) {
                    upperCharScale[Count] = 1.3f;
                    finished = false;
                }
            }

            for (int Count = 0; Count < lowerChars.length; Count++) {
                lowerCharScale[Count] = 1;
                if (Count == lowerCharScalingCounter) {
                    lowerCharScale[Count] = 1.3f;
                    finished = false;
                }
            }

            upperCharScalingCounter++;
            lowerCharScalingCounter++;

            updateItem();

            if (!finished)
                mHandler.postDelayed(charScalingAction, 100);
        }
    };

    //Restarts the char scaling and schedules itself again after a random interval
    private Runnable charScalingThread = new Runnable() {
        @Override
        public void run() {
            // Restarts the sweep from the first chars and schedules itself again in 10 to 20 s.
            // Only setStrings removes it, to start it again, so the chain keeps repeating.
            upperCharScalingCounter = 0;
            lowerCharScalingCounter = 0;
            mHandler.post(charScalingAction);
            mHandler.postDelayed(charScalingThread, (int) (Math.random() * 10000 + 10000));
        }
    };
}
