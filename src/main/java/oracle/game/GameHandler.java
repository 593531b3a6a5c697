/*
 * Base class for game logic with empty init, screen-change, finish, touch, update and draw hooks
 * for subclasses to override, plus update and draw flags; getUpdateEnabled and isUpdateEnabled
 * read the same flag.
 */
package oracle.game;

import android.view.MotionEvent;

public class GameHandler {
	public int fpsInfo = 0;

	private boolean updateEnabled = true;
	private boolean drawEnabled = true;

	public void setUpdateEnabled(boolean enable) {
		updateEnabled = enable;
	}

	public boolean getUpdateEnabled() {
		return updateEnabled;
	}

	public void setDrawEnabled(boolean enable) {
		drawEnabled = enable;
	}

	public boolean isUpdateEnabled() {
		return updateEnabled;
	}

	public boolean isDrawEnabled() {
		return drawEnabled;
	}

	public void init() {
	}

	public void screenChanged(int width, int height) {
	}

	public void finished() {
	}

	public void onTouch(MotionEvent e) {
	}

	public void update(long timeSinceLastFrameNS) {
	}

	public void draw(GLDrawer drawer) {
	}
}
