/*
 * Downloads the file a DownloadInfo describes on an IO thread and reports start, progress, error
 * and completion to the info's listener on the Android main thread. load skips a URL already in
 * progress, asks RetrofitSource to open the response stream, then writeToFile copies it into a
 * temporary file in a cache subdirectory and renames it to the final name. The URL is removed from
 * the in-progress set on error or completion, so it can be downloaded again later.
 */
package com.selreren.ws.utils.update.down;

import android.content.Context;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Random;

/**
 *
 * 文件下载管理器
 * 依赖Retrofit
 */

public class DownloadManager {

    private Context mContext;

    /**
     * 下载缓存文件目录
     */
    private File mCacheFileDir;

    /**
     * 下载任务暂存队列,为了防止重复下载
     */
    private HashSet<String> mLoadTaskQueue;

    private Random mRandom;
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile DownloadManager mManager;

    private DownloadManager(Context context) {
        mContext = context;
        // Every download is written under a subdirectory of the app's external cache directory,
        // created here if missing.
        mCacheFileDir = new File(context.getExternalCacheDir(), "downloadFile");
        mRandom = new Random();
        if (!mCacheFileDir.exists()){
            mCacheFileDir.mkdirs();
        }
    }

    /**
     * The context passed on the first call is kept for the whole process; contexts from later
     * calls are ignored.
     */
    public static DownloadManager getInstance(Context context){
        if (mManager == null){
            synchronized (DownloadManager.class){
                if (mManager == null){
                    mManager = new DownloadManager(context);
                }
            }
        }
        return mManager;
    }


    /**
     * 下载文件
     *
     */
    public void load(final DownloadInfo info){
        if (mLoadTaskQueue == null){
            mLoadTaskQueue = new HashSet<>();
        }
        // A repeated request for a URL still in progress only shows a toast; its listener gets no
        // callbacks.
        if (mLoadTaskQueue.contains(info.getUrl())){
            Toast.makeText(mContext,"正在下载",Toast.LENGTH_SHORT).show();
            return;
        }
        mLoadTaskQueue.add(info.getUrl());

        //Rxjava2创建任务
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                //创建Retrofit下载任务
                boolean b = new RetrofitSource().buildStream(info);
                if (b){
                    writeToFile(emitter,info);
                }else {
                    // buildStream reports failure through info's error text, which is either the
                    // HTTP status message or the default text.
                    emitter.onError(new Exception(info.getError()));
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Integer>() {
            // onSubscribe runs on the thread that calls load, before any network work starts.
            @Override
            public void onSubscribe(Disposable d) {
                info.getListener().onStart(info);
            }

            @Override
            public void onNext(Integer integer) {
                // The emitted integer is unused; the listener reads progress straight from info.
                info.getListener().onProgressChange(info);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                info.setError(e.getMessage());
                // Freeing the URL here and in onComplete is what allows a retry.
                mLoadTaskQueue.remove(info.getUrl());
                info.getListener().onError(info);
            }

            @Override
            public void onComplete() {
                mLoadTaskQueue.remove(info.getUrl());
                info.getListener().onCompleted(info);
            }
        });
    }

    /**
     * 将输入流写到文件中
     * @param emitter
     * @param info
     */
    private void writeToFile(ObservableEmitter<Integer> emitter, DownloadInfo info) {
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        // Data goes to a ".temp" file first, so the final name only appears once the copy has
        // finished and the rename succeeds.
        File tempFile = new File(mCacheFileDir, info.getFileName()+".temp");
        if(tempFile.exists()){
            tempFile.delete();
        }
        try {
            outputStream = new FileOutputStream(tempFile);
            inputStream = info.getInputStream();
            byte[] bytes = new byte[10 * 1024];
            int len = 0;
            long lenghtTotal = 0;
            int lasGetProgress = 0;
            int mod = 0;
            while ((len = inputStream.read(bytes)) > 0){
                outputStream.write(bytes,0, len);
                lenghtTotal+=len;
                //通知外层进度
                info.setLoadLenghtt(lenghtTotal);

                // Progress events are throttled: one is sent only when progress has grown by at
                // least mod + 1, and mod is redrawn from 0 to 2 after each event. With the last
                // event at 10 and mod 1, the next fires once progress reaches 12.
                if (info.getProgress() - lasGetProgress >= mod + 1){
                    //这里模拟效果，每次进度相差不会固定，大致都在1~3之间
                    mod = mRandom.nextInt(3);
                    emitter.onNext(info.getProgress());
                    lasGetProgress = info.getProgress();
                }
            }
            // The rename replaces the temp suffix; only when it succeeds does info get a file path
            // and the stream complete.
            File srcFile = new File(mCacheFileDir, info.getFileName());
            if (tempFile.renameTo(srcFile) ){
                info.setDownLoadFilePath(srcFile.getAbsolutePath());
                emitter.onComplete();
            }else {
                emitter.onError(new Exception("重命名失败"));
            }
        }catch (Exception e){
            emitter.onError(e);
            e.printStackTrace();
        }finally {
            // Both streams are closed whatever happened, and a failure to close is only logged.
            if (outputStream != null){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
