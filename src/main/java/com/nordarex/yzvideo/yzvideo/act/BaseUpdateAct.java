/*
 * Checks a server for a newer app version, offers an upgrade dialog, downloads the package and
 * hands it to the system installer. go fetches UpdateInfo on a background thread, compares it with
 * the local numbers from getVersionID, and posts a message to _mhandler. The handler runs on the
 * main thread and calls the overridable hooks showUpdataDialog, noNeedUpdata or updataTimeOut.
 * Subclasses override these hooks and showAppnewImage to update their own views. The field info is
 * written by the checking thread and read later by the dialog and download code, so those steps
 * rely on a check having produced a result first.
 */
package com.nordarex.yzvideo.yzvideo.act;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.nordarex.yzvideo.yzvideo.constant.Constant;
import com.nordarex.yzvideo.yzvideo.entity.UpdateInfo;
import com.nordarex.yzvideo.yzvideo.manager.UpdateVersion;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;

public class BaseUpdateAct extends FragmentActivity {
    /**
     * These are message codes posted from worker threads to _mhandler, whose switch maps each one
     * to a toast or a hook.
     */
    private static final int UPDATA_CLIENT = 1;
    private static final int DOWN_ERROR = 2;
    /**
     * 超时网络不给力
     */
    private static final int UPDATA_TIME_OUT = 3;
    /**
     * 不需要更新
     */
    private static final int NO_NEED_UPDATA = 4;
    private Handler _mhandler;
    private UpdateInfo info;
    /**
     * Both fields are filled by getVersionID and stay 0 until it succeeds, so comparing before it
     * runs treats any server first number above 0 as a forced upgrade.
     */
    private int firstVersionID;// 本地版本号
    private int lastVersionID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is created on the main thread during onCreate, so handleMessage runs there.
        // It must exist before initVersion below, because that call may start go, which posts to
        // it.
        _mhandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case UPDATA_CLIENT:
                        // 对话框通知用户升级程序
                        showUpdataDialog();
                        break;
                    case DOWN_ERROR:
                        // A download failure only shows a toast and calls no hook, so subclass
                        // views are left as they are.
                        Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
                        break;
                    case UPDATA_TIME_OUT:
                        updataTimeOut();
                        break;
                    case NO_NEED_UPDATA:
                        noNeedUpdata();
                        break;

