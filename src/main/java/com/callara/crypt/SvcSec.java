/*
 * Java front for the native service-security library: constructing an instance runs native init
 * with a context, app id, service code and tag, after which the native encrypt, decrypt and
 * request-parameter methods are called on that instance. The library is loaded once when the class
 * initializes, from the svc_sec.library path if set.
 */
package com.callara.crypt;

import android.content.Context;

public class SvcSec {

	static {
		// svc_sec.library: the library's path, where System.loadLibrary can't be used (Robolectric makes it a no-op)
		String library = System.getProperty("svc_sec.library");
		if (library != null) System.load(library); else System.loadLibrary("svc_sec_v2");
	}

	/**
	 * Starts at 0; the Java code here never writes it again, so any other value comes from the
	 * native side.
	 */
	protected long m_svcsec_handle=0;

	private native void init(Context context, String appid, String svr_code, String tag) throws Exception;
	
	///初始化，必须调用
	public SvcSec(Context context, String appid, String svr_code) throws Exception
	{
		// The three-argument form is the four-argument one with the tag fixed to "def".
		init(context, appid, svr_code, "def");
	}
    ///初始化，必须调用
	public SvcSec(Context context, String appid, String svr_code, String tag) throws Exception
	{
		init(context, appid, svr_code, tag);
	}

    public native int deinit() throws Exception;
    /**
     * isurl is passed to native code as an int flag; the Java side does not check its value.
     */
    public native String encrypt(String decdata, int isurl) throws Exception;
    public native String decrypt(String decdata, int isurl) throws Exception;
    public native String encrypt_requeset(String postdata) throws Exception;
    public native String decrypt_requeset(String postdata) throws Exception;
    public native String decrypt_response(String postdata) throws Exception;
    public native String decrypt_independent_response(String postdata) throws Exception;
    public native String get_login_param(String tag) throws Exception;
    public native String get_register_param(String tag) throws Exception;
    /**
     * Each get_*_param call only forwards its arguments and returns the native result string.
     */
    public native String get_channel_category_param(String first, String tag, String version) throws Exception;
    public native String get_channel_list_param(String update, String categoryNo, int page, int num, String version) throws Exception;
	
}
