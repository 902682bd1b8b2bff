/*
 * Holds the process-wide state that the screens share: the logged-in user, the server address and
 * port, the device id from ANDROID_ID, and the FinalDb instance. At start it opens or creates the
 * database and copies its file to the path returned by Utils.getFilePath. ConnectionMainThread
 * opens the long-lived connection on its own thread and then listens on it. LoopConnectionState
 * polls that connection on a timer and reports changes to mainHandler. CallServer runs each single
 * command on a fresh thread with its own connection, and the reply goes to the caller's handler.
 */
package com.obmenia.mhtpad.start;

import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.obmenia.mhtpad.base.URIL;
import com.obmenia.mhtpad.base.Utils;
import com.obmenia.model.MHTBill;
import com.obmenia.model.ModelBase;
import com.obmenia.network.CommandNetWork;
import com.obmenia.network.Network;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.tsz.afinal.FinalDb;

public class MyApplication extends Application {
    public static String mUserName = "";
    public static String mUserPwd = "";
    /**
     * Set to ipString when WelcomeActivity confirms a connection and cleared when it fails;
     * LoginActivity refuses to log in while it is empty.
     */
    public static String mUserServer = "";
    public static Boolean mIsKeepLogin = false;

    /**
     * A bill that starts empty and gets a random UUID as its id each time the process starts.
     */
    public static MHTBill mEmptyBill = null;

    public static String macId = "";
    /**
     * WelcomeActivity polls isAlive on this to tell a slow connection from a failed one; it stays
     * null until ConnectionMainThread is first called.
     */
    static Thread mainConnectThread;
    public static String ipString = "";
    public static String local = "";
    public static int port = 11012;
    public static Handler mainHandler = null;
// 是否已经连接服务器

    static Boolean isConnected;

    @Override
    public void onCreate() {
        super.onCreate();

        mEmptyBill = new MHTBill();
        String uid = UUID.randomUUID().toString();
        mEmptyBill.setBillId(uid);

        // 获取设备 android_id
        macId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        local = getApplicationInfo().dataDir;
        String dblocal = getApplicationInfo().dataDir + "/database/";

        File directory = new File(dblocal);
        if (!directory.exists()) {
            // 需要创建目录
            directory.mkdir();
        }
        dblocal = dblocal + "newemicropad1.db3";
        // The database is created only once per process, so later code can use ModelBase.db
        // directly.
        if (ModelBase.db == null) {
            FinalDb fb = ModelBase.db;
            ModelBase.db = FinalDb.create(this, dblocal);
        }

        // deleteOnExit only schedules deletion for when the VM exits, so the copy made right after
        // it stays on disk while the process runs.
        String filepath = Utils.getFilePath(this) + "/newemicrophone.db1";
        File fl = new File(filepath);
        fl.deleteOnExit();
        Utils.copyFile(dblocal, filepath);

    }

    // 生成连接服务器的线程
    public static void ConnectionMainThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 已连接的长连接保留唯一的监听进程，第二个进程会与它分抢报文片段
                if (Network.getConnectState()) return;
                // A false result is taken as a successful connection, and only then is Receive
                // started on this thread.
                Boolean result = Network.Connection(ipString, port);
                if (result == false) {
                    isConnected = true;
                    // 连接成功，启动监听进程
                    try {
                        Network.Receive();
                    } catch (Exception ex) {
                        isConnected = false;
                    }
                } else {
                    isConnected = false;
                }
            }
        };

        mainConnectThread = new Thread(runnable);
        mainConnectThread.start();
    }

    /**
     * The counters persist between timer runs and are only changed inside the task, which runs on
     * the Timer's single thread.
     */
    Timer loopTimer = new Timer();
    int countErrorTimes = 0;// 统计连续连接失败次数
    int countSuccessTimes = 0;

    // 循环获取主线程的连接状态
    public void LoopConnectionState() {
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                int what = URIL.Error;
                boolean connectstate = Network.getConnectState();
                if (!connectstate) {
                    // 将成功连接的次数设置为0
                    countSuccessTimes = 0;
                    // 累加连接失败计数
                    countErrorTimes++;
                    // Only the first failure in a run reconnects and sends Error. Counts 2 to 4
                    // return silently, and 5 resets to 0, so the sixth failed poll counts 1 again
                    // and retries, about every 10 s at the 2 s period.
                    if (countErrorTimes > 1 || countErrorTimes >= 5) {
                        // 检验计数的位置，如果达到5，进行清零操作
                        countErrorTimes = (countErrorTimes < 5) ? countErrorTimes
                                : 0;
                        return;
                    } else {
                        // 首次失败时需要重连
                        ConnectionMainThread();
                    }
                    what = URIL.Error;
                } else {
                    // 将连接失败次数设置为0
                    countErrorTimes = 0;

                    // 累加连接成功次数
                    countSuccessTimes++;
                    // Likewise, NetworkConnected is sent on the first success, then again after
                    // every fifth success, when the count wraps from 5 back to 0 to 1.
                    if (countSuccessTimes > 1 || countErrorTimes >= 5) {
                        // 检验计数的位置，如果达到5，进行清零操作
                        countSuccessTimes = (countSuccessTimes < 5) ? countSuccessTimes
                                : 0;
                        return;
                    } else {
                        // 首次连接成功时通知主线程
                        what = URIL.NetworkConnected;
                    }
                }
                if (mainHandler != null) {
                    Message message = mainHandler.obtainMessage();
                    message.what = what;
                    message.sendToTarget();

                }
            }
        };
        // First poll after 1 s, then every 2 s for the life of loopTimer.
        loopTimer.schedule(task, 1000, 2000);
    }

    // 调用服务器接口
    public static void CallServer(String commandtext, Handler callhandler) {
        // Each command gets its own thread and its own CommandNetWork connection, so calls do not
        // wait on one another or on the main connection.
        CallServerRunnable runnable = new CallServerRunnable();
        runnable.setCmd(commandtext);
        runnable.setHandler(callhandler);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private static class CallServerRunnable implements Runnable {
        public Handler handler;

        public Handler getHandler() {
            return handler;
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        private String cmd;

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        @Override
        public void run() {
            CommandNetWork cWork = new CommandNetWork();
            Boolean result = cWork.Connection(ipString.toString(), port, handler);
            // Uses the same convention as ConnectionMainThread: the command is sent and the reply
            // read only when Connection returns false.
            if (result == false) {
                cWork.Send(this.getCmd());
                try {
                    cWork.Receive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
