/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex; any failure is
 * rethrown unchanged.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import java.math.BigInteger;
import java.security.MessageDigest;

import kotlin.text.Charsets;

public final class Md5Util {
    public static String md5(String input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte bytes[] = md5.digest(input.getBytes(Charsets.UTF_8));
            // Signum 1 keeps the value non-negative. Leading zero digits are dropped, so a digest
            // whose first byte is 0x0f yields a string starting with "f" that is shorter than 32
            // characters.
            return new BigInteger(1, bytes).toString(16);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // 검사 예외를 선언 없이 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
