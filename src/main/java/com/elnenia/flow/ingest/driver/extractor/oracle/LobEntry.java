/*
 * Turns a mined PL/SQL LOB block, like the sample below, into LobEntry records. parseLobs walks
 * the lines and remembers the latest " select " line. Each write line is parsed by getLobEntry
 * against that select to get schema, table, column, where clause, key values and data. A write
 * equal to the current entry (same schema, table, column, xid and where) is merged into it by
 * appending data and start positions.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

// LOB sample
/*
declare
 loc_b blob;
 loc_c clob;
 loc_nc nclob;
 loc_bf bfile;
 buf_type number;
 buf_b raw(128);
 buf_big raw(256);
 buf_c varchar2(32767);
 buf_n nvarchar2(16382);
 ern number;
 erc varchar2(4000);
begin
 delete from "SCHEMA"."CLOB_DIZ" where NUM=133333;
 insert into "SCHEMA"."CLOB_DIZ" values (133333,empty_blob(),empty_clob()) return CLOB_DATA into loc_c;
 select "CLOB_DATA" into loc_c from "SCHEMA"."CLOB_DIZ" where "NUM" = 133333 for update;
 buf_type := 1;
  dbms_lob.write(loc_c, 21, 1, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 22, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 44, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 66, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 88, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 110, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 132, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 154, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 176, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 198, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 220, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 242, to_char('Partial update 001.') );
  dbms_lob.write(loc_c, 22, 264, to_char('Partial update 001.') );
  commit;
end;
*/


public class LobEntry {

    public String schema;
    public String table;
    public String col;
    public String where;
    public String value;
    public String xid;
    public HashMap<String,String> whereValues = new HashMap<String,String>();
    /**
     * Write offsets as text, joined by ";" when writes merge, so the sample block yields
     * "1;22;44;...;264".
     */
    public String startPos = "";
    public boolean isBinary;
    /**
     * True when the entry's first write did not begin at offset 1, so the entry holds only part of
     * the LOB.
     */
    public boolean splitEntry = false;

