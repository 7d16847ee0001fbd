/*
 * The kinds of pipeline work a customer-log scope can belong to. Extract threads map their extract
 * type onto one of these (ExtractType), loads and schema changes use LOAD, and XL onboarding uses
 * the XL_ and SYNC_ constants.
 */
package com.elnenia.flow.common.custlog;

/**
 * The operation a customer-log context describes.
 */
public enum Operation {
  /** A change (delta) extract. */
  DELTA,
  /** An initial full extract. */
  FULL,
  /** A load into the destination, including a schema change applied there. */
  LOAD,
  /** A slice of a sliced extract. */
  SLICE,
  /** A new-table sync. */
  SYNC_NEW,
  /** An initial structure sync. */
  SYNC_STRUCT,
  /** The cancel of an XL onboarding. */
  XL_CANCEL,
  /** The handoff of an XL onboarded table to change capture. */
  XL_HANDOFF
}
