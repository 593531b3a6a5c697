/*
 * Full-screen activity that shows vibration and sound toggles and a tutorial entry on a
 * translucent panel. The label and the value text of each setting share one handler, which flips
 * the stored flag through PrefManager and then redraws both values. Every way out broadcasts
 * "MainMenuEnabled" before it finishes, and the tutorial entry broadcasts "ShowTutorial" first.
 */
package oracle.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Settings extends Activity {

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, which comes after.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_settings);

		mContext = this;

		initializePage();

	}

	private void initializePage() {

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.settingsMainLayout);
		RelativeLayout.LayoutParams prm = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		// Puts the panel in the middle 60% of the screen height. For example, a 1000 px tall
		// display gives a top margin of 200 and a height of 600.
		prm.topMargin = (int) (Misc.GetDisplayHeight(mContext) * 0.2F);
		prm.height = (int) (Misc.GetDisplayHeight(mContext) * 0.6F);
		layout.setLayoutParams(prm);

		// Alpha 210 of 255 leaves the black backdrop a little see-through.
		Positioner.Image(this, this, R.id.imBlackSettings, R.drawable.black, 800, 600, 100, 0).setImageAlpha(210);

		Positioner.Text(this, this, R.id.textSettingsTitle, getString(R.string.action_settings), 800, 50, 100, 0, 20, 33, Color.rgb(255, 255, 255));

		// Both the label and its value text get the same listener, so a tap anywhere on the row
		// toggles it.
		TextView tx = Positioner.Text(this, this, R.id.textSettingsVibration, getString(R.string.settings_vibration), 500, 60, 150, 60, 30, 19, Color.rgb(255, 255, 255));
		tx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleVibration();
			}
		});
		// Starts empty. updateSettingsValues puts in the on/off text once the whole page is built.
		tx = Positioner.Text(this, this, R.id.textSettingsVibrationValue, "", 250, 60, 650, 60, 25, 33, Color.rgb(255, 255, 255));
		tx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleVibration();
			}
		});
		tx = Positioner.Text(this, this, R.id.textSettingsSound, getString(R.string.settings_sound), 500, 60, 150, 120, 30, 19, Color.rgb(255, 255, 255));
		tx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSound();
			}
		});
		tx = Positioner.Text(this, this, R.id.textSettingsSoundValue, "", 250, 60, 650, 120, 25, 33, Color.rgb(255, 255, 255));
		tx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSound();
			}
		});
		tx = Positioner.Text(this, this, R.id.textSettingsTutorial, getString(R.string.tutorial), 500, 60, 150, 180, 30, 19, Color.rgb(255, 255, 255));
		tx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "ShowTutorial" goes out before "MainMenuEnabled", so receivers get the tutorial
				// request first.
				sendBroadcast(new Intent("ShowTutorial"));
				sendBroadcast(new Intent("MainMenuEnabled"));
				finish();
			}
		});

		ImageView im = Positioner.Image(this, this, R.id.imSettingsOkay, R.drawable.check, 100, 50, 450, 550);
		ImageMisc.ClickAnimationToImage(im, new Runnable() {
            @Override
            public void run() {
				sendBroadcast(new Intent("MainMenuEnabled"));
				finish();
            }
        });

		// Has to run after the value views are positioned above, because it looks them up by id.
		updateSettingsValues();
		
	}
	
	/**
	 * Reads both flags again from PrefManager each time, so the text shows what is stored and not
	 * a local copy.
	 */
	private void updateSettingsValues() {
		TextView tx = (TextView) findViewById(R.id.textSettingsVibrationValue);
		tx.setText(PrefManager.getVibration(mContext) ? getString(R.string.settings_on) : getString(R.string.settings_off));
		tx = (TextView) findViewById(R.id.textSettingsSoundValue);
		tx.setText(PrefManager.getSound(mContext) ? getString(R.string.settings_on) : getString(R.string.settings_off));
	}
	
	private void toggleVibration() {
		// Flips whatever value is stored right now, then redraws so the label matches the new
		// value.
		PrefManager.setVibration(mContext, !PrefManager.getVibration(mContext));
		updateSettingsValues();
	}
	
	private void toggleSound() {
		PrefManager.setSound(mContext, !PrefManager.getSound(mContext));
		updateSettingsValues();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendBroadcast(new Intent("MainMenuEnabled"));
			finish();
		}
		// Returns true for Back so the default back handling never runs and the broadcast above is
		// the only exit path. Other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
