/*
 * Declares native AES text encryption, decryption and a test hook, all run by a native library
 * loaded when the class initializes.
 */
package com.callara.aes;

public class AesNative {

    static{
        String library = System.getProperty("svc_sec.library");
        // A path in the system property is loaded directly; otherwise the library is found by name
        // on the library path.
        if (library != null) System.load(library); else System.loadLibrary("svc_sec_v2");
    }

    private native String aesEncrypt(char[] clearText, char[] key) throws Exception;

    private native String aesDecrypt(char[] clearText, char[] key) throws Exception;

    protected native void test();

}
