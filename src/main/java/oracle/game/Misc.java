/*
 * Shared static helpers for the game's screens: non-blocking message dialogs and yes/no prompts,
 * minute and second counters measured from a fixed local-time epoch, a background file logger,
 * letter-based ID encoding, and screen-size scaling. All methods are static. The dialog and text
 * helpers need an Activity context, because they cast the context or post work to its UI thread.
 * MiscRandom is seeded from GetCurrentSecond and is shared by EncodeID and getRandomInt.
 */
package oracle.game;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Misc
{
	/**
	 * Seeded with seconds since the epoch in GetZeroMillis, so two runs started in the same second
	 * produce the same sequence.
	 */
	public static Random MiscRandom = new Random(Misc.GetCurrentSecond() );
	/**
	 * Holds only the most recent dialog from ShowMessage, so DismissLastDialog cannot reach any
	 * earlier one that is still open.
	 */
	public static AlertDialog LastMessageDialog;
	/**
	 * Builds and shows the dialog on the UI thread, so it can be called from any thread; a TimeOut
	 * of -1 leaves it open until DismissLastDialog, any other value closes it after that many
	 * milliseconds.
	 */
	public static void ShowMessage(final String Msg, final int TimeOut, final Context ctx)
	{
		((Activity)ctx).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				
				alert.setMessage(Msg);
				// The user cannot dismiss it by tapping outside or pressing back; it closes only
				// by timeout or DismissLastDialog.
				alert.setCancelable(false);
				final AlertDialog dlg = alert.create();
				dlg.show();
				LastMessageDialog = dlg;
				
				if(TimeOut != -1)
				{
					final Timer t = new Timer();
					t.schedule(new TimerTask()
					{
						public void run()
						{
							dlg.dismiss();
							// Cancelling after the one run ends the Timer's own background thread.
							t.cancel(); // close the timer 
						}
					}, TimeOut);
				}
			}
		});
	}
	
	public static void DismissLastDialog()
	{
		if(LastMessageDialog != null)
			LastMessageDialog.dismiss();
	}
	
	/**
	 * Calendar.set leaves the millisecond field at the current time, so the result can vary by up
	 * to 999 ms between calls.
	 */
	public static long GetZeroMillis()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(2015, 0, 1, 0, 0, 0);
		return cal.getTimeInMillis();
	}
	
	public static long GetCurrentSecond()
	{
		// Integer division drops the partial second; a difference of 1999 ms gives 1.
		return (System.currentTimeMillis() - GetZeroMillis()) / 1000;
	}
	
	public static int GetMinute(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Whole minutes since the epoch, truncated; a date 90 seconds after it gives 1.
		return (int)((cal.getTimeInMillis() - GetZeroMillis()) / 60000);
	}
	
	public static long GetMillisofMinute(int Minute)
	{
		// Inverse of GetMinute: minute 2 gives the epoch plus 120000 ms. The cast to long keeps
		// large minute counts from overflowing int.
		return GetZeroMillis() + ((long)Minute * 60000);
	}

	public static int GetCurrentMinute()
	{
		return (int) (GetCurrentSecond() / 60);
	}

	/**
	 * The timestamp is taken on the caller's thread, so lines keep the time of the call even
	 * though the write happens later on a new thread.
	 */
	public static void Log(String txt)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
		final String OutTxt = sdf.format(new Date()) + " : " + txt + "\n";
		Thread LogThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String root = Environment.getExternalStorageDirectory().toString();
					File myDir = new File(root);
					if (myDir.exists())
					{
						File sdcard = Environment.getExternalStorageDirectory();
						// mkdir only creates the last folder and returns false when it already
						// exists; the result is not checked.
						File folder = new File(sdcard.getAbsoluteFile(), "TracckMe");
						folder.mkdir();
						File DataFile = new File(myDir.getPath() + "/TracckMe/Log.txt");

						if (!DataFile.exists())
						{
							DataFile.createNewFile();
						}
						// Opened in append mode, so each call adds one line at the end of the
						// file.
						FileWriter out = new FileWriter(DataFile, true);
						out.append(OutTxt);
						out.close();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		LogThread.start();
	}
	
	/**
	 * Copies only latitude and longitude under a placeholder provider; altitude, time and accuracy
	 * are not carried over. A null source gives null.
	 */
	public static Location CopyLocation(Location Source)
	{
		Location Destination =  null;
		if(Source != null)
		{
			Destination =  new Location("dummy");
			Destination.setLatitude(Source.getLatitude());
			Destination.setLongitude(Source.getLongitude());
		}
		return Destination;
	}
	
	
	/**
	 * Passes the arguments straight to Math.sin and Math.cos, takes atan2 of the two terms, maps
	 * the result to 0..360 and then mirrors it. A computed 90 becomes 270, and a computed 0
	 * becomes 360, not 0.
	 */
	public static  int GetDegreeBetweenLocations(double StartLat,double StartLon,double EndLat,double EndLon)
	{
		 double dLon = (EndLon - StartLon);
		 double y = Math.sin(dLon) * Math.cos(EndLat);
		 double x = Math.cos(StartLat)*Math.sin(EndLat) - Math.sin(StartLat)*Math.cos(EndLat)*Math.cos(dLon);
		 double brng = Math.atan2(y, x);
		 brng = Math.toDegrees(brng);
		 brng = (360 + brng) % 360;
		 brng = 360 - brng; // count degrees counter-clockwise
		 return (int)brng;
	}

	
	/**
	 * Matches the canonical class name, ignoring case, against the top activity of each running
	 * task; a class running lower in a task's stack is not found.
	 */
	public static Boolean isActivityRunning(Context mContext,Class activityClass)
    {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        boolean b = false;

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.topActivity.getClassName()))
                b = true;
        }
        return b;
    }
	
    /**
     * Uses a substring match, so a service whose class name only contains the given name also
     * counts as running.
     */
    public static boolean isServiceRunning(Context mContext, Class activityClass)
    {
        boolean isServiceFound = false;

        ActivityManager manager = (ActivityManager) mContext.getSystemService (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services
                = manager.getRunningServices(Integer.MAX_VALUE);
        String name = activityClass.getName() ;
        for (int i = 0; i < services.size(); i++) 
        {
            String servicename = services.get(i).service.getClassName() ;
            if (servicename.indexOf(name) != -1) 
            {
                isServiceFound = true;
            }
        }
        return isServiceFound ;
    }
    
    /**
     * The OK button's listener is empty; tapping it just closes the dialog through the builder's
     * default behaviour.
     */
    public static void ShowMessageWithOkay(Context mContext,String title,String msg)
    {
    	new AlertDialog.Builder(mContext)
    	.setTitle(title)
    	.setMessage(msg)
    	.setIcon(android.R.drawable.ic_dialog_info)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    		}
    	})
    	.show();
    }
    
    /**
     * Both Runnables are run directly inside the click handlers, so both must be non-null.
     */
    public static void ShowMessageWithYesNoAndRun(Context mContext,String title,String msg,
    		String stringYes,String stringNo,final Runnable runYes,final Runnable runNo)
    {
    	new AlertDialog.Builder(mContext)
    	.setTitle(title)
    	.setMessage(msg)
    	.setIcon(android.R.drawable.ic_dialog_info)
    	.setNegativeButton(stringNo, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			runNo.run();
    		}
    	})
    	.setPositiveButton(stringYes, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			runYes.run();
    		}
    	})
    	.show();
    }
    
    public static boolean isApplicationRunning(Context mContext)
    {
    	return true;
    } 
    
	/**
	 * Reverses EncodeID: the first two letters give the multiplier and the rest give the product.
	 * Example: "PBAIOC" gives 40 and 40200, and 40200/40 - 1000 = 5. A product that is not an
	 * exact multiple gives -1. A key shorter than two letters, or a zero multiplier, throws inside
	 * the try and also gives -1.
	 */
	public static int DecodeID(String IDKey)
    {
		int i = -1;
		try
		{
	    	long Multiplier = StringToInt64(IDKey.substring(0,2));
	        long Multiplied = StringToInt64(IDKey.substring(2));
	        long Check = Multiplied / Multiplier;
	        if( (Check * Multiplier) == Multiplied)
	        	i = (int) ((Multiplied / Multiplier)-1000);
	        else	
	        	i = -1;
		}
		catch (Exception e) 
		{
		}
        return i;
    }
    /**
     * Writes base-25 digits A..Y, least significant first; 40 becomes "PB" (15, then 1). Zero or
     * negative values give an empty string.
     */
    public static String Int64ToString(long Value)
    {
    	String Ret = "";
    	while(Value > 0)
    	{
    		Ret = Ret + (char)('A'+(Value % 25));
    		Value = Value / 25;
    	}
    	return Ret;
    }
    /**
     * Reads the digits from the last character back to the first to undo Int64ToString's order:
     * "PB" gives 1*25 + 15 = 40. No character outside A..Y is rejected.
     */
    public static long StringToInt64(String Value)
    {
    	char[] Chrs = Value.toCharArray();
    	long Ret=0;
    	for (int count = 0;count<Chrs.length; count++) 
    	{
    		Ret *=25;
    		Ret +=(Chrs[Chrs.length-count-1]-'A');
		}
    	return Ret;
    }
    
    /**
     * Encodes an ID as letters: a random multiplier followed by the multiplied ID.
     */
    public static String EncodeID(int ID)
    {
    	// 30..379 always takes exactly two base-25 letters (25 to 624), which DecodeID relies on
    	// when it splits off the first two characters.
    	int Value = MiscRandom.nextInt(350)+30;
    	// The 1000L offset forces long arithmetic and keeps the product positive for IDs above
    	// -1000.
    	long UserID = Value * (ID + 1000L);
    	String Key = Int64ToString(Value) +  Int64ToString(UserID);
    	return Key;
    }
    
    public static int getRandomInt(int Max)
    {
    	return MiscRandom.nextInt(Max);
    }
    
    public static String GetPhoneNummber(Context mContext)
    {
        TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return  tMgr.getLine1Number();
    }
    
    public static String getUsername(Context mContext)
    {
    	Account[] accounts = AccountManager.get(mContext).getAccountsByType( "com.google" );
    	List<String> possibleEmails = new LinkedList<String>();
    	for( Account account : accounts)
    	{
    		possibleEmails.add( account.name );
    	}
    	if( !possibleEmails.isEmpty() && possibleEmails.get( 0 ) != null){
    		String mail = possibleEmails.get( 0 );
    		String separator = "@";
    		String[] parts = mail.split(separator);
    		if(parts.length > 1)
    		{
    			return mail;
    		}
    	}
    	return null;
    }
    
    /**
     * Keeps only the ASCII digits, in order: "a1-b2" gives "12". Empty input gives an empty
     * string.
     */
    public static String ToNumberString(String Text)
    {
        String Ret = "";
        for (int Count = 0; Count < Text.length(); Count++)
        {
            char what = Text.charAt(Count);
            if (what >= '0' && what <= '9')
                Ret += what;
        }
        return Ret;
    }
    
    public static int GetDisplayHeight(Context mContext)
    {
    	Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
        return size.y;
    }
    
    /**
     * Height is in thousandths of the display height: on a 1920-pixel display, 300 gives 576.
     */
    public static int GetHeight(Context mContext,int Height)
    {
    	Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
        return (size.y*Height) / 1000;
    }
    
    /**
     * Same thousandths scaling as GetHeight, applied to the display width.
     */
    public static int GetWidth(Context mContext,int Width)
    {
    	Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
        return (size.x*Width) / 1000;
    }
    
    public static float getWidthDivHeight(Context mContext)
    {
    	Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
        // The float cast makes this a real ratio; 1080 by 1920 gives 0.5625.
        return (float)size.x / size.y;
    }
    
    public static Rect getTextBounds( String value, Paint pnt )
    {
        Rect rct = new Rect();
        pnt.getTextBounds(value, 0, value.length(), rct);
        return rct;
    }
    
    /**
     * Sorts in place in descending order, between the inclusive indices left and right, which must
     * lie inside the array.
     */
    public static void quickSort(float arr[], int left, int right) 
    {
        int i = left, j = right;
        float tmp;
        float pivot = arr[(left + right) / 2];
 
        /* partition */
        while (i <= j) 
        {
              // Stops on the left at the first value not larger than the pivot; the next loop
              // stops on the right at the first value not smaller. Swapping those two keeps larger
              // values on the left.
              while (arr[i] > pivot)
                  i++;
              while (arr[j] < pivot)
                  j--;
              if (i <= j) 
              {
            	  tmp = arr[i];
                  arr[i] = arr[j];
                  arr[j] = tmp;
                  i++;
                  j--;
              }
        };
 
        /* recursion */
        if (left < j)
              quickSort(arr, left, j);
        if (i < right)
              quickSort(arr, i, right);
  }
    /**
     * Posts the update to the UI thread so background threads can call it; the id must name a
     * TextView inside act.
     */
    public static void setTextValue(Activity act, int id, String text)
    {
        final String txt = text;
        final Activity actFinal = act;
        final int textID = id;
        act.runOnUiThread(new Runnable()
        {
            @Override
            public void run() 
            {
            	TextView tx = (TextView)actFinal.findViewById(textID);
                tx.setText(txt);
            }
        });
    }

    
}
