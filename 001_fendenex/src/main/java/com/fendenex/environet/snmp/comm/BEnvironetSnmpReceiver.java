/*
 * Supplies the DDF receive loop with bytes that come from SnmpResponse objects the communicator
 * has queued, rather than from a socket. The readByte method drains one response at a time and
 * fetches the next from the communicator, backing off while none is available. Frame boundaries
 * and validity are both decided by SnmpResponse.isCompleteFrame. The operational flag, set and
 * cleared around the base start and stop, keeps readByte from blocking once the receiver is shut
 * down.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.BDdfReceiver;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpReceiver extends BDdfReceiver {

    /* ----------------------------------------------------------------------------------- */
    /* Properties */
    /* ----------------------------------------------------------------------------------- */

    public BRelTime getResponseTimeout() {
        // The default timeout is three seconds, with a minimum of zero, and is shown with
        // millisecond precision.
        return (BRelTime) get(responseTimeout);
    }

    public void setResponseTimeout(BRelTime v) {
        set(responseTimeout, v, null);
    }

    // Default timeout for communication receiver response.
    public static final Property responseTimeout =
            newProperty(0, BRelTime.makeSeconds(3),
                    DdfFacets.combine(IDdfFacetConst.MGR_INCLUDE,
                            BFacets.make("showMilliseconds", BBoolean.TRUE),
                            BFacets.make("min", BRelTime.make(0L))));

    /* ----------------------------------------------------------------------------------- */
    /* Serialization */
    /* ----------------------------------------------------------------------------------- */

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEnvironetSnmpReceiver.class);

    /* ----------------------------------------------------------------------------------- */
    /* BDdfReceiver */
    /* ----------------------------------------------------------------------------------- */

    /**
     * The response frame is not ready, no frame has begun.
     * SNMP receiver will check full packet at end of read
     */
    public int isStartOfFrame(IDdfDataFrame frameSoFar) {
        return 0;
    }

    /**
     * A full frame is received?
     */
    public boolean isCompleteFrame(IDdfDataFrame frameSoFar) {
        return SnmpResponse.isCompleteFrame(frameSoFar);
    }

    /**
     * Make sure the response frame read was valid
     */
    public boolean checkFrame(IDdfDataFrame frameSoFar) {
        // Validity is the same test as completeness. On failure, the frame's last byte is logged.
        boolean status = isCompleteFrame(frameSoFar);
        if (!status) {
            EnvironetLogging.coreError(this, "Bad frame: " + frameSoFar.getFrameBytes()[frameSoFar.getFrameSize() - 1] +
                    " / " + frameSoFar.getFrameBytes()[frameSoFar.getFrameSize() - 1]);
        }
        return status;
    }

    /**
     * Set after the base start and cleared before the base stop, so a read in progress can leave
     * its wait loop during shutdown.
     */
    private boolean operational = false;

    @Override
    public void startReceiver() {
        EnvironetLogging.coreTrace(this, "starting...");
        super.startReceiver();
        operational = true;
    }

    @Override
    public void stopReceiver() {
        EnvironetLogging.coreTrace(this, "stopping...");
        operational = false;
        super.stopReceiver();
    }

    /**
     * This is both the idle sleep while stopped and the upper limit of the retry backoff, in
     * milliseconds.
     */
    private static final int MAXSLEEPTIME = 100;
    /**
     * The response currently being drained; it persists across readByte calls until it runs out of
     * data.
     */
    private SnmpResponse response = null;

    @Override
    protected int readByte() throws Exception {
        if (!operational) {
            // The sleep keeps the base read loop from spinning while the receiver is stopped.
            Thread.sleep(MAXSLEEPTIME);
            return 0;
        }

        BEnvironetSnmpCommunicator communicator = (BEnvironetSnmpCommunicator) getDdfCommunicator();

        // if the response was emptied, remove it from memory
        if (response != null && !response.hasMoreChar()) {
            // An exhausted response is dropped so the next call fetches a new one.
            response = null;
        }

        // if the response is null, try to fetch a new one from the communicator,
        // by checking with a 'smart' retry loop.
        if (response == null) {
            int sleepTime = 10;
            // A null result means no response yet or a stopped communicator. Retries back off 10,
            // 20, 40, 80, then 100 ms.
            while ((response = communicator.waitForNextResponse()) == null) {
                EnvironetLogging.coreTrace(this, "Received null response: operational=" + operational);
                // Returning 0 here lets shutdown finish instead of looping forever.
                if (!operational) return 0;
                Thread.sleep(sleepTime);
                sleepTime = Math.min(MAXSLEEPTIME, sleepTime * 2);
            }
            EnvironetLogging.coreTrace(this, "Receiving response: id=" + response.getRequestId() + "  count=" + response.getDataSize() + "  ");
        }

        // Returns the response's next byte in sequence.
        if (response.hasMoreChar()) return response.nextChar();
        // Reached only when a newly fetched response has no data; a 0 byte is returned in its
        // place.
        EnvironetLogging.coreError(this, "Empty response: id=" + response.getRequestId());
        return 0;
    }
}
