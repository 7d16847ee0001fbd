/*
 * Source rds.mysqlc (the continuous mysqlbinlog --stop-never reader) through the booted
 * program's API: the same job as MariaPipelineTest, with the deltas run by a periodic /config-sched
 * schedule, which this source needs. Its own class, since it starts from a reset configuration.
 */
package com.elnenia.flow.ingest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MysqlcPipelineTest {

  @BeforeAll
  static void clean() throws Exception {
    IngestTestApp.resetConfig();
  }

  @AfterAll
  static void stop() throws Exception {
    RunFixture.stop();
  }

  @Test
  void fullExtractThenScheduledChangesArrive() throws Exception {
    MariaPipelineTest.pipeline("rds.mysqlc", "mysqlc_src", "5s");
  }
}
