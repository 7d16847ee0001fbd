package com.elnenia.flow.ingest.config;

/**
 * Global display configuration flags needed for some special functionality.
 *  
 */
public class Config2 {
	// directives to enable(true)/disable(false) special functionality
	public static final boolean show = false;
}
