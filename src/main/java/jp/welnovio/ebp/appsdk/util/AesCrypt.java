/*
 * Turns text into Base64-encoded AES/CBC/PKCS5Padding ciphertext and back, using a key and IV
 * built from two fixed strings, so decrypt reverses only output made with those same constants.
 * Each method rebuilds the same pieces (UTF-8 key and IV bytes, a SecretKeySpec, an
 * IvParameterSpec and a fresh Cipher) on every call, so no state is shared between calls.
 */
package jp.welnovio.ebp.appsdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES暗号を行うクラス
 */
public class AesCrypt {

	// 暗号化・復号化用共通鍵
	private final static String SECRET_KEY_SRC = "PLACEHOLDER_KEY!";
    // 暗号化・復号化IVパラメータ
    private static final String SECRET_IV_SRC = "example.iv.param";

    /**
     * 引数テキストを暗号化
     *
     * @param value  暗号化するテキスト
     * @return String 暗号化後のテキスト
     */
	public static String encrypt(String value)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // A null value throws NullPointerException here. PKCS5 padding always adds 1 to 16 bytes,
        // so 5 UTF-8 bytes become one 16-byte block and 16 bytes become 32; 16 bytes encode to 24
        // Base64 characters.
        byte[] ba = value.getBytes("UTF-8");
        // 暗号化に使用する秘密鍵の文字配列をBYTE配列化
        byte[] key = SECRET_KEY_SRC.getBytes("UTF-8");
        // 暗号化に使用するIVパラメータの文字配列をBYTE配列化
        byte[] iv = SECRET_IV_SRC.getBytes("UTF-8");;
        // 暗号化に使用するIVパラメータをIvParameterSpec化
        IvParameterSpec ivParam = new IvParameterSpec(iv);
        // 暗号化に使用する秘密鍵をSecretKeySpec化
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // 暗号化・復号化クラスの作成、アルゴリズムの指定
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // 暗号化アルゴリズムを適用
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParam);
        // 暗号化処理本体
        byte[] ret = cipher.doFinal(ba);

        // base64エンコーディング
        String encString = Base64.encodeToString(ret, Base64.DEFAULT);

        // Base64.DEFAULT inserts line breaks, including one at the end, so the returned string
        // ends with a newline; decrypt copes because DEFAULT decoding skips them.
        return  encString;
	}

    /**
     * 引数テキストを復号化
     *
     * @param encode  復号化するテキスト
     * @return String 復号化後のテキスト
     */
	public static String decrypt(String encode)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // base64デコーディング
        byte [] encByte = Base64.decode(encode.getBytes("UTF-8"), Base64.DEFAULT);
        // 復号化に使用する秘密鍵の文字配列をBYTE配列化
        byte[] key = SECRET_KEY_SRC.getBytes("UTF-8");

        // Decryption must use the same IV bytes as encrypt; with any other IV the first block
        // decodes to different bytes.
        byte[] iv = SECRET_IV_SRC.getBytes("UTF-8");;
        // 復号化に使用するIVパラメータをIvParameterSpec化
        IvParameterSpec ivParam = new IvParameterSpec(iv);
        // 復号化に使用する秘密鍵をSecretKeySpec化
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // 暗号化・復号化クラスの作成、アルゴリズムの指定
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // 暗号化アルゴリズムを適用
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParam);
        // 復号化処理本体の実行
        byte[] ret = cipher.doFinal(encByte);
        // A wrong key or corrupted input usually fails earlier, in doFinal, with
        // BadPaddingException; otherwise the plaintext bytes are read back as UTF-8, matching
        // encrypt.
        String decString = new String(ret, "UTF-8");

        return decString;
	}
}
