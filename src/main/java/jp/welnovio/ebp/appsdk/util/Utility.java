/*
 * makeDigest hashes prefix + current Unix seconds + suffix with SHA-256, stores the lowercase hex
 * in a static field that getResult reads, and returns the seconds it used, so getResult must
 * follow makeDigest. The field is shared by all callers and holds the latest successful digest.
 * getQueue builds one Volley RequestQueue on first use, and isConnected reports whether the active
 * network is connected.
 */
package jp.welnovio.ebp.appsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.RequestQueue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ユーティリティクラス 自作Digestの生成 シングルトンパターンを適用
 */
public class Utility {
	private static RequestQueue queue = null;
	private static String result = null;

	/**
	 * makeDigest()で生成したDigest値を返す。
	 * 
	 * @return Digest値
	 */
	public static String getResult() {
		return result;
	}

	// Sha256ハッシュで暗号化する
	/**
	 * 文字列 + timestamp値をSHA256ハッシュで暗号化する。 暗号かした文字列はgetResult()メソッドで取得できる。
	 * 
	 * @param prefix
	 *            追加する文字列(AppKey or UUID)
	 * @param suffix
	 *            追加する文字列(SecretKey or Major + Minor)
	 * @return 暗号化したDigest値に用いたtimestamp値
	 */
	public static final Integer makeDigest(String prefix, String suffix) {
		StringBuffer s = new StringBuffer();

		// 現在時刻(long)をミリ秒単位からUNIX時間に変換
		long current = System.currentTimeMillis() / 1000;
		// The int cast keeps the value intact only while it stays at or below Integer.MAX_VALUE
		// (2147483647 seconds).
		Integer timestamp = (int) current;

		// 文字列 + 現在時刻(timestamp値)
		String makeString = prefix + timestamp.toString() + suffix;
		try {
			// ハッシュオブジェクトを生成する
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// ハッシュオブジェクトを更新する
			md.update(makeString.getBytes());

			// ダイジェストを計算する
			byte[] hash = md.digest();

			// Each byte becomes two hex digits: byte -16 masks to 240 and prints "f0", byte 10
			// prints "a" and is padded to "0a", so a 32-byte hash always gives 64 characters.
			for (int i = 0; i < hash.length; ++i) {
				// 立っていると符号拡張されて上位ビットが立つ、それを回避
				int c = hash[i] & 0xff;
				// 1バイトを16進数に変換する
				String s1 = Integer.toHexString(c);
				// 16進数変換まで済ませる
				if (s1.length() == 1) {
					s.append('0').append(s1);
				} else {
					s.append(s1);
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// When this path returns null, result keeps the previous digest.
			return null;
		}
		result = s.toString();
		return timestamp;
	}

	/**
	 * ネットワーク接続状況を確認するメソッド
	 */
	public static boolean isConnected(Context context) {

		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return mConnectivityManager.getActiveNetworkInfo() != null ? mConnectivityManager
				.getActiveNetworkInfo().isConnected() : false;

	}

	/**
	 * Synchronized so that concurrent first calls create only one queue; after that the context is
	 * ignored. The cache holds 1 MiB (1024 * 1024 bytes) in the app cache directory.
	 */
	public static synchronized RequestQueue getQueue(Context context) {
		if (queue == null) {
			DiskBasedCache cache = new DiskBasedCache(
					context.getCacheDir(), 1024 * 1024);
			BasicNetwork network = new BasicNetwork(new HurlStack());
			queue = new RequestQueue(cache, network);
		}
		return queue;
	}
}
