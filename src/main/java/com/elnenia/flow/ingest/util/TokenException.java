/*
 * Unchecked exception whose message is chosen by an integer type; any type other than
 * ERROR_NO_SUPP_LOG reports "Unknown error".
 */
package com.elnenia.flow.ingest.util;

public class TokenException extends RuntimeException
{
	static final long serialVersionUID = 1;
	public static final int ERROR_NO_SUPP_LOG = 1;
	int errorType;
	String message = "Unknown error";
	public TokenException(int i)
	{
		errorType = i;
		switch(errorType)
		{
		case ERROR_NO_SUPP_LOG: message = "Supplemental logging not turned on"; break;
		}
	}
	public String getMessage()
	{
		return message;
	}
}
