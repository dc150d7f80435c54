// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): an empty view where the
// game would render; UnitySendMessage logs, under the tag "Unity", what the game would receive.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public UnityPlayer(Context context) {
		super(context);
	}

	public void quit() {
		Log.i("Unity", "quit");
	}

	public static void UnitySendMessage(String object, String method, String arg) {
		Log.i("Unity", object + "." + method + "(" + arg + ")");
	}
}
