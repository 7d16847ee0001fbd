/*
 * Compile-time switches, both turned on, that enable the special CLOB and BLOB handling.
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

}
