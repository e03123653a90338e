package com.fendenex.environet.snmp.comm.rsp;

/** 
 * Common interface for SNMP responses that expose the id of the
 * request they answer.
 */
public interface EnvironetSnmpResponse
{
  /**
   * Returns the request id the reply carries, used to match it to its request.
   */
  public int getResponseId();
  
}
