/*
 * Walks a byte array with a single cursor, where getBytes copies the next slice and moves the
 * cursor past it.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

public class ByteParser {
	byte[] buffer;
	int inx = 0;

	public ByteParser(byte[] buffer) {
		this.buffer = buffer;
	}

	public ByteParser(Object buffer) {
		this.buffer = (byte[]) buffer;
	}

	public byte[] getBytes(int howMany) {
		byte[] newBuf = new byte[howMany];
		System.arraycopy(buffer, inx, newBuf, 0, howMany);
		inx += howMany;
		return newBuf;
	}

	public byte[] getBytes(long howMany) {
		return getBytes((int) howMany);
	}

	public void seekNext() {
		// Rounds the cursor up to the next multiple of 4, so 5 becomes 8 while 8 stays at 8.
		if (inx % 4 != 0)
			inx += (4 - (inx % 4));
		return;
	}
}
