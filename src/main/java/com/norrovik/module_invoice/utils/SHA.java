/*
 * Hashes a string with SHA-1 and returns the digest bytes as one string of their signed decimal
 * values, joined with no separator.
 */
package com.norrovik.module_invoice.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA {
    public static String getSHA(String param) throws NoSuchAlgorithmException{
        //转换类型，根据这个类型SHA前面+"-"
        MessageDigest sha= MessageDigest.getInstance("SHA-1");
        //加密的字符串
        byte[] bytes=param.getBytes();
        //加密
        sha.update(bytes);
        byte [] digest=sha.digest();
        //加密后内容
        String text=getString(digest);
        return text;

    }

    /**
     * 将每个字节按十进制（有符号）依次拼接
     */
    private static String getString(byte[] b){
        StringBuffer  sb = new StringBuffer();
        for(int i =0;i<b.length;i++){
            // Each byte is appended as a signed decimal, e.g. bytes {-1, 16} give "-116".
            sb.append(b[i]);
        }
        return sb.toString();
    }
}
