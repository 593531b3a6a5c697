/*
 * Full-screen page that asks the user for a display name and submits it over the main WebSocket.
 * Tapping the check image sends "ChangeName;" plus the typed text. The server's reply comes back
 * as a "WebSocketMessage" broadcast, which handleWebSocketMessages matches against fixed result
 * strings. On success the page updates the shared name, broadcasts to the other screens and closes
 * itself. Every other known reply hides the progress bar and shows an explanation. A layout
 * listener moves the panel above the soft keyboard while the keyboard covers the screen.
 */
package oracle.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class NameUpdate extends Activity
{
    private Activity mActivity;
    private Context mContext;
    /**
     * Last keyboard height seen, so the panel is repositioned only when that height changes.
     */
    private int previousKeypadHeight = 0;
    /**
     * Set just before the request is sent, so the later "NameChanged" reply stores the name that
     * was actually submitted.
     */
    private String newName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_name_update);
        mActivity = this;
        mContext = this;
        initializePage();
        initLayoutChanges();
        showWelcome(); 
    }
    
    /**
     * The only path out of the page, since the back key is blocked; other screens are told to
     * re-enable the main menu, and to show the tutorial when the new-user preference is set.
     */
    private void closePage()
    {
        sendBroadcast(new Intent("MainMenuEnabled"));
        if(PrefManager.getNewUser(mContext))
        	sendBroadcast(new Intent("ShowTutorial"));
    	finish();
    }
    
    /**
     * Returning false without calling super means a back press never reaches the default handling
     * that would close this page.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is created inside initializePage during onCreate, so it is always
        // registered by the time this runs.
        unregisterReceiver(broadcast_receiver);
        super.onDestroy();
    }
    
    private void initializePage()
    {
    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutNameUpdateWelcome);
    	RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)layout.getLayoutParams();
    	// Starts the panel 35% of the way down the display; the keyboard listener restores this
    	// value when the keyboard hides.
    	prm.topMargin  = (int) (Misc.GetDisplayHeight(mContext) * 0.35f);
    	layout.setLayoutParams(prm);
    	
        Positioner.Image(this, this, R.id.imNameUpdateWelcomeBlack, R.drawable.black, 1000, 300, 0, 0).setImageAlpha(220);
        Positioner.Text(this, this, R.id.txNameUpdateWelcome, getString(R.string.welcome), 900, 50, 50, 20, 25, 19, Color.rgb(255, 255, 255));
        Positioner.Text(this, this, R.id.txNameUpdateQuestion, getString(R.string.change_your_name), 900, 50, 50, 70, 25, 19, Color.rgb(255, 255, 255));
        Positioner.Edit(this, this, R.id.edNameUpdateNewName, getString(R.string.enter_your_name), 900, 80, 50, 140, 25,
        				Color.rgb(255, 255, 255), Color.rgb(192, 192, 192), Color.rgb(64, 64, 64));
        
        ImageView im = Positioner.Image(this, this, R.id.imNameUpdateWelcomeOkay, R.drawable.check, 200, 50, 400, 230);
		ImageMisc.ClickAnimationToImage(im, new Runnable()
		{
			@Override
			public void run()
			{
		        findViewById(R.id.prgUpdatingName).setVisibility(View.VISIBLE);
		        newName = ((EditText)findViewById(R.id.edNameUpdateNewName)).getText().toString();
		        MainActivity.webSocket.send("ChangeName;" + newName);
			}
		});
		
        // The progress bar starts hidden; the click handler shows it, and every recognised reply
        // hides it again.
        Positioner.Bar(this, this, R.id.prgUpdatingName, 80, 80, 475, 140).setVisibility(View.INVISIBLE);
        registerMessages();
    }
    
    private void showWelcome()
    {
        findViewById(R.id.layoutNameUpdateWelcome).setVisibility(View.VISIBLE);
    }
   
    /**
     * A reply that matches none of the strings is ignored and leaves the progress bar showing.
     */
    private void handleWebSocketMessages(String message)
    {
    	if(message.equals("NameChanged"))
    	{
        	MainActivity.myName = newName;
        	sendBroadcast(new Intent("UpdateUserInfo"));
        	findViewById(R.id.prgUpdatingName).setVisibility(View.INVISIBLE);
        	// Stored before closePage, which reads this preference to decide whether to broadcast
        	// "ShowTutorial".
        	PrefManager.setNewUser(this, true);
        	closePage();
    	}
    	else if(message.equals("NameShort"))
    	{
        	findViewById(R.id.prgUpdatingName).setVisibility(View.INVISIBLE);
        	Misc.ShowMessageWithOkay(this, "", getString(R.string.name_short));
    	}
    	else if(message.equals("NameLong"))
    	{
        	findViewById(R.id.prgUpdatingName).setVisibility(View.INVISIBLE);
        	Misc.ShowMessageWithOkay(this, "", getString(R.string.name_long));
    	}
    	else if(message.equals("NameAlreadyUsed"))
    	{
        	findViewById(R.id.prgUpdatingName).setVisibility(View.INVISIBLE);
        	Misc.ShowMessageWithOkay(this, "", getString(R.string.name_alreadyused));
    	}
    	else if(message.equals("NameChangeNotAvailable"))
    	{
        	findViewById(R.id.prgUpdatingName).setVisibility(View.INVISIBLE);
        	Misc.ShowMessageWithOkay(this, "", getString(R.string.name_changenotavailable));
    	}
    	else if(message.equals("NameChangeProblem"))
    	{
        	findViewById(R.id.prgUpdatingName).setVisibility(View.INVISIBLE);
        	Misc.ShowMessageWithOkay(this, "", getString(R.string.name_changeerror));
    	}
    }
    
    private void initLayoutChanges()
    {
        final View contentView = findViewById(R.id.layoutNameUpdateWelcome);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();

                // Root height minus the bottom of the visible frame gives the keyboard's height.
                int keypadHeight = screenHeight - r.bottom;

                if (previousKeypadHeight != keypadHeight)
                {
                	previousKeypadHeight = keypadHeight;
                    // Above 35% of the display height the keyboard counts as shown. With a
                    // 2000-pixel display and a visible bottom of 1100, the keypad is 900 > 700 and
                    // the top margin becomes 1100 - 600 = 500, placing the panel just above the
                    // keyboard.
                    if (keypadHeight > Misc.GetDisplayHeight(mContext)*0.35f)
                    {
                    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutNameUpdateWelcome);
                    	RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)layout.getLayoutParams();
                    	prm.topMargin  = (int) (r.bottom - (Misc.GetDisplayHeight(mContext) * 0.30f));
                    	layout.setLayoutParams(prm);
                    }
                    else // Keyboard is hidden.
                    {
                    	RelativeLayout layout = (RelativeLayout)findViewById(R.id.layoutNameUpdateWelcome);
                    	RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams)layout.getLayoutParams();
                    	prm.topMargin  = (int) (Misc.GetDisplayHeight(mContext) * 0.35f);
                    	layout.setLayoutParams(prm);
                    }
                }
            }
        });
    }

    private BroadcastReceiver broadcast_receiver;

    private void registerMessages()
    {
    	broadcast_receiver = new BroadcastReceiver()
    	{
    	    @Override
    	    public void onReceive(Context arg0, Intent intent)
    	    {
    	    	// Only the "WebSocketMessage" action is registered, so this check passes for every
    	    	// broadcast this receiver gets.
    	    	if (intent.getAction().equals("WebSocketMessage"))
    	        {
    	    		String message = intent.getStringExtra("message");
    	    		handleWebSocketMessages(message);
    	        }
    	    }
    	};
    	registerReceiver(broadcast_receiver, new IntentFilter("WebSocketMessage"));
    }
}
