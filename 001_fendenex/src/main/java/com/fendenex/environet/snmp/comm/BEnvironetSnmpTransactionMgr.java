package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpWriteRequest;
import com.fendenex.environet.snmp.comm.rsp.EnvironetSnmpResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.defaultComm.DdfDefaultCommLexicon;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.comm.rsp.BIDdfMultiFrameResponse;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.comm.rsp.IDdfTransmitAckResponse;
import com.tridium.ddf.comm.singleTransaction.BDdfSingleTransactionMgr;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The SNMP Environet Transaction Manager
 */
public class BEnvironetSnmpTransactionMgr extends BDdfSingleTransactionMgr {
    /*
     * Type info
     */
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEnvironetSnmpTransactionMgr.class);
    
    
    ////////////////////////////////////////////////////////////////
    //stop when station stops
    ////////////////////////////////////////////////////////////////
    
    @Override
    public void stopTransactionMgr()
    {
        try
        {
            //Don't call super if station's not available
            BStation bs = ((BStation)Sys.getStation());
            // Stopping the base manager while the station is not running is skipped, but the
            // outstanding request below is still timed out either way.
            if (bs != null && bs.isRunning())
            {
                super.stopTransactionMgr();
            }
        }
        finally
        {
            // Runs even if the base stop throws, so a blocked caller waiting on the request is
            // never left hanging.
            synchronized(internalSynchronizer)
            {
            if (outstandingRequest != null)
            {
                if (getDdfCommunicator().getLog().isTraceOn())
                    getDdfCommunicator().getLog().trace(
                        DdfDefaultCommLexicon.requestTimedOut(outstandingRequest));
                //processTimeout will break all links to the request for us
                DdfRequestUtil.processTimeout(outstandingRequest);
                // Clearing this lets a later beginTransaction call pass its wait loop.
                outstandingRequest = null;
                internalSynchronizer.notifyAll();
            }
            }
        }
    }
    
    
    ////////////////////////////////////////////////////////////////
    //request/outstanding request handling
    ////////////////////////////////////////////////////////////////

/**
     *  Implement store and forward.
 */
    protected void beginTransaction(BIDdfRequest req) throws Exception
    {
        // All reads and writes of outstandingRequest are made while holding internalSynchronizer,
        // and waiters are woken through its notifyAll.
        synchronized(internalSynchronizer)
        {            
            //is there an outstanding request on the line?  
            while (outstandingRequest != null)
            {
                //yes, must wait for request to complete
                internalSynchronizer.wait();
            }
            
            //A response timeout of DEFAULT marks a low priority request
            //that must not become the outstanding request and block others
            if(req.getResponseTimeout().equals(BRelTime.DEFAULT)){
                // Returns while holding no outstanding slot, so this request is sent without the
                // manager tracking its response or timeout.
                return;
            }
            
            //no, this is the one
            outstandingRequest = req;
        }
    }   

    /**
     * Assemble a string with select info about the specified request.
     */
    private String requestInfo(BIDdfRequest ddfRequest) {
        String id = null;
        String type = "<unknown>";
        String ip = "<unknown>";
        String oid = null;

        // The hash code is the same id the transmitter passes as the SNMP request id, so log lines
        // can be matched to responses.
        id = ddfRequest == null ? "<null>" : Integer.toString(ddfRequest.hashCode());

        if (ddfRequest != null) {
            Object deviceId = ddfRequest.getDeviceId();
            
            if (deviceId instanceof BEnvironetSnmpDeviceId) {
                BEnvironetSnmpDeviceId snmpDevId = (BEnvironetSnmpDeviceId)deviceId;
                ip = snmpDevId.getIpAddress();
            }

            if (ddfRequest instanceof BEnvironetSnmpPingRequest) {
                type = "PingRequest";
            } else if (ddfRequest instanceof BEnvironetSnmpReadRequest) {
                type = "ReadRequest";

                BDdfIdParams readParams = ((BEnvironetSnmpReadRequest)ddfRequest).getReadParameters();
                if (readParams instanceof BEnvironetSnmpReadParams) {
                    oid = ((BEnvironetSnmpReadParams)readParams).getObjectIdentifier();
                }
            } else if (ddfRequest instanceof BEnvironetSnmpWriteRequest) {
                type = "WriteRequest";
            }
        }

        return "id=" + id + "  " + "type=" + type + "  "
                + "ip=" + ip + (oid != null ? "  oid=" + oid : "");
    }

