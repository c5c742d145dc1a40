/*
 * Null-tolerant string checks: null-or-empty, and null-or-the-literal text "null".
 */
package com.weldenor.aladdinmobile.manager;

public class TextManager
{
	public static boolean isEmpty(String string)
	{
		return string == null || string.equals("");
	}
	public static boolean isNullString(String string)
	{
		return string == null || string.equals("null");
	}
}
