/*
 * getInstance creates one SdkHelperIntegration on its first call and returns that same object
 * afterwards. onCreate must run before OnQuit, because OnQuit finishes the activity that onCreate
 * stored.
 */
package com.ly.common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ly.common.sdk.SdkHelperIntegration;
import com.unity3d.player.UnityPlayer;

/**
 * The SDK channel: LyActivity forwards its lifecycle here, the game calls Login, LogPlayer, LogOut, Pay
 * and Quit through Unity, and the results go back to the game object GAME_OBJECT.
 */
public abstract class SdkHelper {

	public static final String GAME_OBJECT = "SdkManager";

	private static SdkHelper m_instance;

	protected LyActivity mActivity;

	public static SdkHelper getInstance() {
		if (m_instance == null) {
			m_instance = new SdkHelperIntegration();
		}
		return m_instance;
	}

	/**
	 * Subclasses that override this must call super so that mActivity is set.
	 */
	public void onCreate(Bundle savedInstanceState, LyActivity activity) {
		mActivity = activity;
	}

	/**
	 * These default hooks do nothing; a subclass overrides only those its SDK needs.
	 */
	public void onDestroy() {}

	public void onNewIntent(Intent intent) {}

	public void onPause() {}

	public void onResume() {}

	public void onStart() {}

	public void onRestart() {}

	public void onStop() {}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public void onBackPressed() {}

	public void onConfigurationChanged(Configuration newConfig) {}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

	protected abstract SdkType GetSDKType();

	public abstract void Login();

	public abstract void LogPlayer(String roleInfo);

	protected abstract void LogOut();

	public abstract void Pay(String param);

	public abstract void Quit();

	public void onInit(boolean success) {
		// The game receives OnInitSuccess or OnInitFailed with an empty argument; onLogin below
		// passes its data string as the argument instead.
		UnityPlayer.UnitySendMessage(GAME_OBJECT, success ? "OnInitSuccess" : "OnInitFailed", "");
	}

	public void onLogin(boolean success, String data) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, success ? "OnLoginSuccess" : "OnLoginFailed", data);
	}

	public void OnQuit() {
		mActivity.finish();
	}
}
