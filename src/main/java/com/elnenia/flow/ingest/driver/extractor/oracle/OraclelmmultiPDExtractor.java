/*
 * Multi-threaded variant that connects with the r-prefixed database, user and password fields and
 * reports isPD as true. Its own getLMConn retry loop logs each failure, waits 30 s and tries again
 * when multiThreaded; otherwise it rethrows the first error.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;

public class OraclelmmultiPDExtractor extends OraclelmmultiExtractor {
    String[][]fields = {{"host","text40","Host name", "N"}, {"port","text5","Port", "N"},{"db","text10","Database Name", "Y"},{"uid", "text20","User Id", "Y"},
        {"pwd", "pass20","Password", "Y"},{"pwd2","pass20","Confirm Password", "Y"},{"options*","text50","JDBC Options(optional)", "Y"},
        {"rdb","text10","Database Name", "Y"},{"ruid", "text20","User Id", "Y"},
        {"rpwd", "pass20","Password", "Y"},{"rpwd2","pass20","Confirm Password", "Y"}};
    public String[][] getFields(){
        return(fields);
    }


   protected java.sql.Connection getLMConn(boolean multiThreaded) throws Exception {
		int cnt=1;
        // Runs once when multiThreaded is false; otherwise it loops until a connection succeeds or
        // a break (driver not found or interrupted), which returns null.
        while(cnt == 1 || multiThreaded ){
            try {
                Connection c = createConnection(params.get("host"), params.get("port"), params.get("rdb"), params.get("ruid"), params.get("rpwd"),params.get("options"),params.get("url"), false);
                // cnt counts attempts, so success on the third try logs 3.
                if (cnt > 1) Central.log(LogMessage.LOG_TYPE.INFO, "Info(OMP090): Connection resumed after " + cnt + " retries");
                return(c);
            } catch (Exception ex) {
                if (multiThreaded){
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OMP090, "Connection error " + ex );
                    Central.logException(ex);
                    // A missing driver will not go away by retrying, so the loop stops instead of
                    // sleeping.
                    if(ex.getMessage() != null && ex.getMessage().startsWith("Driver not found for ")) break;
                    Central.log(LogMessage.LOG_TYPE.INFO, "Retry connection attempt " + cnt + " in "+WAIT_FOR_DELAY*6+" seconds...");
                    try{
                        // WAIT_FOR_DELAY*1000*6 is 30000 ms, which matches the 30 seconds in the
                        // log line above.
                        Thread.sleep(WAIT_FOR_DELAY*1000*6);
                    }catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    throw ex;
                }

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
