/*
 * Hashes bytes with MD5 and writes the digest as lowercase hex, two characters per byte, 32 in
 * all.
 */
package com.jaltelio.QDReader.storage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names the cached file of a URL: the hex of the MD5 digest of its bytes, which is safe as a file
 * name.
 */
public final class UrlKeyEncoder
{

    private static final char HEX[] = "0123456789abcdef".toCharArray();

    public static String encode(byte bytes[])
    {
        byte digest[];
        try
        {
            digest = MessageDigest.getInstance("MD5").digest(bytes);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (int i = 0; i < digest.length; i++)
        {
            // The & 0xf drops sign extension: byte 0xa3 is -93, >> 4 gives -6, and masking gives
            // 10, so the pair is 'a' then '3'.
            sb.append(HEX[(digest[i] >> 4) & 0xf]).append(HEX[digest[i] & 0xf]);
        }
        return sb.toString();
    }
}
