/*
 * Compile-time switches: handleClob and handleBlob, both turned on, enable the special CLOB and
 * BLOB handling; the display switch show is turned off.
 */
package com.elnenia.flow.ingest.config;

/**
 * Global configuration flags needed for some special functionality.
 *  
 */
public class Config {
	// directives to enable(true)/disable(false) special functionality
	public static final boolean handleClob = true;
	public static final boolean handleBlob = true;
	// display
	public static final boolean show = false;

}
