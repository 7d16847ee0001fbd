/*
 * Unchecked exception for a load failure that retrying the load may get past.
 */
package com.elnenia.flow.ingest.driver.loader;

/**
 * Exception in a load which may be recovered by retrying the load.
 */
public class RecoverableLoadException extends RuntimeException {

  static final long serialVersionUID = 1L;

  public RecoverableLoadException(String msg) {
    super(msg);
  }
}
