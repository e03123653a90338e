package com.fendenex.environet.snmp.comm;

import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpWriteRequest;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.comm.defaultComm.BDdfTransmitter;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.req.BDdfReadRequest;
import com.tridium.ddf.comm.req.BDdfWriteRequest;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.req.IDdfPingable;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.identify.BDdfIdParams;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.BDevice;
import javax.baja.sys.BFacets;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This transmitter is quite simple, it just sends out the requests over the
 * CommunicationInterface.
 */
public class BEnvironetSnmpTransmitter extends BDdfTransmitter 
{

  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////

  public static final Property maxRetryCount = newProperty(0,
                                                           2,
                                                           DdfFacets.combine(DdfFacets.MGR_INCLUDE,
                                                                             BFacets.make("min",
                                                                                          BInteger.make(0))));

  /**
   * Retries allowed per request; the property's facet keeps it at 0 or more, default 2.
   */
  public int getMaxRetryCount()
  {
    return getInt(maxRetryCount);
  }

  @Override
  public void setMaxRetryCount(int v)
  {
    setInt(maxRetryCount, v, null);
  }

  // //////////////////////////////////////////////////////////////
  // Type
  // //////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BEnvironetSnmpTransmitter.class);

  // //////////////////////////////////////////////////////////////
  // Force Transmit
  // //////////////////////////////////////////////////////////////

  /**
   * Perform the actual transmission of the request
   * 
   * @param ddfRequest the request we are supposed to send
   */
  public void forceTransmit(BIDdfRequest ddfRequest) throws Exception
  {
    // create and send snmp object identifier
    Object deviceId = ddfRequest.getDeviceId();
    // Other id types are only logged, so the request gets no response here and ends by timeout.
    if (deviceId instanceof BEnvironetSnmpDeviceId)
    {
      BEnvironetSnmpCommunicator communicator = 
            (BEnvironetSnmpCommunicator)getDdfCommunicator();
      // The interface is chosen per device id, so requests to different devices may use different
      // interfaces.
      CommunicationInterface comInterface = 
          CommunicationInterface.obtainInterface((BEnvironetSnmpDeviceId)deviceId);

      if (ddfRequest instanceof BEnvironetSnmpPingRequest)
      {
        forceTransmitPing(ddfRequest, communicator, comInterface);
      }
      else if (ddfRequest instanceof BEnvironetSnmpReadRequest)
      {
        forceTransmitRead(ddfRequest, communicator, comInterface);
      }
      else if (ddfRequest instanceof BEnvironetSnmpWriteRequest)
      {
        forceTransmitWrite(ddfRequest, communicator, comInterface);
      }
      else
      {
        EnvironetLogging.coreError(this, 
                                   "Unrecognized request type: " + ddfRequest.getClass());
      }
    }
    else
    {
      EnvironetLogging.coreError(this, 
                                 "Unrecognized deviceId type: " + deviceId.getClass());
    }
  }

  /**
   * The request was a BDdfPingRequest, so this is only a snmp get-next.
   * 
   * @param communicator
   */
  private void forceTransmitPing(BIDdfRequest ddfRequest, 
                                 BEnvironetSnmpCommunicator communicator, 
                                 CommunicationInterface comInterface)
  {
    //Get the OID and constants
    SnmpResponse response = null;
    List<String> oidList = ((BEnvironetSnmpPingRequest)ddfRequest).getPingOids();

    // An empty list sends nothing and reports success straight away, with the request's hashCode
    // as response id so the manager matches it.
    if (oidList.size() == 0)
    {   // happens if BDdfPingRequest (passive mode) is passed into transmitter
        // simulate a successful response            
        response = new SnmpResponse('1', 
                                    ddfRequest.hashCode(), "");
    }
    else
    {
      // transmit a snmp get-next request
      int retries = ddfRequest.getRemainingRetryCount();
      long timeout = ddfRequest.getResponseTimeout().getMillis();
      // The hashCode is the request id the manager's matches() compares responses against.
      response = comInterface.snmpRead(ddfRequest.hashCode(), 
                                                     oidList, timeout, retries, true, true);
    }
    processPingResponse(ddfRequest, communicator, response);
  }