    public static List<LobEntry> parseLobs(String cmd, String xid) {
        List<LobEntry> list = new ArrayList<LobEntry>();
        String[] lines = cmd.split("\n");
        int startLineInx = 0;
        LobEntry currentEntry = null;
        for (int lineInx = 0; lineInx < lines.length; lineInx ++) {
            // Only the latest select is kept, and every following write is parsed against it until
            // another select appears.
            if (lines[lineInx].startsWith(" select ")) {
                startLineInx = lineInx;
                continue;
            }
            if (lines[lineInx].startsWith("  dbms_lob.write(loc_")) {
                LobEntry le;
                try {
                    le = getLobEntry(lines, startLineInx, lineInx);
                    // Splitting on ", " makes fld[2] the offset argument, e.g. "1" for
                    // dbms_lob.write(loc_c, 21, 1, ...).
                    String[] fld = lines[lineInx].split(", ");
                    le.startPos += fld[2];
                    le.xid = xid;
                } catch (RuntimeException ex) {
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.LOE34, "getting LOB at " + startLineInx + "->" + lineInx + ": " + Arrays.toString(lines));
                    throw ex;
                }
                String[] tokens = lines[lineInx].split(",");
                // Only the last entry added is compared, so an equal entry that follows a
                // different one starts a new list element.
                if (currentEntry != null && currentEntry.equals(le)) {
                    currentEntry.value += le.value;
                    currentEntry.startPos += ";" + le.startPos;
                } else {
                    list.add(le);
                    currentEntry = le;
                    // Splitting on "," without the space keeps a leading blank, so offset 1
                    // appears as " 1".
                    if (!tokens[2].equals(" 1")) {
                        le.splitEntry = true;
                        Central.log(LogMessage.LOG_TYPE.INFO, "Info(LOB036): Split entry for " + (le == null ? null : le.xid) + " " + lines[lineInx]);
                    }
                }
            }
        }
        return list;
    }

    public String toString() {
        return (this.isBinary ? "BLOB" : "CLOB") + ":" + xid + ":" + schema + "." + table + ":" + col + (this.splitEntry ? " X" : "") + ":" + startPos + ">" + where;
    }

    /**
     * Equality ignores value, startPos, isBinary and splitEntry. hashCode joins the same five
     * fields, so the two agree.
     */
    public boolean equals(Object o) {
        if (o instanceof LobEntry) {
            LobEntry le = (LobEntry) o;
            return le.schema.equals(this.schema) && le.table.equals(this.table) && le.col.equals(this.col) && le.xid.equals(this.xid) && le.where.equals(this.where);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return (this.schema + "|" + this.table + "|" + this.col + "|" + this.xid + "|" + this.where).hashCode();
    }

    /**
     * For the sample select, the tokens give col CLOB_DATA, loc_c makes isBinary false,
     * "SCHEMA"."CLOB_DIZ" gives schema SCHEMA and table CLOB_DIZ, and the where text becomes "NUM"
     * = 133333.
     */
    private static LobEntry getLobEntry(String lines[], int startInx, int endInx) {
        StringTokenizer strtok = new StringTokenizer(lines[startInx]);
        LobEntry le = new LobEntry();
        String token;
        int inx;
        strtok.nextToken();
        String col = strtok.nextToken();
        strtok.nextToken();
        le.col = col.substring(1, col.length() - 1);
        token = strtok.nextToken();
        le.isBinary = token.equals("loc_b");
        strtok.nextToken();
        token = strtok.nextToken();

        inx = token.indexOf(".");
        // inx is the dot, so substring(1, inx-1) drops both schema quotes, and inx + 2 skips the
        // dot and the table's opening quote.
        le.schema = token.substring(1, inx-1);
        le.table = token.substring(inx + 2, token.length() - 1);
        inx = lines[startInx].indexOf(" where ");
        le.where = lines[startInx].substring(inx + 7);
        // A where clause spread over several lines is joined with newlines until it ends with for
        // update. startInx is left on its last line, and the data reading below counts from there.
        while (!le.where.endsWith("for update;")) {
            le.where = le.where + "\n" + lines[++startInx];
        }
        if (le.where.endsWith(" for update;")) {
            // 12 is the length of " for update;".
            le.where = le.where.substring(0, le.where.length() - 12);
        }
        String[] fld = le.where.split(" and ");
        for (int i = 0; i < fld.length; i ++) {
            int inx1 = fld[i].indexOf("'");
            int inx2 = fld[i].lastIndexOf("'");
            int inx3 = fld[i].indexOf("\"");
            int inx4 = fld[i].indexOf("\"", inx3+1);
            // The column lies between the first two double quotes of each and-term, and the value
            // between the first and last single quote. So "NUM" = 133333 maps NUM to an empty
            // string.
            String whrCol = fld[i].substring(inx3 + 1, inx4);
            // if it contains quotes - then we can handle it, if it's null, we can handle that
           if(inx1 != -1 && inx2 != -1){
                String keyFld = fld[i].substring(inx1+1, inx2);
                le.whereValues.put(whrCol, keyFld);
            }
            else{
                le.whereValues.put(whrCol,"");
            }
        }
        if (le.isBinary) {
            // BLOB data is the single line two past the end of the select, with its first 20 and
            // last 4 characters removed.
            le.value = lines[startInx+2].substring(20, lines[startInx+2].length() - 4);
        } else {
            // CLOB data starts at character 11 of the line two past the select and runs through
            // the lines before the write line. The last three characters are then dropped.
            le.value = lines[startInx+=2].substring(11);
            for (startInx=startInx+1; startInx < endInx; startInx ++)
                le.value += "\n" + lines[startInx];
            le.value = le.value.substring(0, le.value.length() - 3);
        }
        return le;
    }


    /**
     * Reads lob_test.txt from the working directory, parses it with a fixed xid and logs the list.
     */
    public static void main (String[] args) throws Exception {
        BufferedReader inp = new BufferedReader(new FileReader("lob_test.txt"));
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line=inp.readLine()) != null) {
            sb.append(line);
            sb.append('\n');
        }
        inp.close();
        List<LobEntry> list = LobEntry.parseLobs(sb.toString(), "1.1.1");
        Central.log(LogMessage.LOG_TYPE.INFO, "List=" + Arrays.asList(list));
        Central.log(LogMessage.LOG_TYPE.INFO,"Done");
    }

}
