/*
 * Sizes and places Android views on screen by scaling per-mille arguments to the pixel size of the
 * current display. Each method queries the default display, then writes width and left margin from
 * the screen width, and height and top margin from the screen height, into the view's
 * RelativeLayout.LayoutParams and reapplies them. Most methods look up an existing view by id in
 * the activity, so that activity's layout must already be inflated. AddText and AddImage instead
 * build a new view and add it to a RelativeLayout found by id. The methods that carry text also
 * set a font size that scales with screen height.
 */
package oracle.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

// Sizes, margins and text heights are given in thousandths of the screen size.
public class Positioner {
	
	/**
	 * Finds the ImageView by id, sets its drawable and places it. The cast of getLayoutParams
	 * means the view must sit directly in a RelativeLayout, since other parents' params throw
	 * ClassCastException. Example on a 1080x1920 display: Width 500, Height 250, Left 100, Top 50
	 * give a 540x480 px view at margins 108 and 96.
	 */
	public static ImageView Image(Context mContext,Activity act,int ViewID,int SourceID,int Width,int Height,int Left,int Top)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    ImageView im = (ImageView)act.findViewById(ViewID);
	    im.setImageResource(SourceID);
	    RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)im.getLayoutParams();
	    
	    // Multiplying before dividing keeps the fraction in integer math, and the result
	    // truncates, so 1080*333/1000 gives 359 rather than 359.64.
	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    im.setLayoutParams(prm);
	    
	    return im;
	}
	
	/**
	 * Same placement for a view the caller already holds. A SourceID of -1 leaves the current
	 * image untouched.
	 */
	public static ImageView Image(Context mContext,ImageView im,int SourceID,int Width,int Height,int Left,int Top)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    if (SourceID!=-1) im.setImageResource(SourceID);
	    RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)im.getLayoutParams();
	    
	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    im.setLayoutParams(prm);
	    
	    return im;
	}

	/**
	 * Fills and places a TextView found by id. Grav is passed straight to setGravity as Gravity
	 * flags, and Col is passed straight to setTextColor as a packed ARGB colour.
	 */
	public static TextView Text(Context mContext,Activity act,int ViewID,String Value,int Width,int Height,int Left,int Top,int TextHeight,int Grav,int Col)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    float scaledDensity = act.getResources().getDisplayMetrics().scaledDensity;
	    // setTextSize takes sp, which Android multiplies by scaledDensity, so dividing by it here
	    // makes the drawn text TextHeight thousandths of the screen height. Example: a 1920 px
	    // screen with TextHeight 50 and scaledDensity 3 gives 96000/3000 = 32 sp, drawn as 96 px.
	    // The int cast truncates, so very small values can round down to 0.
	    int tHeight = (int) (DHeight*TextHeight/(1000*scaledDensity));
	    TextView tx = (TextView)act.findViewById(ViewID);
	    tx.setText(Value);
	    tx.setTextSize(tHeight);
	    tx.setGravity(Grav);
	    tx.setTextColor(Col);
	    
	    RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)tx.getLayoutParams();
	    
	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    tx.setLayoutParams(prm);
	    
	    return tx;
	}	
	
	/**
	 * Creates a new TextView with the given text styling and adds it to the RelativeLayout whose
	 * id is LayoutID. The view is returned so the caller can later restyle it through the overload
	 * of Text that takes a TextView.
	 */
	public static TextView AddText(Context mContext,Activity act,int LayoutID,String Value,int Width,int Height,int Left,int Top,int TextHeight,int Grav,int Col)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    float scaledDensity = act.getResources().getDisplayMetrics().scaledDensity;
	    int tHeight = (int) (DHeight*TextHeight/(1000*scaledDensity));
	    // The WRAP_CONTENT sizes are only a starting point, because the explicit width and height
	    // set below replace them.
	    RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(
	    		        RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		        RelativeLayout.LayoutParams.WRAP_CONTENT);

	    TextView tx=new TextView(mContext);
	    tx.setId(0);
	    tx.setText(Value);
	    tx.setTextSize(tHeight);
	    tx.setGravity(Grav);
	    tx.setTextColor(Col);
	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    tx.setLayoutParams(prm);
	    RelativeLayout lay=(RelativeLayout)act.findViewById(LayoutID);
	    // addView receives the same params object that was set just above, so the view keeps a
	    // single LayoutParams instance that later calls can edit.
	    lay.addView(tx, prm);
	    
	    return tx;
	}
	
	/**
	 * Restyles and repositions a TextView the caller holds, such as one returned by AddText. The
	 * activity is used only to read the display metrics for the text size.
	 */
	public static TextView Text(Context mContext,Activity act,TextView tx,String Value,int Width,int Height,int Left,int Top,int TextHeight,int Grav,int Col)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    float scaledDensity = act.getResources().getDisplayMetrics().scaledDensity;
	    int tHeight = (int) (DHeight*TextHeight/(1000*scaledDensity));

	    tx.setText(Value);
	    tx.setTextSize(tHeight);
	    tx.setGravity(Grav);
	    tx.setTextColor(Col);
	    
	    RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)tx.getLayoutParams();
	    
	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    tx.setLayoutParams(prm);
	    
	    return tx;
	}
	
	/**
	 * Creates an ImageView with drawable SourceID and scale type ScType, which decides how the
	 * image fits its per-mille box. The view is then added to the RelativeLayout LayoutID.
	 */
	public static ImageView AddImage(Context mContext,Activity act,int LayoutID,int SourceID,int Width,int Height,int Left,int Top,ImageView.ScaleType ScType)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    
	    RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(
	    		        RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		        RelativeLayout.LayoutParams.WRAP_CONTENT);

	    ImageView im = new ImageView(mContext);
	    im.setImageResource(SourceID);
	    im.setId(0);
	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    im.setScaleType(ScType);
	    im.setLayoutParams(prm);
	    RelativeLayout lay=(RelativeLayout)act.findViewById(LayoutID);
	    lay.addView(im, prm);
	    return im;
	}
	
	/**
	 * Sets the hint, text size and colours of an EditText found by id, then places it the same way
	 * as the other views.
	 */
	public static EditText Edit(Context mContext,Activity act,int ViewID,String Hint,int Width,int Height,int Left,int Top,int TextHeight,int Col, int HintColor, int UnderlineColor)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    float scaledDensity = act.getResources().getDisplayMetrics().scaledDensity;
	    int tHeight = (int) (DHeight*TextHeight/(1000*scaledDensity));
	    EditText tx = (EditText)act.findViewById(ViewID);
	    tx.setHint(Hint);
	    tx.setTextSize(tHeight);
	    tx.setTextColor(Col);
	    tx.setHintTextColor(HintColor);
	    // SRC_ATOP tints only the opaque pixels of the background drawable, so the underline takes
	    // UnderlineColor while transparent areas stay clear. The field must have a background
	    // drawable for this call to work.
	    tx.getBackground().setColorFilter(UnderlineColor, PorterDuff.Mode.SRC_ATOP);
	    
	    RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)tx.getLayoutParams();
	    
	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    tx.setLayoutParams(prm);
	    
	    return tx;
	}
	
	/**
	 * Places a ListView found by id and leaves its adapter and contents unchanged.
	 */
	public static ListView List(Context mContext,Activity act,int ViewID,int Width,int Height,int Left,int Top)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    
	    ListView lv=(ListView)act.findViewById(ViewID);

	    RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)lv.getLayoutParams();

	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    lv.setLayoutParams(prm);

	    return lv;
	}
	
	/**
	 * Resizes and moves a ProgressBar found by id, leaving its progress and style as they are.
	 */
	public static ProgressBar Bar(Context mContext,Activity act,int ViewID,int Width,int Height,int Left,int Top)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    
	    ProgressBar progressBar=(ProgressBar)act.findViewById(ViewID);

	    RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();

	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    progressBar.setLayoutParams(prm);

	    return progressBar;
	}
	
	/**
	 * Resizes and moves a SurfaceView found by id. Its drawing surface follows the new view size.
	 */
	public static SurfaceView Surface(Context mContext,Activity act,int ViewID,int Width,int Height,int Left,int Top)
	{
	    Display display = ((WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE)).getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int DWidth = size.x;
	    int DHeight = size.y;
	    
	    SurfaceView sf=(SurfaceView)act.findViewById(ViewID);
	    RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)sf.getLayoutParams();

	    prm.width=DWidth*Width/1000;
	    prm.height=DHeight*Height/1000;
	    prm.leftMargin = DWidth*Left/1000;
	    prm.topMargin = DHeight*Top/1000;
	    sf.setLayoutParams(prm);

	    return sf;
	}
	
}