  /**
   * Submit a snmp read request (snmp get).
   * 
   * @param ddfRequest
   * @param communicator
   */
  private void forceTransmitRead(BIDdfRequest ddfRequest, 
                                 BEnvironetSnmpCommunicator communicator, 
                                 CommunicationInterface comInterface)
  {
    BEnvironetSnmpReadRequest readRequest = 
        (BEnvironetSnmpReadRequest)ddfRequest;

    // We determine the oid to read by walking the readParameters
    // of the leaf points.

    IDdfReadable[] pointsToRead = readRequest.getReadableSource();

    // Find the leaf that has the points read parameter
    String oid = null;
    // Reads of several points can be coalesced into one request; only the first OID found is read,
    // and any different OID is only warned about.
    for (int i = 0; i < pointsToRead.length; i++)
    {
      if (pointsToRead[i] instanceof BEnvironetSnmpProxyExt)
      {
        BEnvironetSnmpProxyExt updateProxy = (BEnvironetSnmpProxyExt)pointsToRead[i];
        BDdfIdParams readParams = updateProxy.getReadParameters();
        String thisOid = null;
        if (readParams instanceof BEnvironetSnmpReadParams)
        {
          thisOid = 
              ((BEnvironetSnmpReadParams)readParams).getObjectIdentifier();
        }
        if (oid == null)
        {
          oid = thisOid;
        }
        else
        {
          if (!oid.equals(thisOid))
          {
            EnvironetLogging.coreWarning
                (this, "Coalesced reads have differerent OIDs: " +
                    "oid1=" + oid + " " +
                    "oid2=" + thisOid);
          }
        }
      }
    }
    // A discovery read has no proxy points: its OID is in the request's own read parameters.
    if (oid == null && readRequest.getReadParameters() instanceof BEnvironetSnmpReadParams)
    {
      oid = ((BEnvironetSnmpReadParams)readRequest.getReadParameters()).getObjectIdentifier();
    }
    // With no proxy points or no OID, an empty OID is still sent.
    oid = (oid == null) ? "" : oid;
    
    // Transmit the read
    int retries = ddfRequest.getRemainingRetryCount();
    long timeout = ddfRequest.getResponseTimeout().getMillis();
    // False when no proxy points are read, even if the array is not empty.
    boolean isNumeric = isNumericRead(pointsToRead);
    SnmpResponse response = null;
    // The remaining retry count passed here is the value after the manager's decrement on a retry.
    response = comInterface.snmpRead(ddfRequest.hashCode(), 
                                                   oid, timeout,
                                                   retries, isNumeric);
    processReadResponse(ddfRequest, communicator, response);
  }

  /**
   * Submit a snmp write request (snmp set).
   * 
   * @param ddfRequest
   * @param communicator
   */
  private void forceTransmitWrite(BIDdfRequest ddfRequest, 
                                  BEnvironetSnmpCommunicator communicator, 
                                  CommunicationInterface comInterface)
  {
    long timeout = ddfRequest.getResponseTimeout().getMillis();
    IDdfWritable[] pointsToUpdate = 
        ((BEnvironetSnmpWriteRequest)ddfRequest).getWritableSource();

    List<String> oidList = new ArrayList<String>();
    List<SnmpObject> valueList = new ArrayList<SnmpObject>();
    // Points that are not proxies, or have no SNMP read params, are left out of the write; the two
    // lists stay the same length and order.
    for (int i = 0; i < pointsToUpdate.length; i++)
    {
      if (pointsToUpdate[i] instanceof BEnvironetSnmpProxyExt)
      {
        BEnvironetSnmpProxyExt updateProxy = (BEnvironetSnmpProxyExt)pointsToUpdate[i];
        BDdfIdParams readParams = updateProxy.getReadParameters();
        String oid = null;
        if (readParams instanceof BEnvironetSnmpReadParams)
        {
          oid = 
              ((BEnvironetSnmpReadParams)readParams).getObjectIdentifier();
          SnmpObject value = 
                CommunicationInterface.getValueForPoint(updateProxy, 
                                                        (BEnvironetSnmpReadParams)readParams);
          oidList.add(oid);
          valueList.add(value);
        }
      }
    }

    // Transmit the write
    SnmpResponse response = 
        comInterface.snmpWrite(ddfRequest.hashCode(), 
                                    oidList, valueList, timeout);
    processWriteResponse(ddfRequest, communicator, response);
  }

