/*
 * Keeps unsent star results in the "oo.online" SharedPreferences file across 100 numbered slots,
 * each held by three keys (score, ID, win text); a score of -1 marks a slot as empty. addScore
 * writes a result with a random ID into the first empty slot. checkScores starts a loop that sends
 * the lowest full slot over the WebSocket every five seconds for as long as any slot stays full.
 * clearScoreWithSaveID empties the slot holding a given ID, so the loop moves on to the next slot
 * or stops. Both static fields must be set before any method runs.
 */
package oracle.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import oracle.WebSocket.WebSocketClient;

public class ScoreManager {

	public static WebSocketClient webSocket;
	public static Context scoreManagerContext;

	private static Handler mHandler = new Handler();

	/**
	 * Scans slots 0 to 99 in order and returns the first one whose score reads -1, or -1 when all
	 * 100 are full.
	 */
	private static int findEmptySlot() {
		int emptySlot = -1;
		SharedPreferences pref = scoreManagerContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		for (int count = 0; count < 100; count++) {
			if (pref.getInt("SaveSlotScore" + count, -1) == -1) {
				emptySlot = count;
				break;
			}
		}
		return emptySlot;
	}

	private static int findFirstFullSlot() {
		int fullSlot = -1;
		SharedPreferences pref = scoreManagerContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		for (int count = 0; count < 100; count++) {
			if (pref.getInt("SaveSlotScore" + count, -1) != -1) {
				fullSlot = count;
				break;
			}
		}
		return fullSlot;
	}

	/**
	 * Matches on the ID key only, so a cleared slot (ID -1) is found when saveID is -1.
	 */
	private static int findSlotWithSaveID(int saveID) {
		int slot = -1;
		SharedPreferences pref = scoreManagerContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		for (int count = 0; count < 100; count++) {
			if (pref.getInt("SaveSlotID" + count, -1) == saveID) {
				slot = count;
				break;
			}
		}
		return slot;
	}

	private static int getStar(int slot) {
		SharedPreferences pref = scoreManagerContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		return pref.getInt("SaveSlotScore" + slot, -1);
	}

	private static int getSaveID(int slot) {
		SharedPreferences pref = scoreManagerContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		return pref.getInt("SaveSlotID" + slot, -1);
	}

	private static String getWin(int slot) {
		SharedPreferences pref = scoreManagerContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		return pref.getString("SaveSlotWin" + slot, "");
	}

	/**
	 * Each key is committed on its own, so the three writes land one by one and not as a single
	 * change.
	 */
	private static void addScoreToSlot(int star, int saveID, String win, int slot) {
		SharedPreferences pref = scoreManagerContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		pref.edit().putInt("SaveSlotScore" + slot, star).commit();
		pref.edit().putInt("SaveSlotID" + slot, saveID).commit();
		pref.edit().putString("SaveSlotWin" + slot, win).commit();
	}

	public static void addScore(int star, String win) {
		int emptySlot = findEmptySlot();
		int saveID = Misc.getRandomInt(2000000000) + 1;
		addScoreToSlot(star, saveID, win, emptySlot);
	}

	private static void clearSlot(int slot) {
		// A score of -1 is what lets findEmptySlot reuse this slot and makes findFirstFullSlot
		// skip it.
		addScoreToSlot(-1, -1, "FALSE", slot);
	}

	public static void clearScoreWithSaveID(int saveID) {
		int slot = findSlotWithSaveID(saveID);
		if (slot != -1) {
			clearSlot(slot);
		}
	}

	public static void checkScores() {
		// Removing the pending run first means repeated calls leave only one loop scheduled.
		mHandler.removeCallbacks(checkSaveSlots);
		mHandler.postDelayed(checkSaveSlots, 100);
	}

	private static Runnable checkSaveSlots = new Runnable() {
		@Override
		public void run() {
			int slot = findFirstFullSlot();
			if (slot != -1) {
				if (webSocket.isConnected) {
					webSocket.send("IncreaseStar;" + getStar(slot) + ";" + getWin(slot) + ";" + getSaveID(slot));
				}
				// The runnable schedules itself again only while a full slot exists, so the loop
				// ends once every slot is empty. It also goes on while the socket is disconnected,
				// and sends nothing until it reconnects.
				mHandler.postDelayed(checkSaveSlots, 5000);
			}
		}
	};

}
