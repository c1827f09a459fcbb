/*
 * Converts byte arrays to and from Base64 text: encrypt encodes them, and decrypt decodes them and
 * reads the bytes as UTF-8; both log their input first.
 */
package com.quasazo.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class RijndaelCrypt 
{
	private static Cipher _cipher;
	private static IvParameterSpec _IVParamSpec;
	private static SecretKey _password;
	private static byte[] IV;
	private static String ALGORITHM = "AES";

	public RijndaelCrypt(String IVString, String password) 
	{
	}
	
	public String encrypt(byte[] text)
	{
		Debug.LogMessage("RijndaelCrypt - encrypt, text: " + new String(text));
		// NO_WRAP keeps the output on one line with no line breaks or trailing newline.
		return Base64.encodeToString(text, Base64.NO_WRAP);
	}
	
	public String decrypt(byte[] text)
	{
		Debug.LogMessage("RijndaelCrypt - decrypt, text: " + new String(text));		
		// If the UTF-8 conversion throws UnsupportedEncodingException, this message string is
		// returned in place of decoded text.
		String result = "RijndaelCrypt - decrypt, UnsupportedEncodingException";
		try
		{
			result = new String(Base64.decode(text, Base64.DEFAULT), "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
		}
		return result;
	}
}