  /**
   * Determine if all read points are numeric.
   * 
   * @param pointsToRead the array of points this request will read
   * @return true if all points are numeric.
   */
  private boolean isNumericRead(IDdfReadable[] pointsToRead)
  {
    // Null or empty input counts as not numeric.
    if (pointsToRead == null || pointsToRead.length == 0)
    {
      return false;
    }
    
    boolean result = true;
    int numRead = 0;
    for (IDdfReadable readable : pointsToRead)
    {
      if (readable instanceof BEnvironetSnmpProxyExt)
      {
        numRead++;
        BEnvironetSnmpProxyExt proxy = (BEnvironetSnmpProxyExt)readable;
        if (!(proxy.getParentPoint() instanceof BINumeric))
        {
          result = false;
          break;
        }
      }
    }
    // Ensures a list with no proxy points is not reported as numeric.
    result = result && numRead > 0;
    return result;
  }

  /**
   * Process the response to a ping request. If the response contains an error,
   * handle one of: a) do not update device health. b) update device health (as
   * having issues). Either fail the ping or retry.
   * 
   * @param ddfRequest the request being processed
   * @param communicator the portal to communication capabilities
   * @param response the actual response or null if null then what?
   */
  private void processPingResponse(BIDdfRequest ddfRequest, 
                                   BEnvironetSnmpCommunicator communicator, 
                                   SnmpResponse response)
  {
    // A null response becomes a failure response, so isOk and the status below never see null.
    response = processResponse(ddfRequest, response);
    if (response.isOk())
    {
      communicator.addResponse(response);
      // TODO - need to set up a status change on the ddfRequest
      ddfRequest.setRemainingRetryCount(0);
    }
    else
    {
      // When the agent answered, even with an error, retrying would not help, so the retries are
      // zeroed and the ping fails now.
      if (EnvironetSnmpUtil.hadSnmpAgentResponse
              (response.getReceiveStatus()))
      {
        // TODO - need to set up a status change on the ddfRequest
        ddfRequest.setRemainingRetryCount(0);
      }

      // With retries left, nothing is failed here, so the manager's timeout check can resend.
      if (ddfRequest.getRemainingRetryCount() <= 0)
      {
        failPings(ddfRequest, response);
      }
    }
    // else the response will be available when it is received or failed upon
    // retry failure
  }

  /**
   * Deal with this particular fault by designating any ping points that may be
   * associated with this ddfRequest as failing. status will be '{down}
   * 
   * @param ddfRequest the request we are failing due to timeout or unexpected
   *            send.
   */
  private void failPings(BIDdfRequest ddfRequest, SnmpResponse response)
  {
    IDdfPingable[] pings = getPingables(ddfRequest);
    if (pings != null)
    {
      for (IDdfPingable pingable : pings)
      {
        pingable.pingFail(getFaultMessage(response));
      }
    }
  }

