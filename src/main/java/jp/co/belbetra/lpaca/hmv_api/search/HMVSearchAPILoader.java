/*
 * Runs a product search off the main thread. It POSTs the search condition's parameter string,
 * reads the whole response body as text, and turns it into a search result with Gson, using the
 * result class as its own deserializer. initConnection builds and configures the connection;
 * loadInBackground then connects, writes, reads and disconnects it, so the two methods share the
 * connection field. Each start of the loader forces a fresh request. An empty body, an I/O error
 * or a JSON error all give a null result.
 */
package jp.co.belbetra.lpaca.hmv_api.search;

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

/**
 * The delivered result is null whenever the request fails or the server sends nothing, so
 * receivers must check for null.
 */
public class HMVSearchAPILoader extends AsyncTaskLoader<HMVSearchResult> {

    private static final String LOG_TAG = HMVSearchAPILoader.class.getSimpleName();
    /**
     * Set once in the constructor but read on every load, so changes made to the same condition
     * object show up in the next load.
     */
    private HMVSearchCondition hmvSearchCondition = null;
    /**
     * Replaced by each initConnection call and disconnected at the end of the same load.
     */
    private HttpURLConnection httpURLConnection = null;

    public HMVSearchAPILoader(Context context, HMVSearchCondition hmvSearchCondition) {
        super(context);
        this.hmvSearchCondition = hmvSearchCondition;
    }

    @Override
    public HMVSearchResult loadInBackground() {
        HMVSearchResult result = null;
        // initConnection only sets the connection up; it is connected here and disconnected in the
        // finally block below.
        if (initConnection()) {
            try {
                httpURLConnection.connect();

                PrintWriter printWriter = null;
                OutputStreamWriter outputStreamWriter = null;
                try {
                    // The body is written as UTF-8; the parameter values in it are already
                    // URL-encoded by the condition.
                    outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
                    printWriter = new PrintWriter(outputStreamWriter);
                    // Gives a form body such as category=0&sort=0&page=1&size=20, though the pairs
                    // come in no fixed order.
                    printWriter.print(hmvSearchCondition.toParamStr());
                } finally {
                    // closeします。
                    if (outputStreamWriter != null) {
                        outputStreamWriter.close();
                    }
                    if (printWriter != null) {
                        printWriter.close();
                    }
                }

                // 結果を受け取る
                String jsonRet = "";
                BufferedReader bufferedReader = null;
                try {
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        jsonRet += line;
                        line = bufferedReader.readLine();
                    }
                } finally {
                    // closeします。
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                }

                // 空文字列の場合は結果なし
                if ("".equals(jsonRet)) {
                    // do nothing
                } else {
                    // Registering the result class as its own adapter sends parsing through its
                    // deserialize method, which collects the numbered item entries.
                    Gson gson = new GsonBuilder()
                        .registerTypeAdapter(HMVSearchResult.class, new HMVSearchResult())
                        .create();
                    result = gson.fromJson(jsonRet, HMVSearchResult.class);
                }
            } catch (JsonSyntaxException e) {
                // Errors are only logged, so result stays null and the loader delivers null.
                Log.d(LOG_TAG, "JsonSyntaxException");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(LOG_TAG, "IOException");
                e.printStackTrace();
            } finally {
                // Runs whether the exchange finished or threw, so the connection is released
                // either way.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }
        return result;
    }

    @Override
    protected void onStartLoading() {
        // An AsyncTaskLoader does no work on start unless forced, so each start reruns the request
        // instead of reusing an earlier result.
        forceLoad();
    }

    /**
     * Returns false when the URL or method is rejected or the connection cannot be opened,
     * disconnecting any partly built connection; openConnection does not contact the server yet.
     */
    private boolean initConnection() {
        boolean result = true;
        try {
            httpURLConnection = (HttpURLConnection)new URL("https://www.shop.example/appapi/getSearchResultList").openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            // Output must be enabled before connect so the request body can be written afterwards.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            result = false;
        } catch (ProtocolException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (!result && httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }
}
