/*
 * Extends OraclelmExtractor with a second set of database, user and password fields. getLMConn
 * connects with those r-prefixed values on the same host and port, and isPD reports true.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import java.sql.Connection;

public class OraclelmPDExtractor extends OraclelmExtractor {
    /**
     * The last four rows add the r-prefixed database, user and password that getLMConn reads from
     * params.
     */
    String[][]fields = {{"host","text40","Host name", "N"}, {"port","text5","Port", "N"},{"db","text10","Database Name", "Y"},{"uid", "text20","User Id", "Y"},
        {"pwd", "pass20","Password", "Y"},{"pwd2","pass20","Confirm Password", "Y"},{"options*","text50","JDBC Options(optional)", "Y"},
        {"rdb","text10","Database Name", "Y"},{"ruid", "text20","User Id", "Y"},
        {"rpwd", "pass20","Password", "Y"},{"rpwd2","pass20","Confirm Password", "Y"}};
    public String[][] getFields(){
        return(fields);
    }

   protected java.sql.Connection getLMConn(boolean multiThreaded) throws Exception {
		int cnt=1;
        // When multiThreaded is false this runs once; when it is true it retries until
        // handleConnError returns true, and then null is returned.
        while(cnt == 1 || multiThreaded ){
            try {
                Connection c = createConnection(params.get("host"), params.get("port"), params.get("rdb"), params.get("ruid"), params.get("rpwd"),params.get("options"),params.get("url"), false);
                return(c);
            } catch (Exception ex) {
                if(handleConnError(ex, cnt, multiThreaded)) break;
            }
            cnt++;
        }
        return(null);
    }

    @Override
    protected boolean isPD() 
	{
		return(true);
	}



}
