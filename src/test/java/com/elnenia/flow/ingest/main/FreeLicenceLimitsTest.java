/*
 * Builds a licence manager on the current calendar and gives it an arbitrary key. It then drives
 * two StatisticCheckers, one started just below the free row limit and one just below the free
 * size limit, and checks that each throws a LimitsException naming its limit once a record reaches
 * that limit.
 */
package com.elnenia.flow.ingest.main;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/** No key validates, so the free licence's row and byte limits hold. */
class FreeLicenceLimitsTest {

  @Test
  void anyKeyLeavesTheFreeLimitsInForce() {
    LicenseManager lm = new LicenseManager(Calendar.getInstance());
    LicenseDescription desc = lm.updateLicenseForKey("ABCD-1234-EFGH-5678");
    assertTrue(desc.isFree());

    // The count starts 5 below the row limit, so adding 4 leaves it 1 short and passes. The next
    // single row brings it exactly to the limit, which already throws.
    StatisticChecker rows = new StatisticChecker(lm, desc.getRowsLimit() - 5, 0);
    assertDoesNotThrow(() -> rows.addAndVerifyRecStats(4, 10));
    LimitsException r = assertThrows(LimitsException.class, () -> rows.addAndVerifyRecStats(1, 10));
    assertTrue(r.getMessage().contains("rows limit"), r.getMessage());

    // The row count starts at 0, so only the size can trip here: 100 bytes below the limit plus
    // one 100-byte record reaches it exactly.
    StatisticChecker bytes = new StatisticChecker(lm, 0, desc.getSizeLimit() - 100);
    LimitsException b = assertThrows(LimitsException.class, () -> bytes.addAndVerifyRecStats(1, 100));
    assertTrue(b.getMessage().contains("size limit"), b.getMessage());
  }
}
