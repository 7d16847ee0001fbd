/*
 * Base writer that counts records and times the current batch since the last flush, while
 * subclasses do the output in writeWriter and flushWriter.
 */
package com.elnenia.flow.ingest.driver;

public abstract class Writer extends Driver implements RecWriter {
	protected int size = 0;
	protected long lastWrite = 0;

	public int getSize() {
		return size;
	}

	/**
	 * Rounds to the nearest second: 1499 ms gives (1499+500)/1000 = 1, and 1500 ms gives 2.
	 */
	public long getDuration() {
		if (lastWrite == 0) {
			// No records written yet
			return 0;
		}

		// Return the number of seconds since the first write after the last flush
		return (System.currentTimeMillis() - lastWrite + 500 /* for rounding */) / 1000;
	}

	@Override
	public void write(String rec) {
		writeWriter(rec);

		// Only the first write after a flush sets the time, so the duration measures the age of
		// the oldest unflushed record.
		if (lastWrite == 0) {
			lastWrite = System.currentTimeMillis();
		}

		size++;
	}

	public void flush() {
		flushWriter();

		lastWrite = 0;
		size = 0;
	}

	public void shutdown() {
		// Goes straight to writeWriter, so this record is not counted in size and does not start
		// the duration clock.
		writeWriter("0|X");
	}

	@Override
	public ConnectionStatus testConnForError() {
		// Default status; subclasses that can test the connection override this
		return new ConnectionStatus();
	}

	public abstract void open(String name);
	public abstract void close();
    @Override
    public abstract String testConn();
	protected abstract void writeWriter(String s);
	protected abstract void flushWriter();
}
