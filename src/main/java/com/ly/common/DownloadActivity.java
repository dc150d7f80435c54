/*
 * Boots the app in three stages: a storage permission request, then a version check against a
 * server, then a hand-off to LyActivity. onCreate asks for permissions. The grant callback runs
 * StartCreate, which shows the splash and a progress label, then checks the server on a worker
 * thread. Results come back to the UI thread through the static m_handler. There are three
 * outcomes: a forced app-update dialog, a script download through HotFixPlugin, or a direct start.
 * HotFixPlugin reports progress through UpdateDownloadProcess and completion through StartUnity,
 * so m_downloadProcess must exist before any download starts.
 */
package com.ly.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ly.update.HotFixOnFinish;
import com.ly.update.HotFixPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DownloadActivity extends AppCompatActivity {
    
    LinearLayout m_rootLayout = null;
    private HotFixPlugin m_hotFixPlugin;
    private long m_localVersion;

    /**
     * The orientation is set only when it differs from landscape, so a call that would change
     * nothing is skipped on every resume.
     */
    @Override
    protected void onResume() {
        
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    /**
     * Returns true only when the connectivity service exists, an active network is reported,
     * isConnected() is true and its state is CONNECTED; any null along the way gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        // 1.获取到系统提供的连接管理类
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager !=null) {
            // 2.获取到咱的活动的网络是谁
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // 3.判断一下,当前活动的网络是否是,网络正在连上了
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Static handle to the live instance; it is set in onCreate and cleared in onDestroy, so it is
     * null before creation and after destruction.
     */
    public static Activity mActivity = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // requestWindowFeature must run before any content is set; setContentView only happens
        // later in ShowDownloadProcess, so this order keeps the call valid.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Nothing else happens here; StartCreate runs only from the permission callback when every
        // requested permission is granted.
        requestPermission();
    }

    /**
     * Must run after permissions are granted, and only once per activity, since it creates a new
     * HotFixPlugin and starts a new worker thread each time.
     */
    private void StartCreate()
    {
        // Plugin callbacks: completion launches the game through StartUnity, and download progress
        // updates the bottom label.
        m_hotFixPlugin = new HotFixPlugin(new HotFixOnFinish()
        {
            @Override
            public void OnFinish()
            {
                StartUnity();
            }

            @Override
            public void OnUpdateDownload(float process)
            {
                UpdateDownloadProcess(process);
            }
        },this);
        ShowSplash();
        LyTool.InitConfig();

        // With no connection, the user can only acknowledge, which finishes and exits the process;
        // the return keeps the server check from starting.
        if(!isNetworkAvailable(this))
        {
            new AlertDialog.Builder(this).setMessage(getRescourceString("ly_no_network")).setPositiveButton(getRescourceString("ly_no_network_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    System.exit(0);
                }
            })
                    .show();
            return;
        }

        //本地脚本版本
        Object[] values = m_hotFixPlugin.GetLocalIl2Cpp();
        // The second element of GetLocalIl2Cpp's result is the local script version, compared
        // below with the server's script_ver.
        final Integer localVersion = (Integer) values[1];

        //获取更新地址
        final JSONObject cfg =  LyTool.getConfigJson();

        PackageInfo packageInfo = null;
        try
        {
            // If the lookup fails, packageInfo stays null; the worker then throws when reading
            // finalInfo.packageName, and the catch block falls back to StartUnity.
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final String deviceID = LyTool.GetDeviceId();

        // Sets the content view and creates the progress label before the worker starts, so plugin
        // progress callbacks have a view to write to.
        ShowDownloadProcess();

        final PackageInfo finalInfo = packageInfo;
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String urlstr = "http://" + cfg.getString("server_ip") + ":" + cfg.getString("res_port") + "/GetScriptVersion?identifer="+finalInfo.packageName+"&platform=android&version="+finalInfo.versionCode+"&deviceId="+deviceID;
                    URL url = new URL(urlstr);
                    conn = (HttpURLConnection) url.openConnection();
                    // Both timeouts are 30000 ms; a timeout throws and ends in the catch block,
                    // which starts the game anyway.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    InputStream inputStream = conn.getInputStream();
                    // Reads the whole body in 1024-byte chunks into memory; toString() decodes it
                    // with the platform default charset.
                    byte[] getData = new byte[1024];
                    int readsize = 0;

                    ByteArrayOutputStream checkOutputStream = new ByteArrayOutputStream();
                    while ((readsize = inputStream.read(getData)) > 0) {
                        checkOutputStream.write(getData, 0, readsize);
                    }

                    inputStream.close();

                    JSONObject json = new JSONObject(checkOutputStream.toString());
                    Log.e("yy", "checkOutputStream.toString():" + checkOutputStream.toString());

                    // All four keys are required; a missing key throws JSONException, which is
                    // handled by the same fallback as a network failure.
                    final int scriptVer = json.getInt("script_ver");
                    final String script_url = json.getString("script_url");

                    final int appVer = json.getInt("app_ver");
                    final String app_url = json.getString("app_url");

                    // An app update takes priority over a script update. Example: cfg app_ver 3
                    // and server app_ver 4 with a non-empty app_url shows the dialog. If app_url
                    // is empty, the script check runs instead: local 5 against server 6 downloads,
                    // and local 6 against server 6 starts directly.
                    if (appVer > cfg.getInt("app_ver") && !app_url.isEmpty()) {
                        // The dialog must be built on the UI thread, so it is posted instead of
                        // shown from the worker.
                        m_handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                Log.e("yy", "新版本更新:" + app_url);
                                if(!app_url.isEmpty()) {
                                    // The dialog is non-cancelable and both buttons end the
                                    // process; Download first opens app_url with a VIEW intent, so
                                    // the user can only leave the app or update it.
                                    new AlertDialog.Builder(DownloadActivity.this).setMessage("Find a new version?")
                                            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent();
                                                    intent.setAction("android.intent.action.VIEW");
                                                    Uri content_url = Uri.parse(app_url);
                                                    intent.setData(content_url);
                                                    startActivity(intent);
                                                    finish();
                                                    System.exit(0);
                                                }
                                            }).setCancelable(false)
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                    System.exit(0);
                                                }
                                            }).show();
                                }
                            }
                        });
                    }else if (localVersion < scriptVer) {
                        Log.e("yy", "检测到脚本更新 " + localVersion + " ," + scriptVer + " ," + app_url);
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread; when the plugin finishes, its OnFinish
                                // callback calls StartUnity, so no start is posted here.
                                m_hotFixPlugin.DoUpdate(script_url);
                            }
                        });
                    } else {
                        Log.e("yy", "不必更新 ");
                        m_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                StartUnity();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("yy", "update error ");
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            StartUnity();
                        }
                    });
                } finally {
                    // Runs on success and failure alike; conn stays null if the failure came
                    // before openConnection.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Created with no Looper argument, so it binds to the thread that initializes the class; posts
     * from the worker reach the UI only when that thread is the main thread.
     */
    private static Handler m_handler = new Handler();

    public void OnDownloadProcess(Integer percent)
    {
        Log.e("yy",percent.toString());
    }

    private TextView m_downloadProcess;
    private Button m_btnStart,m_btnDownload;

    /**
     * Looks a string up by resource name at runtime; an unknown name makes getString throw, which
     * is caught here, so callers get "" instead of an exception.
     */
    private String getRescourceString(String id)
    {
        try
        {
            int resId = getResources().getIdentifier(id,"string",getPackageName());
            return getString(resId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * This is a no-op until ShowDownloadProcess has created the label. A value of 0 or below shows
     * the checking text; a positive value is passed as the single argument of the ly_download_text
     * format string.
     */
    private void UpdateDownloadProcess(float process)
    {
        if(m_downloadProcess!= null)
        {
            try
            {
                String txt = getRescourceString("ly_download_check");

                if(process > 0) {
                    txt = String.format(getRescourceString("ly_download_text"), process);
                }
                m_downloadProcess.setText(txt);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole content view with a full-screen RelativeLayout whose only child is the
     * label, centered at the bottom; calling with 0f shows the checking text at once.
     */
    private void ShowDownloadProcess()
    {
        try
        {
            m_downloadProcess = new TextView(this);
            RelativeLayout rlayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlayout.setLayoutParams(rParams);

            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlayout.addView(m_downloadProcess,textParams);

            setContentView(rlayout);

            UpdateDownloadProcess(0f);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("yy","ShowDownloadProcess error ");
        }

    }

    /**
     * LoadIl2Cpp runs before LyActivity starts, so the game starts with the scripts that are
     * present now. Extras from the launching intent are forwarded, the transition animation is
     * disabled, and finish removes this screen from the back stack.
     */
    void StartUnity()
    {
        m_hotFixPlugin.LoadIl2Cpp();

        Intent intent = new Intent(DownloadActivity.this, LyActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The bitmap goes on the window decor view, so it stays visible behind the transparent layout
     * set later by ShowDownloadProcess; with a null bitmap the default background stays.
     */
    private void ShowSplash() {
        Log.d("yy", "Show Splash");
        Bitmap bitmap = LyTool.GetSplashBitmap();
        if(bitmap!=null) {
            BitmapDrawable bgDrawable = new BitmapDrawable(bitmap);
            getWindow().getDecorView().setBackgroundDrawable(bgDrawable);
        }
    }

    public void HideSplash() {
        Log.d("yy", "Hide Splash");

    }

    @Override
    protected void onDestroy() {
        mActivity = null;
        Log.e("yy", "DownloadActivity onDestroy");
        super.onDestroy();
    }



    /**
     * Built lazily on first use by requestPermission.
     */
    PermissionUtil permissionUtil;

    /**
     * 初始化权限管理器
     */
    private void initPermissionUtil(){
        // Every dialog text is read by resource name, so a missing resource shows an empty string
        // instead of failing.
        permissionUtil = new PermissionUtil.Builder()
                .with(this)
                .setTitleText(getRescourceString("permission_hint"))
                .setEnsureBtnText(getRescourceString("permission_ensure"))
                .setCancelBtnText(getRescourceString("permission_cancel"))
                .setSettingEnsureText(getRescourceString("permission_setting"))
                .setSettingCancelText(getRescourceString("permission_cancel"))
                .setSettingMsg(getRescourceString("permission_setting_msg"))
                .setInstallAppMsg(getRescourceString("permission_install_msg"))
                .setShowRequest(true)
                .setShowSetting(true)
                .setShowInstall(true)
                .setRequestCancelable(true)
                .setSettingCancelable(true)
                .setInstallCancelable(true)
                .setTitleColor(Color.WHITE)
                .setMsgColor(Color.WHITE)
                .setEnsureBtnColor(Color.WHITE)
                .setCancelBtnColor(Color.WHITE)
                .build();
    }
    /**
     * 申请权限
     */
    public void requestPermission(){
        // Repeated calls reuse the same manager instead of rebuilding it.
        if (permissionUtil == null)
            initPermissionUtil();
        String reqMsg = getRescourceString("permission_request_msg");

        // Asks for external storage read and write together; the callback receives one combined
        // result.
        permissionUtil.request(reqMsg,PermissionUtil.asArray(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE),
                new PermissionUtil.RequestPermissionListener() {
            @Override
            public void callback(boolean isAllRequestedPermissionGranted, boolean alwaysDenied) {
                // Only a full grant continues startup. Both denial branches show a toast and leave
                // the activity on its blank screen with no retry.
                if (isAllRequestedPermissionGranted) {
                    //申请权限通过回调
                    StartCreate();
                } else if(alwaysDenied){
                    //申请时用户选中了不再提示的回调
                    Toast.makeText(DownloadActivity.this,getRescourceString("permission_always_denied"), Toast.LENGTH_LONG).show();
                }else {
                    //申请权限未通过回调
                    Toast.makeText(DownloadActivity.this,getRescourceString("permission_denied"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
