/*
 * Opens a download with a synchronous Retrofit call and stores the response stream and content
 * length in the DownloadInfo. If no file name was set, one is guessed from the URL and response
 * headers. Returns true only when the response succeeded and has a body.
 */
package com.selreren.ws.utils.update.down;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.selreren.ws.utils.update.down.retrofit.DownService;

import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class RetrofitSource implements Source{

    @Override
    public boolean buildStream(DownloadInfo info) throws Exception {
        Response<ResponseBody> response = DownService.getService()
                .downFile(info.getUrl())
                .execute();
        if (response.isSuccessful()){
            ResponseBody body = response.body();
            if (body != null){
                InputStream inputStream = body.byteStream();
                long contentLength = body.contentLength();
                // The name is guessed from the Content-Disposition and Content-Type headers and
                // the URL, with a fixed placeholder URL when info has none.
                if (TextUtils.isEmpty(info.getFileName())){
                    //获取下载文件的名称
                    String contentD = response.headers().get("Content-Disposition");
                    String contentT = response.headers().get("content-type");
                    String url = info.getUrl();
                    if (TextUtils.isEmpty(url)){
                        url = "http://files.example/android/app.apk";
                    }
                    String fileName = URLUtil.guessFileName(url,contentD, contentT);
                    // A guessed name containing "downloadfile" is replaced by a timestamped name,
                    // so repeated downloads do not share the same file.
                    if (!TextUtils.isEmpty(fileName) && fileName.contains("downloadfile")){
                        fileName = "downloadfile_"+System.currentTimeMillis()+".unknow";
                    }
                    info.setFileName(fileName);

                }
                info.setInputStream(inputStream);
                info.setContentLenght(contentLength);
                return true;
            }

        }else {
            // A failed status keeps the HTTP status message as the error; a success with no body
            // returns false and keeps the default text.
            info.setError(response.message());
        }
        return false;
    }
}