                    default:
                        break;
                }
            }

        };
        initVersion();
    }

    public void noNeedUpdata() {
    }

    public void updataTimeOut() {

    }

    public void showUpdataDialog() {
        if (isFinishing()) {

        } else {
            // A force flag of 1 comes either from the server or from go when the server's first
            // number is higher. That dialog has only a confirm button and cannot be cancelled, so
            // the user's only choice is to start the download.
            if (info.getForceFlag() == 1) {
                // 强制升级
                android.app.AlertDialog.Builder builer = new android.app.AlertDialog.Builder(this);
                builer.setTitle("版本升级");
                builer.setMessage(info.getDescription());
                // 当点确定按钮时从服务器上下载 新的apk 然后安装
                builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("UI", "下载apk,更新");
                        downLoadApk();
                    }
                });
                AlertDialog dialog = builer.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            } else {
                android.app.AlertDialog.Builder builer = new android.app.AlertDialog.Builder(this);
                builer.setTitle("版本升级");
                builer.setMessage(info.getDescription());
                // 当点确定按钮时从服务器上下载 新的apk 然后安装
                builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("UI", "下载apk,更新");
                        downLoadApk();
                    }
                });
                // Only the optional dialog has an ignore button. It stores isupdate false together
                // with the offered url and description in the updateVersion preferences, then lets
                // the subclass refresh its new-version indicator.
                builer.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 更新数据
                        SharedPreferences settings = getSharedPreferences("updateVersion", MODE_WORLD_READABLE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("isupdate", false);
                        editor.putString("upgradeurl", info.getUpgradeurl());
                        editor.putString("description", info.getDescription());
                        editor.commit();

                        // 关闭dialog
                        dialog.dismiss();
                        showAppnewImage();
                    }
                });
                AlertDialog dialog = builer.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

    }

    public void showAppnewImage() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 本地文件不存在时检查版本更新
     */
    public void initVersion() {
        boolean isExist = new File(Constant.UPDATE_VERSION).exists();
        if (!isExist) {
            // Exceptions thrown while reading the version or starting the thread are only logged,
            // and the activity goes on without a check.
            try {
                getVersionID();
                go();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始联网从服务器上获取版本信息
     */
    public void go() {
        new Thread() {

            @Override
            public void run() {
                try {
                    // A null result from getUpdataInfo, or any exception in this block, is
                    // reported as UPDATA_TIME_OUT.
                    info = UpdateVersion.getUpdateVersion().getUpdataInfo(BaseUpdateAct.this);
                    // With a local version of 1.2.3 (1002 and 3): server first 1003 forces an
                    // upgrade; server 1002 with last 5 shows the dialog and keeps the server's own
                    // force flag; server 1002 with last 3, or first 1001, posts NO_NEED_UPDATA.
                    if (info != null) {
                        // 第一位 或第二位大于 就会提示用户更新程序
                        if (info.getFirstVsId() > firstVersionID) {
                            // 强制升级
                            info.setForceFlag(1);
                            Message msg = new Message();
                            msg.what = UPDATA_CLIENT;
                            _mhandler.sendMessage(msg);
                        } else if (info.getFirstVsId() == firstVersionID && info.getLastVsId() > lastVersionID) {
                            // 非强制升级
                            Message msg = new Message();
                            msg.what = UPDATA_CLIENT;
                            _mhandler.sendMessage(msg);
                        } else {
                            // 不需要升级
                            _mhandler.sendEmptyMessage(NO_NEED_UPDATA);
                        }
                    } else {
                        // 超时网络不给力..更新版本失败
                        _mhandler.sendEmptyMessage(UPDATA_TIME_OUT);
                    }
                } catch (Exception e) {
                    // An exception here is handled as a time-out.
                    _mhandler.sendEmptyMessage(UPDATA_TIME_OUT);
                    Log.i("UI", "异常 ");
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * 获取版本ID
     */
    public void getVersionID() {
        // The version name is split on dots, and the first two parts make one number. For
        // example, "1.2.3" gives firstVersionID 1002 and lastVersionID 3. On a parse failure both
        // fields keep their previous values, 0 at first.
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            Log.v("UI", "本地版本名:" + packInfo.versionName);
            // A name with fewer than three dot-separated parts throws
            // ArrayIndexOutOfBoundsException, which neither catch handles, so it reaches the
            // caller; initVersion and the About click handler both catch it.
            String[] arr = packInfo.versionName.split("\\.");
            firstVersionID = Integer.parseInt(arr[0]) * 1000 + Integer.parseInt(arr[1]);
            // firstVersionID is assigned before the third part is parsed, so a non-numeric third
            // part leaves the new first value next to the old last value.
            lastVersionID = Integer.parseInt(arr[2]);
            Log.v("UI", "本地版本号ID1=" + firstVersionID + ",本地版本号ID2=" + lastVersionID);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * 下载新版本
     */
    protected void downLoadApk() {
        // 进度条弹出框,显示下载进度
        final ProgressDialog pd = new ProgressDialog(this);
        // The dialog is passed to getFileFromServer, and the worker dismisses it on both the
        // success and the failure path; it cannot be cancelled, so the user waits until the
        // download ends.
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新");
        pd.setCancelable(false);
        pd.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    File file = UpdateVersion.getUpdateVersion().getFileFromServer(info.getUpgradeurl(), pd);
                    // A null file, or a package whose name or signatures differ from the installed
                    // app, is turned into an exception so it follows the same failure path:
                    // dismiss, then a DOWN_ERROR toast.
                    if (file == null || !isSignedAsThisApp(file)) {
                        throw new IllegalStateException("安装包签名与当前应用不一致");
                    }
                    sleep(3000);
                    installApk(file);
                    pd.dismiss();
                } catch (Exception e) {
                    // 下载失败
                    pd.dismiss();
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    _mhandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 校验安装包的包名与签名是否与当前应用一致
     */
    private boolean isSignedAsThisApp(File file) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the downloaded archive's package name and signatures without installing it; an
            // archive that cannot be parsed gives null and is rejected below.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            if (!getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Comparing as sets ignores order and duplicates: an archive signed with {A, B}
            // matches an installed app signed with {B, A}, but {A} does not match {A, B}.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 安装apk
     *
     * @param file
     */
    protected void installApk(File file) {
        // Removes the marker so the new-version dot is not shown for this update again, and sets
        // appStatus in the apptag preferences to 0 before the install starts.
        new File(Constant.UPDATE_VERSION).delete();
        // 将程序状态置为0
        SharedPreferences sp = getSharedPreferences("apptag", MODE_PRIVATE);
        sp.edit().putInt("appStatus", 0).commit();

        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);

        // 结束进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 通过域名（网址）查询IP地址
     *
     * @param domName 域名或网址
     * @return IP地址（查询失败则返回空）
     */
    public String getIP(String domName) {
        InetAddress ad;
        try {
            // getByName may block while the name is resolved; only UnknownHostException is caught
            // here, and it leads to the logged failure and a null return.
            ad = java.net.InetAddress.getByName(domName);
            return ad.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        System.out.println("获取失败");
        return null;
    }

}