  /**
   * Process the response to a read request. If the response contains an error,
   * handle one of: a) do not update device health. b) update device health (as
   * having issues). Either fail the read or retry. If the response is valid,
   * assume the device health is okay.
   * 
   * @param ddfRequest the request being processed
   * @param response the actual response or null if null then what?
   */
  private void processReadResponse(BIDdfRequest ddfRequest, 
                                   BEnvironetSnmpCommunicator communicator, 
                                   SnmpResponse response)
  {
    response = processResponse(ddfRequest, response);
    if (response.isOk())
    {
      communicator.addResponse(response);
      // A good read also marks each proxy's device as reachable.
      updatePingHealthAfterRead(ddfRequest, response);
      ddfRequest.setRemainingRetryCount(0);
    }
    else
    {
      // An agent error response, such as a denied permission, fails at once instead of being
      // retried.
      if (EnvironetSnmpUtil.hadSnmpAgentResponse
              (response.getReceiveStatus()))
      {
        // TODO - need to set up a status change on the ddfRequest
        ddfRequest.setRemainingRetryCount(0);
      }

      if (ddfRequest.getRemainingRetryCount() <= 0)
      {
        failReads(ddfRequest, response);
        // Device health is updated only on the final failure, not on each failed attempt.
        updatePingHealthAfterRead(ddfRequest, response);
      }
    }
    // else the response will be available when it is received or failed upon
    // retry failure
  }

  /**
   * Deal with this particular fault by designating any points that may be
   * associated with this ddfRequest as failing for a particular cause. <br>
   * Ex. Permission denied. <br>
   * status will be '{fault}
   * 
   * @param ddfRequest the request we are failing due to timeout or unexpected
   *            send.
   * @param response the SNMP response leading to this failure.
   */
  private void failReads(BIDdfRequest ddfRequest, SnmpResponse response)
  {
    IDdfReadable[] reads = getReadables(ddfRequest);
    if (reads != null)
    {
      for (IDdfReadable readable : reads)
      {
        readable.readFail(getFaultMessage(response));
      }
    }
  }

  /**
   * React to association between the read-point and the communication port. So
   * far we just take proxy points to do this, but we could be more general,
   */
  private void updatePingHealthAfterRead(BIDdfRequest ddfRequest, 
                                         SnmpResponse response)
  {
    IDdfReadable[] reads = getReadables(ddfRequest);
    if (reads != null)
    {
      for (IDdfReadable readable : reads)
      {
        if (readable instanceof BEnvironetSnmpProxyExt)
        {
          BEnvironetSnmpProxyExt proxy = (BEnvironetSnmpProxyExt)readable;
          updatePingHealth(proxy, response);
        }
      }
    }
  }

  /**
   * Process the response to a write request. A good response is handed to the
   * communicator; otherwise, once no retries remain, the writes are failed.
   * In both cases the device health is updated.
   * 
   * @param ddfRequest the request being processed
   * @param snmpResponse the actual response or null if null then what?
   */
  private void processWriteResponse(BIDdfRequest ddfRequest, 
                                    BEnvironetSnmpCommunicator communicator, 
                                    SnmpResponse snmpResponse)
  {
    snmpResponse = processResponse(ddfRequest, snmpResponse);
    if (snmpResponse.isOk())
    {
      communicator.addResponse(snmpResponse);
      updatePingHealthAfterWrite(ddfRequest, snmpResponse);
      ddfRequest.setRemainingRetryCount(0);
    }
    else
    {
      // Unlike reads and pings, an agent error response is not fast-failed; the write is retried
      // until the count runs out.
      if (ddfRequest.getRemainingRetryCount() <= 0)
      {
        failWrites(ddfRequest, snmpResponse);
        updatePingHealthAfterWrite(ddfRequest, snmpResponse);
      }

    }

    // else the response will be available when it is received or failed upon
    // retry failure
  }

  /**
   * Deal with this particular fault by designating any points that may be
   * associated with this ddfRequest as failing.
   * 
   * @param ddfRequest the request we are failing due to timeout or unexpected
   *            send.
   * @param response the snmp status resulting in failure.
   */
  private void failWrites(BIDdfRequest ddfRequest, SnmpResponse response)
  {
    IDdfWritable[] writes = getWritables(ddfRequest);
    if (writes != null)
    {
      for (IDdfWritable writable : writes)
      {
        writable.writeFail(getFaultMessage(response));
      }
    }
  }

