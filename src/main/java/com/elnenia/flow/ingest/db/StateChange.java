package com.elnenia.flow.ingest.db;

/**
 * One state write owed to the metadata store. {@link #key()} identifies the row it touches: two
 * buffered changes for one row collapse into one via {@link #mergedWith}.
 */
interface StateChange {

	/** Equal keys mean both changes touch the same row. */
	Object key();

	/** This change merged with a newer one for the same row: the newer state prevails. */
	StateChange mergedWith(StateChange newer);
}
