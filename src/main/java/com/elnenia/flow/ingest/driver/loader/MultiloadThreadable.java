/*
 * Supplies the worker Runnable that MultiloadHelper queues for one table's file list.
 */
package com.elnenia.flow.ingest.driver.loader;

import java.util.List;

public interface MultiloadThreadable {

	Runnable getThread(final RdbmsUtilLoader pLdr, final MultiloadHelper pHlpr, final String pTab, final List<SIFile> pFileList);
}
