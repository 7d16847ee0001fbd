/*
 * Keeps running totals of extracted rows and bytes in atomic counters. After each addition it
 * checks them against the row and size limits of the current license description from
 * LicenseManager, and throws LimitsException when either limit is reached. The three-argument
 * constructor starts the totals from counts that were already extracted.
 */
package com.elnenia.flow.ingest.main;

import com.elnenia.flow.common.log.LogMessage;

import java.util.concurrent.atomic.AtomicLong;

// object to track and control statistics of extracted data while extract phase for non-production free license
public class StatisticChecker {

    // Max limits by rows and size depends on licensing and controlled by LicenseManager

    // Records count
    private AtomicLong recordsCount = new AtomicLong(0);
    // Records size
    private AtomicLong recordsSize = new AtomicLong(0);

    /**
     * The license description is fetched from this manager on every check, so a change to the
     * current license applies from the next addAndVerifyRecStats call.
     */
    LicenseManager licenseManager = null;

    StatisticChecker(LicenseManager licManager) {
        licenseManager = licManager;
    }

    StatisticChecker(LicenseManager licManager, long rows, long size) {
        licenseManager = licManager;
        recordsCount.addAndGet(rows);
        recordsSize.addAndGet(size);
    }

    public long getExtractedRows() {
        return recordsCount.get();
    }

    public long getExtractedSize() {
        return recordsSize.get();
    }

    // adds values for rows count and size, verify them and throws Exception if ones are hit to limit
    public void addAndVerifyRecStats(int count, int size) throws LimitsException {
        // The totals are raised before the check and stay raised when it throws. For example, with
        // a rows limit of 1000, a total of 990 plus a count of 10 gives 1000, which already throws
        // because the test is >=.
        long totalCount = this.recordsCount.addAndGet(count);
        long totalSize = this.recordsSize.addAndGet(size);
        verifyStatsLimits(totalCount, totalSize);
    }

    // Verifies current statistics with limits
    private void verifyStatsLimits(long count, long size) throws LimitsException {
        LicenseDescription licDesc = licenseManager.getCurrentLicenseDescription();
        // Rows are checked before size, so when both limits are reached only the rows message is
        // thrown.
        if (count >= licDesc.getRowsLimit()) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Extracted rows : " + count + " with total size : " + size);
            throw new LimitsException("You've reached rows limit for non-production free license. " +
                    "Rows limit : " + licDesc.getRowsLimit());
        }
        if (size >= licDesc.getSizeLimit()) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Extracted rows : " + count + " with total size : " + size);
            throw new LimitsException("You've reached size limit for non-production free license. " +
                    "Size limit : " + licDesc.getSizeLimit());
        }
    }
}
