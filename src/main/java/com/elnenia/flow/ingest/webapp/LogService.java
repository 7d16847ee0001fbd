/*
 * Streams the shared log buffer to one client as server-sent events, starting just after the
 * message that precedes the request's "from" value. run sends each message as a "svc" or "log"
 * event with its UTC date as the event id, and waits on the buffer when it runs out of messages.
 * It stops after logLines events or when waiting ends the loop, then sends an empty "close" event
 * and completes the emitter.
 */
package com.elnenia.flow.ingest.webapp;

import com.elnenia.flow.common.log.LogBuffer;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.auth.Request;
import com.elnenia.flow.ingest.main.Central;

import java.io.IOException;
import java.util.Date;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public class LogService implements Runnable {

    /**
     * Shared by all instances and not final. The 300000 ms is the whole time budget for one
     * stream, measured from the start of run.
     */
    static long logTimeout = 5*60*1000L;
    static int logLines = 1000;

    Request req;
    SseEmitter emitter;

    public LogService(Request req, SseEmitter em) {
        this.req = req;
        this.emitter = em;
    }

    @Override
    public void run() {
        LogBuffer lb = Central.getLogBuffer();

        long now = System.currentTimeMillis();

        String from = req.getParameter("from");
        LogMessage lm = lb.getLogMessageJustBefore(from);

        int lines = 0;
        try {
            while ( lines < logLines ) {

                if (lm == null) {
                    if (!findNewLog(lb, now)) break;
                    lm=lb.getLogMessageJustBefore(from);

                } else if (lm.getNext() == null) {
                    if (!findNewLog(lb, now)) break;
                    lm = lm.getNext();

                } else {
                    lm = lm.getNext();
                }

                emitter.send(SseEmitter.event()
                        .data(lm.toString())
                        .name(lm.isSvcMessage() ? "svc" : "log")
                        .id(lm.utcDateStr));
                lines++;
            }

            emitter.send(SseEmitter.event()
                    .data("")
                    .name("close")
                    .id(LogMessage.sdfUTC.format(new Date())));
            emitter.complete();

        } catch (IOException e) {
            // A failed send ends the stream with that error instead of the close event.
            emitter.completeWithError(e);
        }
    }

    // Waits for new log output within the remaining overall timeout; true only when interrupted.
    private boolean findNewLog(LogBuffer lb, long now) {
        try {
            // The wait shrinks as time passes: two minutes into the stream it is 180000 ms.
            lb.waitOnLogWithTimeout(logTimeout - (System.currentTimeMillis() - now));
        } catch (InterruptedException ex) {
            return true;
        }
        return false;
    }

}
