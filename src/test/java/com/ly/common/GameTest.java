/*
 * Robolectric tests that start LyActivity as the launcher would and check what reaches the game.
 * Each UnityPlayer.UnitySendMessage call is read back, in order, from the log tag "Unity". idle
 * runs the posted main-looper work where the SDK answers arrive, so each call that waits for an
 * answer is followed by idle.
 */
package com.ly.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import fly.fish.aidl.OutFace;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    LyActivity activity;
    /**
     * getInstance returns one shared helper, so every test drives the same instance.
     */
    SdkHelper sdk = SdkHelper.getInstance();

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(LyActivity.class, new Intent().putExtra("from", "launcher")).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> gameMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void splashCoversTheGameUntilHiddenAndBatteryIsTracked() {
        ViewGroup unityView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(unityView.getChildAt(0) instanceof ImageView);
        activity.HideSplash();
        idle();
        assertEquals(0, unityView.getChildCount());

        // Level 21 of scale 50 must give 21 * 100 / 50 = 42 percent.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle();
        assertEquals(42, LyTool.mBatteryLevel);
    }

    @Test
    public void initAndLoginReachTheGameAndLogoutReportsAFailedLogin() {
        assertEquals("SdkManager.OnInitSuccess()", gameMessages().get(0));
        sdk.Login();
        idle();
        // The login string is SdkType ordinal 0, then the guest uid, the token and the remaining
        // fields, separated by '|'.
        assertTrue(gameMessages().get(1).matches("SdkManager\\.OnLoginSuccess\\(0\\|guest\\d+\\|[-0-9a-f]+\\|YOUR_GAMEID\\|guest\\)"));
        sdk.LogOut();
        assertEquals("SdkManager.OnLoginFailed()", gameMessages().get(2));
    }

    @Test
    public void payAndRoleReachTheSdk() {
        OutFace out = OutFace.getInstance(activity);
        sdk.Pay("{\"orderId\":\"o1\",\"callbackUrl\":\"http://cb\",\"payPrice\":\"6\",\"productDes\":\"gems\",\"productId\":\"p1\"}");
        idle();
        assertArrayEquals(new String[] {"o1", "http://cb/asdk", "6", "gems", "p1"}, out.order);

        // Only a role with sceneValue 3 is expected to reach OutFace.outInGame; sceneValue 4
        // leaves roleInfo null.
        sdk.LogPlayer("{\"sceneValue\":\"4\",\"role\":\"a\"}");
        assertNull(out.roleInfo);
        sdk.LogPlayer("{\"sceneValue\":\"3\",\"role\":\"b\"}");
        assertEquals("{\"sceneValue\":\"3\",\"role\":\"b\"}", out.roleInfo);
    }

    @Test
    public void quitWithoutExitBoxEndsTheGame() {
        // OutFace answers the launch with no exit box, so Quit is expected to finish the activity
        // directly.
        sdk.Quit();
        assertTrue(activity.isFinishing());
    }
}
