/*
 * Lets the player choose one of four game modes shown as a 2x2 grid of tiles over a translucent
 * black panel. A tap on a tile stores its index 0 to 3 through PrefManager and calls
 * updateModeSelection to move the selection frame. Modes 1 to 3 first compare the level from
 * MainActivity.myStar with levelsForMode and show a locked message instead. The check button and
 * the back key both broadcast MainMenuEnabled before finishing. Heights are widths times the
 * screen's width-to-height ratio, and the grid's top is centred using that ratio.
 */
package oracle.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class GameMode extends Activity {
    /**
     * Minimum level for each mode index; with every entry 0, a mode is locked only if
     * getLevelFromStar returns less than 0.
     */
    public static final int[] levelsForMode = {0,0,0,0};
    Context mContext;
    /**
     * Top of the first tile row, set in onCreate and reused by updateModeSelection.
     */
    private int topPosition = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_game_mode);

        mContext = this;

        float wdh = Misc.getWidthDivHeight(this);
        int imWidth = 320;
        // For example, a ratio of 0.5625 gives 180.
        int imHeight = (int) (imWidth * wdh);

        // Centres the two rows, 640*wdh tall plus a 50 gap, inside a 560-tall band starting at
        // 220; a ratio of 0.5625 gives (560 - 360 - 50) / 2 + 220 = 295.
        topPosition = (560 - (int) (640 * wdh) - 50) / 2 + 220;

        // Show text and background
        ImageView blackImage = Positioner.Image(this, this, R.id.imBlackGameMode, R.drawable.black,
                800, 600, 100, 200);
        // Alpha 210 of 255 leaves the panel slightly see-through.
        blackImage.setImageAlpha(210);
        Positioner.Text(this, this, R.id.textGameModeGameMode,
                getString(R.string.game_mode), 800, 50, 100, 200, 20,
                33, Color.rgb(255, 255, 255));

        ImageView im = Positioner.Image(this, this, R.id.imGameModeStandard, R.drawable.icon,
                imWidth, imHeight, 160, topPosition);
        // Mode 0 has no level check.
        Runnable clickAction = new Runnable() {
            @Override
            public void run() {
                PrefManager.setGameMode(mContext, 0);
                updateModeSelection();
            }
        };
        ImageMisc.ClickAnimationToImage(im, clickAction);
        im = Positioner.Image(this, this, R.id.imGameModeRandom, R.drawable.random, imWidth,
                imHeight, 520, topPosition);
        clickAction = new Runnable() {
            public void run() {
                if (MainActivity.getLevelFromStar(MainActivity.myStar) < GameMode.levelsForMode[1]) {
                    showLockedMessage(GameMode.levelsForMode[1]);
                } else {
                    PrefManager.setGameMode(mContext, 1);
                    updateModeSelection();
                }
            }
        };
        ImageMisc.ClickAnimationToImage(im, clickAction);
        im = Positioner.Image(this, this, R.id.imGameModeStick, R.drawable.stick, imWidth,
                imHeight, 160, topPosition + imHeight + 50);
        clickAction = new Runnable() {
            public void run() {
                if (MainActivity.getLevelFromStar(MainActivity.myStar) < GameMode.levelsForMode[2]) {
                    showLockedMessage(GameMode.levelsForMode[2]);
                } else {
                    PrefManager.setGameMode(mContext, 2);
                    updateModeSelection();
                }
            }
        };
        ImageMisc.ClickAnimationToImage(im, clickAction);
        im = Positioner.Image(this, this, R.id.imGameModeBalls, R.drawable.round, imWidth,
                imHeight, 520, topPosition + imHeight + 50);
        clickAction = new Runnable() {
            public void run() {
                if (MainActivity.getLevelFromStar(MainActivity.myStar) < GameMode.levelsForMode[3]) {
                    showLockedMessage(GameMode.levelsForMode[3]);
                } else {
                    PrefManager.setGameMode(mContext, 3);
                    updateModeSelection();
                }
            }
        };
        ImageMisc.ClickAnimationToImage(im, clickAction);

        // A ratio of 0.5625 gives 56, so the button's bottom lands at 800.
        int buttonHeight = (int) (100 * wdh);
        im = Positioner.Image(this, this, R.id.imGameModeOkay, R.drawable.check, 100, buttonHeight,
                450, 800 - buttonHeight);
        clickAction = new Runnable() {
            public void run() {
                sendBroadcast(new Intent("MainMenuEnabled"));
                finish();
            }
        };
        ImageMisc.ClickAnimationToImage(im, clickAction);

        int lockWidth = 80;
        int lockHeight = (int) (lockWidth * wdh);
        // Locks are drawn only on locked tiles, centred horizontally 120 in from the tile's left
        // edge, since (320 - 80) / 2 = 120, and aligned to the tile's bottom.
        if (MainActivity.getLevelFromStar(MainActivity.myStar) < GameMode.levelsForMode[1])
            im = Positioner.Image(this, this, R.id.imGameMode2Locked, R.drawable.lock, lockWidth,
                    lockHeight, 640, topPosition + imHeight - lockHeight);
        if (MainActivity.getLevelFromStar(MainActivity.myStar) < GameMode.levelsForMode[2])
            im = Positioner.Image(this, this, R.id.imGameMode3Locked, R.drawable.lock, lockWidth,
                    lockHeight, 280, topPosition + imHeight * 2 + 50 - lockHeight);
        if (MainActivity.getLevelFromStar(MainActivity.myStar) < GameMode.levelsForMode[3])
            im = Positioner.Image(this, this, R.id.imGameMode4Locked, R.drawable.lock, lockWidth,
                    lockHeight, 640, topPosition + imHeight * 2 + 50 - lockHeight);

        updateModeSelection();
    }

    /**
     * Appends the required level after the information text.
     */
    private void showLockedMessage(int requiredLevel) {
        Misc.ShowMessageWithOkay(mContext, getString(R.string.mode_locked), getString(R.string.mode_locked_information) + " " + requiredLevel);
    }

    /**
     * Back returns to the main menu. Other keys go on to the system.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendBroadcast(new Intent("MainMenuEnabled"));
            finish();
        }

        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, msg);
    }

    /**
     * Recomputes the grid geometry from onCreate and moves the single selection image onto the
     * stored mode; modes 0 and 1 form the top row, 2 and 3 the second, and 0 and 2 the left
     * column. A stored mode outside 0 to 3 would index past these arrays.
     */
    private void updateModeSelection() {
        float wdh = Misc.getWidthDivHeight(this);

        // (int)(320 * wdh) equals imHeight from onCreate, so the rows match the tiles.
        int[] topPositionModes = {topPosition, topPosition, topPosition + (int) (320 * wdh) + 50,
                topPosition + (int) (320 * wdh) + 50};

        int mode = PrefManager.getGameMode(this);
        int selectionX[] = {160, 520, 160, 520};
        Positioner.Image(this, this, R.id.imGameModeSelection, R.drawable.selection, 320,
                (int) (320 * wdh), selectionX[mode], topPositionModes[mode]);
    }
}
