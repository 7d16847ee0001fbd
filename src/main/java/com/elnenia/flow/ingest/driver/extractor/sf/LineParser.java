/*
 * Mutable state that CsvRead.parseLine keeps across the physical lines of one record: the line,
 * its position, the output, the field count and whether a quote is open.
 */
package com.elnenia.flow.ingest.driver.extractor.sf;

public class LineParser {
    String inp;                                          // line being processed
    StringBuffer out;                                    // output
    int inx;                                             // index in 'inp'
    int cols;                                            // number of cols
    int currFldCount;                                                // field # being processed
    boolean inside;                                      // inside of quoted string

}
