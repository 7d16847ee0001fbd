/*
 * Collation settings for a table mapped to JSON; null fields are left out on output and unknown
 * fields are ignored on input.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record TableAttrs(String collation, String fallbackCollation) {
}
