/*
 * Reads and writes app settings in one private SharedPreferences file, keeping every value,
 * numbers included, as a string. SetPrefInt and GetPrefInt convert ints to and from decimal text,
 * and the boolean settings are stored through them as 1 or 0. Each setter opens an editor and
 * commits at once.
 */
package oracle.game;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

	public static void SetPrefString(Context mContext,String What,String Value)
	{
		// commit() writes synchronously and blocks the caller until the file is saved.
		SharedPreferences pref = mContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		pref.edit().putString(What, Value).commit();
	}
	
	public static String GetPrefString(Context mContext,String What, String DefaultValue)
	{
		SharedPreferences pref = mContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		return pref.getString(What, DefaultValue);
	}
	
	public static void SetPrefInt(Context mContext,String What,int Value)
	{
		SharedPreferences pref = mContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		// Ints are stored as decimal strings, so the same key must not also be written through
		// SetPrefString with non-numeric text.
		pref.edit().putString(What, String.valueOf(Value)).commit();
	}
	
	public static int GetPrefInt(Context mContext,String What, int DefaultValue)
	{
		SharedPreferences pref = mContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		// A missing key yields the default through its string form. A stored value that is not a
		// valid int, such as "abc", makes parseInt throw NumberFormatException.
		String val = pref.getString(What, String.valueOf(DefaultValue));
		return Integer.parseInt(val);
	}	

	public static int getGameMode(Context mContext)
	{
		return GetPrefInt(mContext,"GameMode",0);
	}

	public static void setGameMode(Context mContext,int Value)
	{
		SetPrefInt(mContext,"GameMode",Value);
	}

	public static int getGameSpeed(Context mContext)
	{
		return GetPrefInt(mContext,"GameSpeed",0);
	}

	public static void setGameSpeed(Context mContext,int Value)
	{
		SetPrefInt(mContext,"GameSpeed",Value);
	}
	
	/**
	 * Writes "-1" instead of removing the keys, so GetPrefString on UserID or ConfString then
	 * returns "-1" rather than the caller's default. The two commits are separate, and each one
	 * blocks.
	 */
	public static void ClearUserData(Context mContext)
	{
		SharedPreferences pref = mContext.getSharedPreferences("oo.online", Context.MODE_PRIVATE);
		pref.edit().putString("UserID", "-1").commit();
		pref.edit().putString("ConfString", "-1").commit();
	}
	
	public static boolean getVibration(Context mContext)
	{
		// Only a stored 1 counts as true, so 0, 2 or any other number reads as false. When the key
		// is unset, vibration defaults to on, and sound below does the same.
		if (GetPrefInt(mContext,"Vibration",1)==1) return true;
		else return false;
	}

	public static void setVibration(Context mContext,boolean Value)
	{
		SetPrefInt(mContext,"Vibration",(Value)?1:0);
	}
	
	public static boolean getSound(Context mContext)
	{
		if (GetPrefInt(mContext,"Sound",1)==1) return true;
		else return false;
	}

	public static void setSound(Context mContext,boolean Value)
	{
		SetPrefInt(mContext,"Sound",(Value)?1:0);
	}
	
	public static boolean getNewUser(Context mContext)
	{
		// When unset, this reads as false, and so does the shortcut flag below.
		if (GetPrefInt(mContext,"NewUser",0)==1) return true;
		else return false;
	}

	public static void setNewUser(Context mContext,boolean Value)
	{
		SetPrefInt(mContext,"NewUser",(Value)?1:0);
	}
	
	public static boolean getShortcutCreated(Context mContext)
	{
		if (GetPrefInt(mContext,"Shortcut",0)==1) return true;
		else return false;
	}

	public static void setShortcutCreated(Context mContext,boolean Value)
	{
		SetPrefInt(mContext,"Shortcut",(Value)?1:0);
	}
	
	public static void setBotWaitTime(Context mContext,int Value)
	{
		SetPrefInt(mContext,"BotWait",Value);
	}
	
	public static int getBotWaitTime(Context mContext)
	{
		// 4000 is returned until a value has been stored.
		return GetPrefInt(mContext,"BotWait",4000);
	}

	public static int getGameModeOpened(Context mContext)
	{
		return GetPrefInt(mContext,"GameModeOpened",0);
	}

	public static void setGameModeOpened(Context mContext,int Value)
	{
		SetPrefInt(mContext,"GameModeOpened",Value);
	}

	/**
	 * Host and port of the game server.
	 */
	public static String getServer(Context mContext)
	{
		return GetPrefString(mContext,"Server","game-server.example");
	}
	
}
