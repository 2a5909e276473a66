package com.obmevio.android.utility;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Request;
import okio.Buffer;

public class StringUtils {
    /**
     * Elapsed time, given in milliseconds, as hours:minutes:seconds.
     */
    public static final SimpleDateFormat TIMER_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * Like TIMER_FORMAT, this is a shared SimpleDateFormat, which is not thread-safe; use it from
     * one thread at a time.
     */
    public static final SimpleDateFormat FILE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

    static {
        // In UTC a millisecond count formats as elapsed time, e.g. 3723000 ms gives 01:02:03; in a
        // local zone the hours would shift by the offset. HH wraps at 24 hours, so 90000000 ms
        // shows 01:00:00.
        TIMER_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Signum 1 keeps the number non-negative. %032x pads with leading zeros, so a digest
            // that starts with zero bytes still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 and UTF-8 are required on every Java platform, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * "k1=v1&amp;k2=v2" in the map's order, values not encoded; the signature is the MD5 of this
     * string followed by the game secret.
     */
    public static String queryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is written as "null". An & or = inside a key or value is not escaped.
            // An empty map gives "".
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * The request body as text; "" for a request without a body.
     */
    public static String bodyToString(Request request) {
        if (request.body() == null) {
            return "";
        }
        try {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            // On a write failure the exception message is returned in place of the body; that
            // message may be null.
            return e.getMessage();
        }
    }

    /**
     * Local date as yyyy-MM-dd.
     */
    public static String getTodayDate() {
        // A new instance on every call, so no shared format is involved; the device's time zone is
        // used.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    /**
     * 6 to 20 letters or digits.
     */
    public static boolean validAccount(String account) {
        // matches needs the whole string to fit, so 5 or 21 characters, spaces or non-ASCII
        // letters fail; a null argument throws.
        return account.matches("[A-Za-z0-9]{6,20}");
    }

    /**
     * 6 to 20 letters or digits.
     */
    public static boolean validPassword(String password) {
        return password.matches("[A-Za-z0-9]{6,20}");
    }
}
