/*
 * Holds a license's expiry text and unit count, and derives the size and row limits from them. A
 * missing or unparseable expiry date makes the license free, which gets 10 million rows and 10
 * GiB. A parseable date makes it paid and sizes its limit from mode.
 */
package com.elnenia.flow.ingest.main;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class LicenseDescription {

    private final long BYTES_IN_GB = 1024 * 1024 * 1024;
    private final long DEFAULT_ROWS_LIMIT = 10 * 1000 * 1000;
    private final long DEFAULT_SIZE_LIMIT_BYTES = 10 * BYTES_IN_GB;
    private String date = null;
    private int mode = 0;
    private String modeDescription;
    private long rowsLimit = 0;
    private long sizeLimit = 0;

    LicenseDescription() {
        mode = 0;
        date = null;
        rowsLimit = DEFAULT_ROWS_LIMIT;
        sizeLimit = DEFAULT_SIZE_LIMIT_BYTES;
    }

    /**
     * Only the free branch sets rowsLimit, so a paid license keeps rowsLimit at 0; its sizeLimit
     * comes from initModeDescription.
     */
    LicenseDescription(String date, int mode) {
        this.mode = mode;
        this.date = date;
        if (isFree()) {
            rowsLimit = DEFAULT_ROWS_LIMIT;
            sizeLimit = DEFAULT_SIZE_LIMIT_BYTES;
        } else {
            initModeDescription();
        }
    }

    /**
     * Modes above 5 are Enterprise and are halved before the lookup: mode 8 maps to case 4, which
     * is 3072 GiB, and mode 6 maps to 1024 GiB. A mode with no matching case, such as 0 or 12,
     * leaves sizeLimit at 0.
     */
    private void initModeDescription() {
        int m = mode;
        if (m > 5) {
            modeDescription = "Enterprise Edition ";
            m /= 2;
        } else {
            modeDescription = "Standard Edition ";
        }
        switch (m) {
            case 0:
                break;
            case 1:
                sizeLimit = 100 * BYTES_IN_GB;
                break;
            case 2:
                sizeLimit = 300 * BYTES_IN_GB;
                break;
            case 3:
                sizeLimit = 1024 * BYTES_IN_GB;
                break;
            case 4:
                sizeLimit = 3072 * BYTES_IN_GB;
                break;
            case 5:
                sizeLimit = 10240 * BYTES_IN_GB;
                break;
        }
    }

    /**
     * Parses strictly, so an out-of-range day or an unknown month name fails. Month names follow
     * the default locale that SimpleDateFormat uses.
     */
    private boolean isDateValid() {
        if (date == null || date.trim().isEmpty())
            return false;
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        // expects dates like 31 Dec 2020
        sdf.setLenient(false);
        try {
            sdf.parse(date.trim());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public boolean isFree() {
        return !isDateValid();
    }

    public long getRowsLimit() {
        return rowsLimit;
    }

    public long getSizeLimit() {
        return sizeLimit;
    }

    public int mode() {
        return mode;
    };

    /**
     * Reports the raw mode as units, whereas getExpiryDescription reports the size limit in GiB.
     */
    public String getStringDescription() {
        if (isFree())
            return "Free License";
        else
            return "License expires on " + date + " (" + mode + " units)";
    }

    public String getExpiryDescription() {
        if (isFree())
            return "Free License";
        else
            return "License expires on " + date + " (" + (sizeLimit / BYTES_IN_GB) + " Gb)";
    }

}
