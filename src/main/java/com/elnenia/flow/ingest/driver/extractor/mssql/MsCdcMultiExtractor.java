/*
 * Multi-delta variant of the CDC extractor that tracks deltas per table. extract records the key
 * range through setSeqs, then picks the BCP or non-BCP extraction path from configuration.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;

public class MsCdcMultiExtractor extends MsCdcExtractor {
	@Override
	public boolean isMultiDeltaByTable() {
		return(true);
	}

	@Override
	public BatchStatistics extract(MDTable table, boolean firstLoad, String fromKey, String toKey) throws Exception {
		setSeqs(fromKey, toKey);
		
		String flag = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_MS_BCP, "N").toUpperCase();
		// The flag is uppercased and defaults to "N", so only "Y" in any case selects BCP, and
		// every other value takes extractNoBcp.
		if (flag == null || !flag.toUpperCase().equals("Y"))
			return(extractNoBcp(table, firstLoad, fromKey, toKey));
		else
			return(extractBcp(table, firstLoad, fromKey, toKey));
	}
}
