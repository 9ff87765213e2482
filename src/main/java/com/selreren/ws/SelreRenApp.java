/*
 * Sets up process-wide state at start-up: stores the application context and a main-thread Handler
 * in static fields, loads saved settings through SelreRenConfig, then installs a default
 * uncaught-exception handler. On any uncaught exception that handler appends the stack trace to a
 * log file on external storage. It then stops SelreRenService, clears its static reference,
 * switches the running flag off and kills the process.
 */
package com.selreren.ws;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.selreren.ws.service.SelreRenService;
import com.selreren.ws.utils.SelreRenConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SelreRenApp extends Application {

    /**
     * Set in onCreate, so it is null before the Application is created; being static, other
     * classes can reach it without a Context.
     */
    public static Context appContext;

    public static Handler mainHandler;


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Bound to the main looper, so runnables posted here run on the UI thread whichever thread
        // posts them.
        mainHandler = new Handler(getMainLooper());
        //加载配置
        SelreRenConfig.loadConfig(this);
        //注册捕捉异常
        addErrorHandler();
    }

    private void addErrorHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, final Throwable e) {
                e.printStackTrace();
                e.getStackTrace();
                File sdDir = Environment.getExternalStorageDirectory();
                File dir = new File(sdDir, "FanYiCat");
                // The folder is only created when the storage root exists; if it is missing,
                // createNewFile below throws, the IOException branch just prints it, and the
                // shutdown steps still run.
                if (sdDir.exists()) {
                    dir.mkdirs();
                }
                PrintWriter writer=null;
                File logFile = new File(dir, "error_log.txt");
                try {
                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }
                    String date = "--------------------" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "-------------------";
                    // FileWriter in append mode keeps earlier crashes in the same file; each entry
                    // is framed by a timestamp line before the trace and an end line after it.
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
                    writer.println(date);
                    e.printStackTrace(writer);
                    writer.println("---------结束-----------");
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }
                }
                //无论怎么样都会关闭服务
                stopService(new Intent(SelreRenApp.this, SelreRenService.class));
                SelreRenService.service = null;

                //如果正在运行这就关闭
                if (SelreRenConfig.onWork) {
                    // toggleAsRunning is only called while onWork is true, so here the toggle can
                    // only switch running off.
                    SelreRenConfig.toggleAsRunning();
                }

                // killProcess ends this process; System.exit follows as a second stop.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
    }


}
