/*
 * Hashes UTF-8 text with MD5; %032x zero-pads, so leading zero bytes survive and the result is 32
 * hex digits.
 */
package com.pritario.h5game.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Utils {

    // 小写十六进制的MD5
    public static String getMD5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
