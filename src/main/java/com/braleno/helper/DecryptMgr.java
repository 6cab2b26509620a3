/*
 * Wraps a native library that decrypts a byte array with a key, either into a UTF-8 string or into
 * a file at a given path. One instance is built when the class loads, and its constructor loads
 * the library; a failed load is only logged, so the later native calls are what fail.
 */
package com.braleno.helper;

import logging.Logger;

import java.nio.charset.StandardCharsets;

public class DecryptMgr
{
	private static final DecryptMgr instance;

	private DecryptMgr()
	{
		try
		{
            System.loadLibrary("DECRYPT");
		}
		catch (UnsatisfiedLinkError ex)
		{
			Logger.getInstance().error("DECRYPT", ex.getMessage());
		}
	}

	public static DecryptMgr getInstance()
	{
		return instance;
	}

	static
	{
		instance = new DecryptMgr();
	}

	public String decryptToString(final byte[] encryptedData, final String key)
	{
		byte[] bytes = NativeDecryptFileToBuffer(encryptedData, key);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public boolean decryptToFile(final byte[] encryptedData, final String filePath, final String key)
	{
		return NativeDecryptFileToFile(encryptedData, filePath, key);
	}

	private native boolean NativeDecryptFileToFile(byte[] encryptedData, String filePath, String key);

    private native byte[] NativeDecryptFileToBuffer(byte[] encryptedData, String key);
}
