// Stand-in for the Unity engine's UnityPlayerActivity (the engine is not rebuilt here): it creates the
// UnityPlayer view in onCreate and shows it as the content, so that LyActivity runs on it.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}
}
