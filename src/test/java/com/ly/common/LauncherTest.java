/*
 * Robolectric tests of the DownloadActivity launch path against an UpdateServer on 127.0.0.1. They
 * cover permissions, the version check, the app-update dialog, a missing network or server, and
 * the hot-fix download. Each test writes version.json into a temp folder that the server serves
 * and builds the activity. It then uses await, which idles the main looper while worker threads
 * download, until the activity finishes and starts LyActivity or a dialog appears.
 */
package com.ly.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.sun.net.httpserver.HttpServer;
import gameserver.UpdateServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    Application app = RuntimeEnvironment.getApplication();
    File dir;
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        dir = Files.createTempDirectory("update").toFile();
        server = UpdateServer.start(8090, dir); // the port of assets/config.json
        // By default the server answers script version 0 and app version 1, which the tests expect
        // to need no update; tests that want an update overwrite version.json.
        serve(0, 1);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void serve(int scriptVer, int appVer) throws Exception {
        Files.write(new File(dir, "version.json").toPath(), ("{\"script_ver\":" + scriptVer + ",\"script_url\":\"http://127.0.0.1:8090/hotfix.zip\","
                + "\"app_ver\":" + appVer + ",\"app_url\":\"http://127.0.0.1:8090/app.apk\"}").getBytes());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // This waits up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each
        // round so that callbacks posted from worker threads run; the final assert fails the test
        // on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    DownloadActivity launch(boolean granted) {
        // Granting before the activity is built lets the permission check pass at once; without
        // it, the request dialog appears.
        if (granted) shadowOf(app).grantPermissions(STORAGE);
        return Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    static void awaitGame(DownloadActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> activity.isFinishing());
        assertEquals(LyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    static String awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void click(int button) {
        // The idle afterwards lets the click's cancel listener or toast run before the test checks
        // them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionsAndNothingToUpdateStartTheGame() throws Exception {
        awaitGame(launch(true));
    }

    @Test
    public void requestDialogThenSystemGrantStartsTheGame() throws Exception {
        DownloadActivity activity = launch(false);
        assertEquals(app.getString(R.string.permission_request_msg), awaitDialog());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Both storage permissions are reported granted (0), which should take the launcher on to
        // the update check and the game.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[] {0, 0});
        awaitGame(activity);
    }

    @Test
    public void deniedPermissionToastsAndDeniedForGoodOffersSettings() throws Exception {
        // With a rationale still allowed for the first permission, results {-1, 0} are a plain
        // denial: PermissionUtil reports (false, false) and the launcher shows the
        // permission_denied toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        DownloadActivity activity = launch(false);
        click(DialogInterface.BUTTON_POSITIVE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE, new int[] {-1, 0});
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        activity = launch(false);
        click(DialogInterface.BUTTON_POSITIVE);
        // No rationale is allowed now, so {-1, -1} counts as denied for good and the settings
        // dialog appears. Its negative button cancels, which reports (false, true), so the
        // launcher shows the permission_always_denied toast and stays open.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE, new int[] {-1, -1});
        assertEquals(app.getString(R.string.permission_setting_msg), awaitDialog());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.permission_always_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newAppVersionAsksToDownloadOrWithoutAddressStartsTheGame() throws Exception {
        // App version 2 with a download address is expected to bring the update dialog; the same
        // version with an empty app_url is expected to start the game instead.
        serve(0, 2);
        launch(true);
        assertEquals("Find a new version?", awaitDialog());
        Files.write(new File(dir, "version.json").toPath(), "{\"script_ver\":0,\"script_url\":\"\",\"app_ver\":2,\"app_url\":\"\"}".getBytes());
        awaitGame(launch(true));
    }

    @Test
    public void noNetworkShowsTheNoNetworkDialog() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(true);
        assertEquals(app.getString(R.string.ly_no_network), awaitDialog());
    }

    @Test
    public void unreachableServerStillStartsTheGame() throws Exception {
        // With the server stopped the version request fails, and the launcher is still expected to
        // start the game.
        server.stop(0);
        awaitGame(launch(true));
    }

    @Test
    public void hotFixIsDownloadedInstalledAndLoadedOnce() throws Exception {
        serve(5, 1);
        // This is a real shared library from the running JVM, so System.load can succeed on the
        // host; it is packed for all four ABIs so that whichever ABI is chosen finds it.
        byte[] lib = Files.readAllBytes(new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "hotfix.zip")))) {
            zip.putNextEntry(new ZipEntry("version"));
            zip.write("5".getBytes());
            for (String abi : new String[] {"armeabi-v7a", "arm64-v8a", "x86", "x86_64"}) {
                zip.putNextEntry(new ZipEntry(abi + "/libil2cpp.so"));
                zip.write(lib);
            }
        }
        DownloadActivity activity = launch(true);
        awaitGame(activity);
        // The first launch downloads, since script 5 is newer than the installed 0, and ends with
        // the progress text at 100 percent.
        assertEquals(app.getString(R.string.ly_download_text, 100f), progressText(activity));
        File installed = new File(app.getFilesDir(), "hotfix/version");
        assertEquals("5", new String(Files.readAllBytes(installed.toPath())));

        // The second launch finds version 5 installed, equal to the server's, so it skips the
        // download and shows only the check text.
        activity = launch(true);
        awaitGame(activity);
        assertEquals(app.getString(R.string.ly_download_check), progressText(activity));
    }

    @Test
    public void brokenHotFixDownloadStillStartsTheGame() throws Exception {
        serve(5, 1); // no hotfix.zip in the folder: 404
        awaitGame(launch(true));
        // The failed download never reaches Install, so no version file is written.
        assertFalse(new File(app.getFilesDir(), "hotfix/version").exists());
    }

    static String progressText(DownloadActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }
}
