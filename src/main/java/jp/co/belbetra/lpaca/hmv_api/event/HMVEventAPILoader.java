/*
 * Loads event info from a fixed HTTPS endpoint on the loader's background thread. It opens a POST
 * connection, writes the condition's form string as UTF-8, reads the whole response and parses it
 * with HMVEventResult as the Gson deserializer. Any failure during connection setup, I/O or JSON
 * parsing, and an empty body, yields a null result, so callers must check for null. onStartLoading
 * forces a fresh request each time the loader starts.
 */
package jp.co.belbetra.lpaca.hmv_api.event;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HMVEventAPILoader extends AsyncTaskLoader<HMVEventResult> {

    private static final String LOG_TAG = HMVEventAPILoader.class.getSimpleName();
    private HMVEventCondition condition = null;
    /** HTTP通信 */
    private HttpURLConnection httpURLConnection = null;

    public HMVEventAPILoader(Context context, HMVEventCondition condition) {
        super(context);
        this.condition = condition;
    }

    @Override
    public HMVEventResult loadInBackground() {

        HMVEventResult result = null;

        // initConnection replaces httpURLConnection on each run; false means setup failed, and
        // null is returned without any request.
        if (initConnection()) {

            try {
                PrintWriter oPWriter = null;
                OutputStreamWriter oSWriter = null;
                BufferedReader oBReader = null;

                try {
                    httpURLConnection.connect();

                    // データをPOST送信する
                    oSWriter = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
                    oPWriter = new PrintWriter(oSWriter);
                    // The body looks like seq=12&siteid=3 from toParamStr; closing the writers in
                    // the finally below flushes it before the response is read.
                    oPWriter.print(condition.toParamStr());
                } finally {
                    // PrintWriterのクローズ
                    if (oSWriter != null) {
                        oSWriter.close();
                    }
                    if (oPWriter != null) {
                        oPWriter.close();
                    }
                }

                String line = "";
                try {
                    // ポスト送信したのレスポンスを返す
                    oBReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined without separators, which does not alter JSON because
                    // newlines there are only whitespace between tokens.
                    for (line = oBReader.readLine(); line != null; line = oBReader.readLine()) {
                        sb.append(line);
                    }
                    line = sb.toString();
                } finally {
                    // BufferedReaderのクローズ
                    if (oBReader != null) {
                        oBReader.close();
                    }
                }

                // An empty body leaves result null instead of handing Gson an empty string.
                if (!"".equals(line)) {
                    // JSONの解析
                    Gson gson = new GsonBuilder().registerTypeAdapter(HMVEventResult.class, new HMVEventResult()).create();
                    result = gson.fromJson(line, HMVEventResult.class);
                }
            } catch (JsonSyntaxException eJSE) {
                Log.d(LOG_TAG, "JsonSyntaxException");
                eJSE.printStackTrace();
                result = null;
            } catch (IOException e) {
                Log.d(LOG_TAG, "IOException");
                e.printStackTrace();
                result = null;
            } finally {
                // Runs on success and on caught errors alike, so the connection is released after
                // each load.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        return result;
    }

    @Override
    protected void onStartLoading() {
        // Always forceLoad: no delivered result is kept to hand back, so each start sends a new
        // POST.
        forceLoad();
    }

    /**
     * 接続URLを設定する
     * @return true:成功 false:失敗
     */
    private boolean initConnection() {

        boolean result = true;
        String httpUrlStr;

        // アクセス先のURLを取得する
        httpUrlStr = "https://www.store.example/appapi/getFavoriteEventInfo";

        // URLを解析し、接続方式を設定
        try {
            httpURLConnection = (HttpURLConnection) new URL(httpUrlStr).openConnection();
            // setDoOutput lets getOutputStream accept the request body; caching is off so each
            // load reaches the server.
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
        } catch (MalformedURLException eMUE) {
            eMUE.printStackTrace();
            result = false;
        } catch (ProtocolException ePE) {
            ePE.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // 接続終了
            if (!result && httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return result;
    }

}
