/*
 * A RedoParseException subtype for lookup failures; its presence makes
 * RedoParseException.isDeterministic return false.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

public class RedoLookupException extends RedoParseException {

	static final long serialVersionUID = 1l;	    

    public RedoLookupException(String msg, Exception cause) {
		super(msg, cause);
	}

	public static boolean isCauseOf(Throwable ex) {
		return hasCause(ex, RedoLookupException.class);
    }
    
}
