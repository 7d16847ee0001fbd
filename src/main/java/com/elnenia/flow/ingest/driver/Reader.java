/*
 * Base reader that feeds the Loader given to setLoader; hasExited reports isExit, which starts
 * false.
 */
package com.elnenia.flow.ingest.driver;

public abstract class Reader
{
	protected Loader loader;
	protected boolean isExit = false;
	
	public void setLoader(Loader l)
	{
		loader = l;
	}
	
	public abstract void read();
	
	public boolean hasExited()
	{
		return isExit;
	}

}
