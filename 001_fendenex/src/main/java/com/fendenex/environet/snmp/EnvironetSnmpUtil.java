package com.fendenex.environet.snmp;

import com.fendenex.common.util.CommonUtils;

public class EnvironetSnmpUtil
{
  /**
   * SNMP status codes, so that the proxy classes can write simple fault strings
   * to the status without special knowledge about SNMP support.
   */
  public static final char SNMP_STATUS_OK = '1';
  /**
   * Codes are consecutive characters from '1'; ':' and ';' follow '9' in ASCII, so the values stay
   * one character each.
   */
  public static final char SNMP_STATUS_SOCK_TIMEOUT = '2';
  public static final char SNMP_STATUS_GET_EXCEPTION = '3';
  public static final char SNMP_STATUS_IO_EXCEPTION = '4';
  public static final char SNMP_STATUS_BAD_VALUE = '5';
  public static final char SNMP_STATUS_BAD_COUNT = '6';
  public static final char SNMP_STATUS_SET_EXCEPTION = '7';
  public static final char SNMP_STATUS_NO_INTERFACE = '8';
  public static final char SNMP_STATUS_NOT_LICENSED = '9';
  public static final char SNMP_STATUS_NO_RESPONSE = ':';
  public static final char SNMP_STATUS_DATA_EXCEPTION = ';';

  /**
   * This is the SNMP port we always talk to.  We are the client, of course.
   */
  public static final int SNMP_DEFAULT_PORT = 161;

  /**
   * oids for common objects
   *  RFC1213-MIB.txt -- standard information
   */
  public static final String sysDescrOid = "1.3.6.1.2.1.1.1.0";
  /**
   * The trailing .0 selects the scalar instance of each object.
   */
  public static final String sysObjectIdOid = "1.3.6.1.2.1.1.2.0";
  public static final String sysNameOid = "1.3.6.1.2.1.1.5.0";
  /**
   * Separator used when several oids are joined into one string.
   */
  public static final String oidSep = " ";

  /**
   * @param statusChar  - Character status code.  See EnvironetSnmpUtil.SNMP_STATUS_*
   *
   * @return String  - Return fault string suitable for display in the Workbench or an alarm.
   */
  public static String faultString( char statusChar )
  {
    switch( statusChar )
    {
      case SNMP_STATUS_OK: return "OK";
      case SNMP_STATUS_SOCK_TIMEOUT: return "Socket Timeout";
      case SNMP_STATUS_GET_EXCEPTION: return "Get Exception";
      case SNMP_STATUS_IO_EXCEPTION: return "IO Exception";
      case SNMP_STATUS_BAD_VALUE: return "Bad Value";
      case SNMP_STATUS_BAD_COUNT: return "Bad Result Count";
      case SNMP_STATUS_SET_EXCEPTION: return "Set Exception";
      case SNMP_STATUS_NO_INTERFACE: return "No Interface";
      case SNMP_STATUS_NOT_LICENSED: return "Not Licensed.  Node Manager only monitors Geist devices.";
      case SNMP_STATUS_NO_RESPONSE: return "No Response to Request Received";
      case SNMP_STATUS_DATA_EXCEPTION: return "Data Exception";
      // The numeric value is shown because an unexpected character may not print, e.g. 'A' shows
      // as 65.
      default: return "Unknown Snmp Fault " + (int)statusChar;
    }
  }

  /**
   * hadSnmpAgentResponse
   * There are cases when the SNMP agent actually did respond – but the fault occurred
   *  within the JAVA code.  This method forces those cases to not take the
   *  device offline.
   *
   * @param statusChar - Character status code.  See EnvironetSnmpUtil.SNMP_STATUS_Xxxx
   * @return boolean - True if the agent did actually respond.
   */
  public static boolean hadSnmpAgentResponse( char statusChar )
  {
    // Agent-side faults return true so the device is not marked offline for them.
    boolean hadAgentResponse;
    switch( statusChar )
    {
      case SNMP_STATUS_OK:
      case SNMP_STATUS_GET_EXCEPTION:
      case SNMP_STATUS_BAD_VALUE:
      case SNMP_STATUS_BAD_COUNT:
      case SNMP_STATUS_SET_EXCEPTION:
      case SNMP_STATUS_DATA_EXCEPTION:
        hadAgentResponse = true;
        break;
      case SNMP_STATUS_SOCK_TIMEOUT:
      case SNMP_STATUS_IO_EXCEPTION:
      case SNMP_STATUS_NO_INTERFACE:
      case SNMP_STATUS_NOT_LICENSED:
      case SNMP_STATUS_NO_RESPONSE:
        hadAgentResponse = false;
        break;
      // Unknown codes are treated as no response, which can take the device offline.
      default:
        System.err.printf( "Unknown Snmp Fault %d ('%c')\n", (int)statusChar, statusChar );
        hadAgentResponse = false;
    }
    return hadAgentResponse;
  }

  /**
   * This method replicates java.util.Arrays.copyOf(...)
   * It accepts a byte array and a new size.  It will resize the original array
   * to grow or shrink and copy in the elements for the original array up to the
   * new size.
   *
   * @param inArray  - The source array of bytes.
   * @param newSize  - The new size of the new output array.
   * @return byte[] - The newly defined array.
   */
  public static byte[] arraysCopyOf( byte[] inArray, int newSize )
  {
    // A negative newSize throws NegativeArraySizeException, and a null inArray throws
    // NullPointerException.
    byte[] outArray = new byte[ newSize ];
    // Copies the shorter of the two lengths, e.g. 3 bytes into size 5 copies 3, and 5 bytes into
    // size 3 copies 3.
    int copySize = ( newSize < inArray.length ) ? newSize : inArray.length;
    System.arraycopy( inArray, 0, outArray, 0, copySize );
    // New Java arrays already hold zeros, so this loop only restates the padding.
    for( int i = copySize; i < newSize; i++ )
    {
      outArray[ i ] = 0;
    }
    return outArray;
  }

  /**
   * This function normalizes and compares two objectIdentifier strings.
   * If one string is null and the other is not null - return false. If the
   * two strings are both null - return true.  If they are both non-null - then
   * if they compare to be equal - return true and if they are not equal -
   * return false.
   * <p>
   * Objectid strings are passed through CommonUtils.normalizeOid.
   *
   * @return boolean - Returns true if the two oids are equivalent.
   */
  public static boolean oidsAreEquivalent( String oid1, String oid2 )
  {
    boolean equivalent = false;
    if( oid1 == null )
    {
      equivalent = ( oid2 == null ) ? true : false;
    }
    else
    {
      if( oid2 == null )
      {
        equivalent = false;
      }
      else
      {
        // Both oids are normalized before comparing, so differing textual forms of the same oid
        // can compare equal.
        oid1 = CommonUtils.normalizeOid( oid1 );
        oid2 = CommonUtils.normalizeOid( oid2 );
        equivalent = oid1.equals( oid2 );
      }
    }
    return equivalent;
  }

}
