/*
 * Switches syncing by setting DatabaseManager.syncEnabled and closing the database; close and open
 * pass the flag on to AppConstants.SyncFlags.
 */
package com.elvonia.core;

import com.elvonia.core.db.DatabaseManager;
import com.elvonia.crypto.CryptoFactory;
import com.elvonia.app.LogHolder;

public class SyncController {


	public static void pauseSync(){
		DatabaseManager.syncEnabled =false;
		DatabaseManager.getInstance().close();
		DatabaseManager.getInstance().open();
	}
	
	public static void startSync(){
		DatabaseManager.syncEnabled =true;
		DatabaseManager.getInstance().close();
		DatabaseManager.getInstance().open();
		
		LogHolder.getInstance().getAppState().setStatus("ready");
		CryptoFactory.clearKeys();
	}
	
	/**
	 * Unlike startSync, this leaves the database closed; the next getDatabase call reopens it.
	 */
	public static void resumeSync(){
		DatabaseManager.syncEnabled =true;
		DatabaseManager.getInstance().close();
		
		LogHolder.getInstance().getAppState().setStatus("ready");
		CryptoFactory.clearKeys();
	}
}
