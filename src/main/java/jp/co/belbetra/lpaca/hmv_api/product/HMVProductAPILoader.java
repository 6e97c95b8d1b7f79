/*
 * Fetches product details on a loader's background thread by POSTing the condition's parameter
 * string to a fixed HTTPS endpoint and parsing the JSON reply. initConnection prepares the shared
 * connection field. loadInBackground then connects, writes the request body, reads the whole
 * response and hands it to Gson, with the result class registered as its own deserializer.
 * onStartLoading calls forceLoad on every start, so each start sends a fresh request.
 */
package jp.co.belbetra.lpaca.hmv_api.product;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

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

public class HMVProductAPILoader extends AsyncTaskLoader<HMVProductResult> {
  private static final String LOG_TAG = HMVProductAPILoader.class.getSimpleName();
  /**
   * Supplies the request body through toParamStr; it is set once, in the constructor.
   */
  private HMVProductCondition condition = null;
  /**
   * Opened by initConnection, then used and disconnected by loadInBackground, so initConnection
   * must run before any use.
   */
  private HttpURLConnection httpURLConnection = null;

  public HMVProductAPILoader(Context context, HMVProductCondition condition) {
    super(context);

    this.condition = condition;
  }

  @Override
  public HMVProductResult loadInBackground() {
    //  異常系戻り値
    HMVProductResult errRet = new HMVProductResult();
    HMVProductResult finRet = null;

    //  接続確立
    if (initConnection()) {
      try {
        //  接続開始
        httpURLConnection.connect();

        //  リクエスト送信
        {
          OutputStreamWriter out = null;
          PrintWriter pw = null;
          try {
            out = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
            pw = new PrintWriter(out);

            pw.print(condition.toParamStr());
          } finally {
            if (out != null) {
              out.close();
            }
            if (pw != null) {
              pw.close();
            }
          }
        }

        //  レスポンス受信
        String recvStr = "";

        {
          BufferedReader br = null;
          try {
            br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

            String str = br.readLine();
            while (str != null) {
              // Line breaks are dropped, and the joined text is what Gson parses.
              recvStr += str;

              str = br.readLine();
            }
          } finally {
            if (br != null) {
              br.close();
            }
          }
        }

        // An empty body returns null here. Otherwise Gson calls the result class's deserialize,
        // which fills the object from the JSON.
        if ("".equals(recvStr)) {
          return finRet;
        }

        //  JSON パース
        finRet = new GsonBuilder().registerTypeAdapter(HMVProductResult.class, new HMVProductResult()).create().
            fromJson(recvStr, HMVProductResult.class);
      } catch (JsonSyntaxException e) {
        Log.d(LOG_TAG, "JsonSyntaxException");
        e.printStackTrace();
        return errRet;
      } catch (IOException e) {
        Log.d(LOG_TAG, "IOException");
        e.printStackTrace();
        return errRet;
      } finally {
        // Runs on every exit from the try, including the early return and both catch returns, so
        // the connection is released once a request was attempted.
        if (httpURLConnection != null) {
          httpURLConnection.disconnect();
        }
      }
    }

    // Null when initConnection failed; otherwise the parsed result.
    return finRet;
  }

  //  Loader の開始
  @Override
  protected void onStartLoading() {
    // No result is cached, so every start re-runs the request.
    forceLoad();
  }

  private boolean initConnection() {
    boolean retFlg = true;

    try {
      URL url = new URL("https://www.shop.example/appapi/getFavoriteItemInfo");

      httpURLConnection = (HttpURLConnection) url.openConnection();

      httpURLConnection.setRequestMethod("POST");

      httpURLConnection.setDoInput(true);
      // Output must be enabled before the POST body can be written through getOutputStream.
      httpURLConnection.setDoOutput(true);
      httpURLConnection.setUseCaches(false);
    } catch (MalformedURLException e) {
      e.printStackTrace();
      retFlg = false;
    } catch (ProtocolException e) {
      e.printStackTrace();
      retFlg = false;
    } catch (IOException e) {
      e.printStackTrace();
      retFlg = false;
    } finally {
      // Disconnects only on failure; on success the open connection stays in the field for
      // loadInBackground.
      if (!retFlg && httpURLConnection != null) {
        httpURLConnection.disconnect();
      }
    }

    return retFlg;
  }
}
