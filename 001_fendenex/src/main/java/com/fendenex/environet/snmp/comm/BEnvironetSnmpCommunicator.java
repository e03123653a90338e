/*
 * Connects DDF polling to SNMP by holding the SNMP transmitter, receiver, transaction manager,
 * poll scheduler and unsolicited manager as component properties. Outgoing requests pass through
 * communicate, which can trace them before the DDF base class handles them. Decoded SnmpResponse
 * objects are queued by addResponse and handed one at a time to the receiver thread, which blocks
 * in waitForNextResponse. The communicating flag and the queue's monitor link the two sides:
 * stopCommunicating clears the flag and wakes any blocked receiver so it can return.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.defaultComm.BDdfReceiver;
import com.tridium.ddf.comm.defaultComm.BDdfTransactionMgr;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.defaultComm.BDdfUnsolicitedMgr;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.poll.BDdfPollScheduler;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.baja.log.Log;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Top class implementing SNMP communication. When polling is
 * occurring, leveraging DDF, this class will be called asking
 * to poll a SNMP point, which then calls out to an SNMP
 * response class, which contains received data. That class
 * will eventually work it's way back to the points'
 * subscriber, with relevant data.
 */
public class BEnvironetSnmpCommunicator extends BDdfCommunicator {

    /**
     * Only the transmitter and receiver carry the MGR_INCLUDE facet; the transaction manager, poll
     * scheduler and unsolicited manager slots are declared with null facets.
     */
    public static final Property transmitter =
            newProperty(0, new BEnvironetSnmpTransmitter(), BEnvironetSnmpCommunicator.MGR_INCLUDE);

    public static final Property receiver =
            newProperty(0, new BEnvironetSnmpReceiver(), BEnvironetSnmpCommunicator.MGR_INCLUDE);

    public static final Property transactionManager =
            newProperty(0, new BEnvironetSnmpTransactionMgr(), null);

    public static final Property pollScheduler =
            newProperty(0, new BEnvironetSnmpPollScheduler(), null);

    public static final Property unsolicitedMgr =
            newProperty(0, new BEnvironetSnmpUnsolicitedManager(), null);

    public BDdfTransmitter getTransmitter() {
        return (BDdfTransmitter) get(transmitter);
    }

    public void setTransmitter(BDdfTransmitter v) {
        set(transmitter, v, null);
    }

    public BDdfReceiver getReceiver() {
        return (BDdfReceiver) get(receiver);
    }

    public void setReceiver(BDdfReceiver v) {
        set(receiver, v, null);
    }

    public BDdfTransactionMgr getTransactionManager() {
        return (BDdfTransactionMgr) get(transactionManager);
    }

    public void setTransactionManager(BDdfTransactionMgr v) {
        set(transactionManager, v, null);
    }

    public BDdfPollScheduler getPollScheduler() {
        return (BDdfPollScheduler) get(pollScheduler);
    }

    public void setPollScheduler(BDdfPollScheduler v) {
        set(pollScheduler, v, null);
    }

    public BDdfUnsolicitedMgr getUnsolicitedMgr() {
        return (BDdfUnsolicitedMgr) get(unsolicitedMgr);
    }

    public void setUnsolicitedMgr(BDdfUnsolicitedMgr v) {
        set(unsolicitedMgr, v, null);
    }

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEnvironetSnmpCommunicator.class);

    public void communicate(BIDdfRequest ddfRequest) {
        if (EnvironetLogging.isTraceEnabled()) {
            // The trace shows the request's identity hash, its response timeout, its remaining
            // retry count and its serialized bytes, so a retry can be matched to its first send.
            EnvironetLogging.coreTrace(this, "communicate():" +
                    "   req=" + ddfRequest.hashCode() +
                    "  to=" + ddfRequest.getResponseTimeout() +
                    "  rc=" + ddfRequest.getRemainingRetryCount() +
                    "  data=" + EnvironetLogging.dumpBytes(ddfRequest.toByteArray())
                    );
        }
        // The DDF base class does the actual queuing and sending.
        super.communicate(ddfRequest);
    }

    /**
     * Set only after the base start finishes and cleared before the base stop, so
     * waitForNextResponse never blocks while the communicator is down.
     */
    private boolean communicating = false;

    public void startCommunicating() {
        super.startCommunicating();
        communicating = true;
    }

    public void stopCommunicating() {
        communicating = false;
        super.stopCommunicating();
        // Without this notify, a receiver thread parked in dataList.wait() would stay blocked
        // after shutdown, because no more responses would arrive to wake it.
        synchronized (dataList) {
            dataList.notifyAll();
        }
    }

    /**
     * Responses are appended at the tail and popped from the head, so they are delivered in
     * arrival order. The deque's own monitor provides the wait/notify handoff that the concurrent
     * deque does not.
     */
    private final Deque<SnmpResponse> dataList = new ConcurrentLinkedDeque<SnmpResponse>();

    /**
     * Returns null at once when not communicating, when interrupted, or when woken with nothing
     * queued, for example by stopCommunicating. The receiver treats null as a signal to back off
     * and retry.
     */
    SnmpResponse waitForNextResponse() {
        if (!communicating)
            return null;

        SnmpResponse response = null;
        synchronized (dataList) {
            if (dataList.isEmpty()) {
                try {
                    // Waiting releases the monitor so addResponse can enter and add an item.
                    dataList.wait();
                } catch (InterruptedException e) {
                    EnvironetLogging.coreTrace(this, "waitForNextResponse(): interrupted!", e);
                    // Restores the interrupt flag so the caller's thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            // The deque is checked again because a stop or a spurious wakeup can end the wait with
            // nothing queued.
            if (!dataList.isEmpty())
                response = dataList.pop();
            return response;
        }
    }

    void addResponse(SnmpResponse response) {
        // Null responses are dropped without waking the receiver.
        if (response != null) {
            synchronized (dataList) {
                dataList.add(response);
                dataList.notifyAll();
            }
        }
    }

    public Log getLog() {
        // All of this driver's logging goes to the shared "EnvironetCore" log.
        return Log.getLog("EnvironetCore");
    }
}