/**
     * This is our link from DdfOutstandingRequestTimeoutTimer via DdfTransmitter.
     *  
     */
     public void doCheckOutstandingTimeout(BIDdfRequest ddfRequest)
    {
        // Only the request that is currently outstanding is handled; a timeout check for an older,
        // already finished request is ignored.
        synchronized(internalSynchronizer)
        {
            //if we don't have an outstanding request, nothing to do 
            if ((outstandingRequest == null) || 
                (outstandingRequest != ddfRequest))
                return;
                
            //If we have retry count left, retry 
            if (ddfRequest.getRemainingRetryCount() > 0)
            {
                try
                {
		            // The count is lowered before sending, so the transmitter sees the remaining
		            // retries after this attempt; with 2 left it sends with 1.
		            ddfRequest.setRemainingRetryCount(ddfRequest.getRemainingRetryCount() - 1);                    
	                //tell transmitter to force send this request by itself
	                getDdfCommunicator().getDdfTransmitter().forceTransmit(ddfRequest);
	                // Counted even if forceTransmit threw, since the counter update runs first
	                // after a failed send only when the exception came from this line.
	                getDdfCommunicator().getDdfTransmitter().setRetransmissionCount
                    (getDdfCommunicator().getDdfTransmitter().getRetransmissionCount() + 1);
                }
                catch(Exception e)
                {
                    getDdfCommunicator().getLog().error(
                        "RetransmissionError",e);
                }
                finally
                {
                    //wait for the next timeout; once the retries are used it gives up then
                    scheduleToCheckForTimeout(ddfRequest);
                }
            }
            else //we timed out
            {
                cleanUp(ddfRequest);
            }
        }
    }

    /**
     * Callers must hold internalSynchronizer, since notifyAll on it throws
     * IllegalMonitorStateException otherwise.
     */
    private void cleanUp(BIDdfRequest ddfRequest)
    {
        try
        {
            // Wakes any thread waiting on the request object itself for its result.
            synchronized(ddfRequest){ddfRequest.notifyAll();}
        }
        finally //in case programming error
        {
            // Runs even if notifying the request fails, so the line is never left blocked.
            outstandingRequest = null;
            internalSynchronizer.notifyAll();
        }
    }

    /**
     * The parameter hides the field of the same name; callers pass the current outstanding
     * request.
     */
    private boolean matches(BIDdfRequest outstandingRequest, BIDdfResponse ddfRsp) {
        /*
         If the response was one generated by the SNMP transport, we associate response to
         request using the request id (which is the (int)hascode of the request object, though
         for the purposes of the following code it's treated as an opaque int). 
         */
        if (ddfRsp instanceof EnvironetSnmpResponse) {
            // The transmitter builds each response with the request's hashCode as its id, so equal
            // ints mean the same request; a stale response from an earlier request fails this
            // test.
            int responseId = ((EnvironetSnmpResponse)ddfRsp).getResponseId();
            int requestId  = outstandingRequest.hashCode();

            return responseId == requestId; //if ids are the same... it matches
        }
        
        /*
         In the case of non transport-level responses we simply treat all responses as matches.  
         */
        return true;
    }

    protected void frameReceived(IDdfDataFrame ddfReceiveFrame)
    {
        synchronized(internalSynchronizer)
        {
            // Stays false when nothing is outstanding or the response does not match, so the frame
            // goes to the unsolicited handler.
            boolean frameConsumed = false;
            //Have we got one that's being looked for?
            if (outstandingRequest != null)
            {
                try
                {
                    //process the receive and see if we have a matching
                    //response and if we do, see if we are done
                    BIDdfResponse ddfRsp = 
                        DdfRequestUtil.processReceive(
                            outstandingRequest, ddfReceiveFrame);
                    // A null result means the frame is not a response to the outstanding request.
                    if ( (ddfRsp != null) && matches(outstandingRequest, ddfRsp) )
                    {
                        //we have a response that may or may not be completed                   
                        frameConsumed = true;
    
                        //Handle any "ACK" that may be necessary from the response 
                        if (ddfRsp instanceof IDdfTransmitAckResponse)
                            transmitRspAckBytes((IDdfTransmitAckResponse)ddfRsp);
                        // Each frame of a multi-frame response restarts the timeout, so a long
                        // reply is not cut off midway.
                        if (ddfRsp instanceof BIDdfMultiFrameResponse)                                
                            reScheduleToCheckForTimeout(outstandingRequest);
                        // An incomplete multi-frame response leaves the request outstanding for
                        // the next frame.
                        if (isCompletedResponse(ddfRsp))
                        {
		                    try
		                    {
		                        // Logged before processing because outstandingRequest is cleared
		                        // in the finally block.
		                        if (getDdfCommunicator().getLog().isTraceOn())
		                            getDdfCommunicator().getLog().trace(
		                                DdfDefaultCommLexicon.receivedResponseForRequest(outstandingRequest));
		                        DdfRequestUtil.processResponse(outstandingRequest, ddfRsp);
		                    }
		                    finally //to ensure the next request gets unblocked
		                    {	
		                        // Cleared even if processing throws, so waiting senders in
		                        // beginTransaction are released.
		                        outstandingRequest = null;
		                        internalSynchronizer.notifyAll();
		                    }
                        }                      
                    }                                                        
                }
                catch(DdfResponseException errorResponse)
                {
                    try
                    {                        
                        if (errorResponse instanceof IDdfTransmitAckResponse)
                            transmitRspAckBytes((IDdfTransmitAckResponse)errorResponse);                    
                        // An error response still belongs to the request, so it is not routed as
                        // unsolicited.
                        frameConsumed = true;
                        if (getDdfCommunicator().getLog().isTraceOn())
                            getDdfCommunicator().getLog().trace(
                                DdfDefaultCommLexicon.receivedErrorResponseForRequest(
                                    outstandingRequest, errorResponse));
                        DdfRequestUtil.processErrorResponse(outstandingRequest, 
                                                            errorResponse);
                    }
                    finally //to ensure the next request gets unblocked 
                    {
                        // An error response always ends the transaction.
                        outstandingRequest = null;
                        internalSynchronizer.notifyAll();
                    }
                }
            }                                                                                                                                
                            
	        //If nobody wants it, route it on to unsolicited handlers
            if (!frameConsumed)                                    
                routeToUnsolicited(ddfReceiveFrame);            
        }            
    }

    /**
     * Read without the lock, so the value can change right after it is returned.
     */
    public BIDdfRequest getOutstandingRequest()
    {
        return outstandingRequest;
    }
    
    /**
     * Just an internal storage point for the latest request the manager
     * is working on IF one exists.  May be transitory if request is a multi-response
     */
    BIDdfRequest outstandingRequest = null;
    /**
     * Lock and wait/notify monitor guarding outstandingRequest.
     */
    Object internalSynchronizer = new Object();
}
