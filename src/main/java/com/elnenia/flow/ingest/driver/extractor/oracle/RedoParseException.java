/*
 * An IngestException for redo parse failures. isCauseOf checks a throwable through the inherited
 * hasCause, and isDeterministic is true only for a parse cause with no RedoLookupException
 * present.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.ingest.util.IngestException;

public class RedoParseException extends IngestException {

	static final long serialVersionUID = 1l;	    

    public RedoParseException(String msg, Exception cause) {
		super(msg, cause);
	}

	public static boolean isCauseOf(Throwable ex) {
		return hasCause(ex, RedoParseException.class);
	}

	public static boolean isDeterministic(Throwable ex) {
		return isCauseOf(ex) && !RedoLookupException.isCauseOf(ex); // parse is
																	// deterministic,
																	// lookup
																	// isn't
	}

}
