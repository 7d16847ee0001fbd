/*
 * Background thread that drains an InputStream one byte at a time into a bounded buffer, so the
 * stream keeps being consumed while other threads fetch the captured text at any time.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.io.IOException;
import java.io.InputStream;

/**
 * Thread reading from process stream, that keeps up to 10000 last bytes of the stream.
 * This class is thread-safe
 */
public class ProcessStream extends Thread {

    private static final int MAX_BUFFER_SIZE = 10000;
	StringBuffer response = new StringBuffer();
	InputStream inp;
	public ProcessStream(InputStream is)
	{
		this.inp = is;
	}

	@Override
    public void run()
	{
		int c;
		try {
			while ((c = inp.read()) != -1)
			{
				synchronized(response)
				{
					// Each byte becomes one char with no charset decoding; once the buffer passes
					// 10000 chars, the oldest char is dropped for every new one.
					response.append((char) c);
					if (response.length() > MAX_BUFFER_SIZE)
						response.deleteCharAt(0);
				}
			}
		}
		catch(IOException ex)
		{
			Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.PS34,ex);
			Central.logException(ex);
		}
	}

	public String getResponse()
	{
	    return response.toString();
	}

	public String readResponse()
	{
	    synchronized(response)
		{
		    String s = response.toString();
		    // Clearing the buffer means readResponse consumes the text, whereas getResponse
		    // leaves it in place.
		    response.setLength(0);
		    return s;
		}
	}
}
