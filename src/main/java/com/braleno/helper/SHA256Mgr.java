/*
 * Checks a string against an expected hash through a native library. The single instance is built
 * eagerly, and a failed library load is only logged. validateHash passes the hash array and its
 * length to native code and logs the boolean result.
 */
package com.braleno.helper;

import logging.Logger;

public class SHA256Mgr
{
	private static final SHA256Mgr instance = new SHA256Mgr();

	private SHA256Mgr()
	{
		try
		{
            System.loadLibrary("SHA256");
		}
		catch (UnsatisfiedLinkError ex)
		{
			Logger.getInstance().error("SHA256", ex.getMessage());
		}
	}

	public static SHA256Mgr getInstance()
	{
		return instance;
	}

	private native boolean NativeValidateHash(String contents, byte[] validationHash, int fileLength);

	public boolean validateHash(String infoJsonString, final byte[] validateData)
	{
		boolean result = NativeValidateHash(infoJsonString, validateData, validateData.length);
		Logger.getInstance().debug("SHAVALI:::", result +"");
		return result;
	}
}
