/*
 * Mutable holder for one column range built by Slice. min and max hold a Long, Integer, Double or
 * String chosen by type, and count stays 0 until Slice runs a count query for this extent.
 */
package com.elnenia.flow.ingest.driver.loader;

/**
 * class SliceExtent represents an Extent of a column for use by a {@link Slice}.
 */
public class SliceExtent
{
  /**
   * type is the Types type of the min and max fields.
   */
  public int type;

  /**
   * min is the minimum column value of the extent (inclusive).
   */
  public Object min;

  /**
   * max is the maximum column value of the extent.
   */
  public Object max;

  /**
   * count is the number rows of the column in the extent.
   */
  public long count;

  /**
   * @return a String representation of this object.
   */
  @Override
  public String toString() {
    // Prints the raw Types code first, e.g. "4, ext=10->15, count=0" for an INTEGER extent that
    // has not been counted.
    return type + ", ext=" + min + "->" + max + ", count=" + count;
  }
}