  /** React to association between the point and the communication port. */
  private void updatePingHealthAfterWrite(BIDdfRequest ddfRequest, SnmpResponse response)
  {
    IDdfWritable[] writes = getWritables(ddfRequest);
    if (writes != null)
    {
      for (IDdfWritable writable : writes)
      {
        if (writable instanceof BEnvironetSnmpProxyExt)
        {
          BEnvironetSnmpProxyExt proxy = (BEnvironetSnmpProxyExt)writable;
          updatePingHealth(proxy, response);
        }
      }
    }
  }

  /**
   * Notify the parent device of this proxy to indicate it in good health when
   * the SNMP agent responded, otherwise fail the device ping health with the
   * fault message.
   * 
   * @param proxy
   */
  private void updatePingHealth(BEnvironetSnmpProxyExt proxy, SnmpResponse response)
  {
    BDevice device = proxy.getDevice();
    // Devices with no health object are skipped.
    if (device != null && device.getHealth() != null)
    {
      // Any agent answer, even an error, marks the device reachable; only no answer fails its
      // ping.
      if (EnvironetSnmpUtil.hadSnmpAgentResponse
            (response.getReceiveStatus()))
      {
        device.getHealth().pingOk();
      }
      else
      {
        // The OID is used as the name only when the proxy has no parent point.
        String source = proxy.getOid();
        if (proxy.getParentPoint() != null)
        {
          source = proxy.getParentPoint().getDisplayName(null);
        }
        String mess = String.format("Read of '%s' failed: %s",
                                    source,
                                    getFaultMessage(response));
        device.getHealth().pingFail(mess);
      }
    }
  }

  /**
   * Get all of the IDdfPingable objects asociated with this request.
   * 
   * @param ddfRequest the request we are considering
   * @return an array of pingable objects.
   */
  private IDdfPingable[] getPingables(BIDdfRequest ddfRequest)
  {
    IDdfPingable[] pings = null;
    // Returns null for other request types, which callers treat as nothing to fail.
    if (ddfRequest instanceof BDdfPingRequest)
    {
      pings = ((BDdfPingRequest)ddfRequest).getPingableSource();
    }
    return pings;
  }

  /**
   * Get all of the IDdfReadable objects asociated with this request.
   * 
   * @param ddfRequest the request we are considering
   * @return an array of readable objects.
   */
  private IDdfReadable[] getReadables(BIDdfRequest ddfRequest)
  {
    IDdfReadable[] reads = null;
    if (ddfRequest instanceof BDdfReadRequest)
    {
      reads = ((BDdfReadRequest)ddfRequest).getReadableSource();
    }
    return reads;
  }

  /**
   * Get all of the IDdfWritable objects asociated with this request.
   * 
   * @param ddfRequest the request we are considering
   * @return an array of writable objects.
   */
  private IDdfWritable[] getWritables(BIDdfRequest ddfRequest)
  {
    IDdfWritable[] writes = null;
    if (ddfRequest instanceof BDdfWriteRequest)
    {
      writes = ((BDdfWriteRequest)ddfRequest).getWritableSource();
    }
    return writes;
  }

  /** Substitute a failure response when no response was returned. */
  private SnmpResponse processResponse(BIDdfRequest ddfRequest, 
                                        SnmpResponse response)
  {
    // The substitute carries the request's hashCode as id, so it still matches the outstanding
    // request.
    if (response == null)
    {
      response = new SnmpResponse(
          '8',
          ddfRequest.hashCode(), null);
    }
    return response;
  }

  private String getFaultMessage(SnmpResponse response)
  {
    String message = "";
    message = EnvironetSnmpUtil.faultString(response.getReceiveStatus());
    // Extra detail from the response is appended only when present, e.g. "timeout (no route)".
    String responseError = response.getData(0);
    if (responseError != null)
    {
      message += " (" + responseError + ")";
    }
    return message;
  }
}
