/*
 * Compares a JSON version record with the installed app's versionCode, shows an optional or a
 * forced update popup, then downloads and installs the new APK. hasNewVersion must run first,
 * because it fills downloadUrl and updateDesc, which the dialogs and the download thread read.
 * Pressing update swaps the buttons for a progress bar. Once the write-storage permission is held,
 * it starts a DownloadThread that streams the file to Download/dkplat.apk and posts progress
 * messages to handler. Message 2 fills the bar and calls installApk, which opens the installer
 * only when the archive has this app's package name and the same signer set.
 */
package com.sydefen.sydefen.update;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.util.WindowUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class AppUpdater {

    public String updateDesc;
    ProgressBar progressBar;
    /**
     * Set by DownloadThread once external storage is mounted and read later by installApk. It
     * stays null if no download has run.
     */
    private String apkDir;
    private String downloadUrl;
    /**
     * Percentage written by the download thread and read on the handler's thread when message 1
     * arrives.
     */
    private int progress;
    private Activity activity;
    private JSONObject versionInfo;
    /**
     * One shared popup for whichever dialog was shown last. The cancel button and installApk both
     * dismiss this field.
     */
    PopupWindow popupWindow;
    /**
     * Both storage permissions are requested together by requestStoragePermission, with request
     * code 1.
     */
    private static String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public AppUpdater(Activity activity, JSONObject versionInfo) {
        this.activity = activity;
        this.versionInfo = versionInfo;
    }


    /**
     * Returns true only when verCode is above the installed versionCode: installed 5 with verCode
     * 6 gives true, and verCode 5 gives false. As side effects, it stores url and desc for later
     * use. A missing key makes getInt or getString throw, which yields false and leaves any later
     * fields unset.
     */
    public boolean hasNewVersion() {
        try {
            // These defaults of 1 remain if the installed package cannot be looked up.
            int oldVersionCode = 1;
            int newVersionCode = 1;
            PackageManager pm = activity.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                oldVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (versionInfo != null) {
                newVersionCode = versionInfo.getInt("verCode");
                // verName is read and discarded, but if it is absent the lookup still throws and
                // the method returns false.
                versionInfo.getString("verName");
                downloadUrl = versionInfo.getString("url");
                updateDesc = versionInfo.getString("desc");
                if (newVersionCode > oldVersionCode) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Optional dialog: the update button starts the download inside the popup, and cancel just
     * closes it.
     */
    public void showUpdateDialog(final Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        final View view = LayoutInflater.from(activity).inflate(R.layout.pop_update, contentView, false);
        TextView description = view.findViewById(R.id.tv_desc);
        description.setText(updateDesc);
        final LinearLayout bottomLayout = view.findViewById(R.id.ll_bottom);
        final TextView btn_cancel = view.findViewById(R.id.tv_cancel);
        final TextView btn_common_update = view.findViewById(R.id.tv_update);
        final LinearLayout progressLayout = view.findViewById(R.id.ll_progress);
        btn_common_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                startDownload(progressLayout);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(false);
        // Dims the activity to 0.7 while the popup shows. The dismiss listener below restores it
        // to 1.
        WindowUtils.setBackgroundAlpha(activity, 0.7f);
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        // The listener is attached after showAtLocation, and it still runs on any later dismissal,
        // including the one made by installApk.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    WindowUtils.setBackgroundAlpha(activity, 1f);//设置屏幕透明度
                    // Every dismissal of this dialog sends the CLOSE_FORCE_PROPUP broadcast,
                    // whether it came from cancel or from installation.
                    activity.sendBroadcast(new Intent("CLOSE_FORCE_PROPUP"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forced dialog: it has no cancel button and ignores outside touches, so within this class the
     * only dismiss reachable from it is the one in installApk. Unlike the optional dialog, its
     * dismissal restores the alpha but sends no broadcast.
     */
    public void showForceUpdateDialog(final Activity activity) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        final View view = LayoutInflater.from(activity).inflate(R.layout.pop_update_force, contentView, false);
        TextView description = view.findViewById(R.id.tv_desc);
        description.setText(updateDesc);
        final TextView btn_update = view.findViewById(R.id.tv_btn_update);
        final LinearLayout progressLayout = view.findViewById(R.id.ll_progress);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_update.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                startDownload(progressLayout);
            }
        });

        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        WindowUtils.setBackgroundAlpha(activity, 0.7f);
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowUtils.setBackgroundAlpha(activity, 1f);//设置屏幕透明度
            }
        });
    }

    /**
     * Checks if the app has permission to write to device storage
     * <p>
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void requestStoragePermission(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only the write permission is checked. If it is missing, both permissions are requested,
        // and the answer arrives in the activity's onRequestPermissionsResult with request code 1.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS,
                    1
            );
        }
    }

    /**
     * A Handler built with no looper binds to the looper of the thread that creates the
     * AppUpdater. So the updater must be built on the main thread for progressBar to be touched
     * safely here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // progressBar was assigned by the DownloadThread constructor before the thread
                    // started, so it is set by the time messages arrive.
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    progressBar.setProgress(100);
                    installApk();
                    break;
            }
        }
    };
    /**
     * Total byte count reported by the server, used as the divisor for progress.
     */
    long contentLength = 0;
    /**
     * Guard of the read loop. When it is true, the loop ends after the current chunk without
     * sending message 2, so installation is not triggered.
     */
    private boolean stopDownload = false;

    private void startDownload(final LinearLayout container) {
        // The download starts once the storage permission is held: at once, or when the user grants it.
        com.example.captain_miao.grantap.a_2.a(activity).a(Manifest.permission.WRITE_EXTERNAL_STORAGE).a(new com.example.captain_miao.grantap.listener.PermissionCallback() {
            @Override
            public void onGranted() {
                new DownloadThread(container).start();
            }

            // A refusal does nothing more: the progress layout stays visible with the bar where it
            // was.
            @Override
            public void onDenied() {
            }
        }).a();
    }

    private void installApk() {
        // The popup is dismissed first, so the dimming is undone even when the file is missing or
        // the signature check fails.
        if (popupWindow != null) popupWindow.dismiss();
        File apkfile = new File(apkDir, "dkplat.apk");
        if (!apkfile.exists()) {
            return;
        }
        // The file opens in the installer only if it passes the package-name and signer
        // comparison.
        if (!matchesInstalledSigner(apkfile)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Returns true only if the archive declares this app's package name and its set of signatures
     * equals the installed app's set. Order and duplicates are ignored: [A] against [A] passes,
     * while [A, B] against [A] fails. Any exception gives false.
     */
    private boolean matchesInstalledSigner(File apkFile) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The constructor runs on the caller's thread and looks up the progress bar there; run() then
     * works on the new thread.
     */
    private class DownloadThread extends Thread {
        DownloadThread(LinearLayout progressLayout) {
            progressBar = progressLayout.findViewById(R.id.update_progress);

        }

        @Override
        public void run() {
            // The count and any pending progress or completion messages from an earlier run are
            // cleared before starting again.
            contentLength = 0;
            handler.removeMessages(1);
            handler.removeMessages(2);
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                // If external storage is not mounted, nothing is downloaded and no message is
                // sent, so the bar stays where it was.
                if (Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED)) {
                    apkDir = Environment.getExternalStorageDirectory() + "/Download";
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    contentLength = conn.getContentLength();
                    is = conn.getInputStream();
                    File file = new File(apkDir);
                    if (!file.exists()) {
                        // mkdir creates only the last level of the path, which is enough for
                        // Download under the storage root.
                        file.mkdir();
                    }
                    File apkFile = new File(apkDir, "dkplat.apk");
                    if (apkFile.exists()) {
                        // Any older dkplat.apk is removed so that the new download starts from an
                        // empty file.
                        apkFile.delete();
                    }
                    fos = new FileOutputStream(apkFile);
                    byte[] buf = new byte[1024];
                    int readCount = 0;
                    // Each chunk updates progress as readCount / contentLength * 100: 51200 of
                    // 102400 bytes gives 50. At end of stream, read returns -1, which is added
                    // before the check. Then message 2 sets the bar to 100 and installs.
                    do {
                        int readLength = is.read(buf);
                        readCount += readLength;
                        progress = (int) (((float) readCount / contentLength) * 100);
                        handler.sendEmptyMessage(1);
                        if (readLength <= 0) {
                            handler.sendEmptyMessage(2);
                            break;
                        }
                        fos.write(buf, 0, readLength);
                    } while (!stopDownload);
                    // The streams are closed here and again in finally; closing them a second time
                    // has no effect.
                    fos.close();
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
        }
    }
}
