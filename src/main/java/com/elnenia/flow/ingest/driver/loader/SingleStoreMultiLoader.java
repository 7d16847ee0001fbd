/*
 * Extends the SingleStore loader for multiple loading. The MultiloadHelper field is built with
 * this loader, getThread supplies one SSThread Runnable per table and its file list, and closing
 * the loader closes the helper.
 */
package com.elnenia.flow.ingest.driver.loader;

import java.util.List;

/**
 * SingleStoreMultiLoader is a Loader enabled for multiple loading.
 * @see MultiloadThreadable
 */
public class SingleStoreMultiLoader extends SingleStoreLoader
  implements MultiloadThreadable
{
  /**
   * Created with a reference to this loader, so the helper is ready as soon as construction
   * finishes and lives as long as the loader.
   */
  MultiloadHelper helper = new MultiloadHelper(this);

  @Override
  public void close() {
    // Only the helper is closed here; super.close() is not called.
    helper.close();
  }

  /**
   * get a SSThread. This defines the multi loading operation for SingleStore.
   * @param ldr is Loader to use.
   * @param h is the Helper to use.
   * @param tab is the table to load.
   * @param tfList is a table file (SIFile) list.
   * @return the SSThread.
   */
  @Override
  public Runnable getThread(RdbmsUtilLoader ldr, MultiloadHelper h, String tab,
    List<SIFile> tfList)
  {
    return new SSThread(ldr, h, tab, tfList);
  }
}
