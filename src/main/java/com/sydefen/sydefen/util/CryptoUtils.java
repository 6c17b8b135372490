/*
 * Encrypts strings with Triple DES in ECB mode with PKCS5 padding under a fixed key, then
 * Base64-encodes the ciphertext; decrypt reverses both steps. Both methods return null on any
 * failure.
 */
package com.sydefen.sydefen.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * @Desc: DES加解密工具类
 */

public class CryptoUtils {
    private static final String DES_KEY = "YOUR_24_BYTE_DESEDE_KEY_HERE";

    public static String encrypt(String value) {
        String result = null;
        try {
            //的密钥转换成一个可识别的密钥 把密钥转化为字符数组
            DESedeKeySpec des = new DESedeKeySpec(DES_KEY.getBytes("UTF-8"));
            SecretKeyFactory skeyFactory = SecretKeyFactory.getInstance("DESede");
            //生成密钥，准备加密
            SecretKey key = skeyFactory.generateSecret(des);
            //使用ECB（电子密码本）模式 获取加密对象
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The text is turned into bytes with the platform default charset, and decrypt
            // rebuilds it the same way, so the two agree only under the same default.
            byte[] encrypted = cipher.doFinal(value.getBytes());
            // NO_WRAP keeps the output on one line. decrypt's DEFAULT flag reads it back without
            // trouble.
            result = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // This failure returns null without logging, unlike decrypt, which prints the stack
            // trace.
            return null;
        }
        return result;
    }

    public static String decrypt(String encoded) {
        String value = null;
        try {
            byte[] encrypted = Base64.decode(encoded, Base64.DEFAULT);
            //的密钥转换成一个可识别的密钥 把密钥转化为字符数组
            DESedeKeySpec des = new DESedeKeySpec(DES_KEY.getBytes("UTF-8"));
            SecretKeyFactory skeyFactory = SecretKeyFactory.getInstance("DESede");
            //生成密钥，准备解密
            SecretKey key = skeyFactory.generateSecret(des);

            //使用ECB（电子密码本）模式 获取解密对象
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            //获取到解密后的数组
            byte[] decrypted = cipher.doFinal(encrypted);
            //转化成字符串
            value = new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
