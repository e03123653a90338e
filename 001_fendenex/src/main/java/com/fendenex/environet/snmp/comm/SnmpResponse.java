/*
 * Encodes and decodes the framed messages of the SNMP link: a status char, a decimal request id
 * prefixed by its length, data strings joined by newlines with each '\0' doubled, and then the
 * bytes 0 and 1 as an end marker. Outgoing frames are built with the first constructor plus
 * addData or addAllData, then streamed one char per nextChar call until hasMoreChar is false. The
 * sent flags, workString, offset, dataIndex and escaping carry the stream position between calls,
 * and nothing resets them, so an instance streams only once. Incoming frames go through the
 * IDdfDataFrame constructor, and isCompleteFrame tells the receiver when to stop reading.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.tridium.ddf.comm.IDdfDataFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  SnmpResponse - the common handling of incoming/outgoing SNMP I/O messages.
 *  Note:  Multiple newline separated responses may be returned.
 *  
 *  Message layout:
 *   <char:status><char:requestIdLength><requestId><data>[<char:\n><data>]*<char:EOT1><char:EOT2>
 *
 *   Note:  A '\0' inside the data field is escaped by doubling it.
 */
public class SnmpResponse {
	private static final byte 	SNMP_REQUEST_SEPARATOR_CHAR = (byte)'\n';
	private static final String	SNMP_REQUEST_SEPARATOR_STR  = "\n";
	private static final int	SNMP_EOT1 = 0;
	private static final int	SNMP_EOT2 = 1;
	
	/**
	 * Returns true if (so far) complete according to the EOT1 EOT2 end marker
	 */
	public static boolean isCompleteFrame(IDdfDataFrame frameSoFar) {
		// Only the last two bytes are checked, so any frame ending in 0,1 counts as complete, and
		// a frame with fewer than two bytes never does.
		int size = frameSoFar.getFrameSize();
		if (size < 2) return false;
		return frameSoFar.getFrameBytes()[size-2] == SNMP_EOT1 && 
				frameSoFar.getFrameBytes()[size-1] == SNMP_EOT2;
	}
	
	/**
	 * This default stays in place when a received frame is empty, so isOk then reports true.
	 */
	private char			status = '1';
	private int 			requestId = 0;
	private List<String>	dataList = new ArrayList<String>();
	
	/**
	 *  Constructor for the communication side of the transaction.
	 */
	public SnmpResponse(char status, int id, Object data) {
		this.status = status;
		requestId = id;
		if (data != null) {
			if (data instanceof String) { // Single response ...
				dataList.add((String)data);
			} else if (data instanceof List<?>) {
				dataList.addAll((List<String>)data);
			} else {
				// Any other type is only logged and leaves dataList empty, so the frame goes out
				// with no data.
				EnvironetLogging.coreError(this, "Unsupported object:  '"+data.getClass()+"'");
			}
		}		
		EnvironetLogging.coreTrace(this, "SnmpResponse.constructor(communicate): status="+status+"  id="+requestId+" count="+dataList.size());
	}
	
	public void addData(String obj) {
		if (obj != null) dataList.add(obj);
	}
	public void addAllData(List<String> obj) {
		if (obj != null) dataList.addAll(obj);
	}
	
	/**
	 *  Receive constructor.
	 */
	public SnmpResponse(IDdfDataFrame receiveFrame) {
		byte[] receiveBuffer = receiveFrame.getFrameBytes();
		int receiveLength = receiveFrame.getFrameSize();
		// A missing end byte is only logged, and parsing still runs over the unstripped length.
		if (receiveLength <= 0 || receiveBuffer[receiveLength-1] != SNMP_EOT2) {
			EnvironetLogging.coreError(this, "missing EOT2 character: len="+receiveLength+" char="+
					((receiveLength > 0) ? receiveBuffer[receiveLength-1]+"" : "<NA>"));
		} else {
			--receiveLength;
			if (receiveLength <= 0 || receiveBuffer[receiveLength-1] != SNMP_EOT1) {
				EnvironetLogging.coreError(this, "missing EOT1 character: len="+receiveLength+" char="+
						((receiveLength > 0) ? receiveBuffer[receiveLength-1]+"" : "<NA>"));
			} else {
				--receiveLength;
			}
		}
		int dataOffset = 0;
		// Example with the marker already stripped: bytes '1',2,'4','2','x' (length 5) give status
		// '1', id size 2, the check 5 > 2+1 passes, the id is 42, and the data starts at offset 4
		// with "x".
		if (receiveLength > dataOffset) status = (char)receiveBuffer[dataOffset++];
		if (receiveLength > dataOffset) { // Length byte ...
			int idSize = receiveBuffer[dataOffset++];
			// The id is copied only when all idSize bytes lie inside the frame; otherwise
			// requestId stays 0 and those bytes are read as data.
			if (receiveLength > (dataOffset+(idSize-1))) {
				byte[] idBytes = new byte[idSize];
				System.arraycopy(receiveBuffer, dataOffset, idBytes, 0, idSize);
				try {
					requestId = Integer.parseInt(new String(idBytes));
				} catch (NumberFormatException e) {
					EnvironetLogging.coreError(this, "Cannot parse request id from:  '"+new String(idBytes)+"'");					
				}
				dataOffset += idSize;
			}
		}
		int receiveSize = 0;
		if ((receiveLength-dataOffset) > 0) {
			byte[] receiveBytes = new byte[receiveLength-dataOffset];
			for (int i=dataOffset; i < receiveLength; ++i) {
				byte b = receiveBuffer[i];
				// A doubled 0 collapses into a single 0, so 'a',0,0,'b' becomes a,0,b.
				if (b == 0) {
					b = receiveBuffer[++i];
					if (b != 0) {
						EnvironetLogging.coreError(this, "missing escaped EOT1 character: index="+i+"/"+receiveSize+" char="+b);
						receiveBytes[receiveSize-1] = receiveBuffer[i-1];
					}
				}
				receiveBytes[receiveSize++] = b;
			}
			// Each collapsed escape leaves the output one byte shorter than the input span, so the
			// array is trimmed to receiveSize.
			if (receiveSize != (receiveLength-dataOffset)) {
				EnvironetLogging.coreTrace(this, "shrinking array: size="+(receiveLength-1)+" -> "+receiveSize);
				receiveBytes = EnvironetSnmpUtil.arraysCopyOf(receiveBytes, receiveSize);
			}
			// String.split drops trailing empty strings, so "ab\n" yields ["ab"] while "ab\n\nc"
			// keeps its middle empty entry; the list from Arrays.asList is fixed-size, so addData
			// on a received response throws UnsupportedOperationException.
			dataList = Arrays.asList(new String(receiveBytes).split(SNMP_REQUEST_SEPARATOR_STR));
		}		
		EnvironetLogging.coreTrace(this, 
				"SnmpResponse.constructor(receive): status="+status+"  id="+requestId+" count="+dataList.size()+
				"  size="+receiveSize);
	}
	
	public boolean isOk() { return (status == '1'); }		
	public char getReceiveStatus() { return status; }
	public int getRequestId() { return requestId; }
	public String getData(int i) { return (i < dataList.size()) ? dataList.get(i) : null; }
	public int getDataSize() { return dataList.size(); }
	public List<String> getDataList() { return dataList; }	
	
	private boolean sentStatus = false;
	private boolean sentRequestId = false;
	private boolean sentData = false;
	private boolean sentEOT = false;
	private boolean sentEOT1 = false;
	private int offset = 0;
	private String workString = null;
	private int dataIndex = 0;
	private boolean escaping = false;
	
	public boolean hasMoreChar() { return !sentEOT; }
	
	private char nextRequestIdChar() {
		if (workString == null) {
			String tmpString = Integer.toString(requestId);
			// The length goes out as a raw char ahead of the digits, so id 42 is sent as the chars
			// 2,'4','2'.
			workString = (char)tmpString.length() + tmpString;
			offset = 0;
			EnvironetLogging.coreTrace(this, "Sending requestId len="+tmpString.length()+"  str='"+tmpString+"'");
		}
		char c = workString.charAt(offset++);
		if (offset >= workString.length()) {
			workString = null;
			offset = 0;
			sentRequestId = true;
			prepDataSend();
		}
		return c;
	}
	
	private void prepDataSend() {
		// Only the first entry is checked, so a list whose first string is empty sends no data at
		// all.
		sentData = (dataList.size() == 0 || dataList.get(0).length() == 0);
	}
	
	private char nextDataChar() {
		if (workString == null) {
			if (dataIndex >= dataList.size()) {
				EnvironetLogging.coreError(this, "Exceeded available data: index="+dataIndex+"  available="+dataList.size());
				sentData = true;
				return '\0';
			}
			workString = dataList.get(dataIndex++);
			offset = 0;
			EnvironetLogging.coreTrace(this, "Sending data string '"+workString+"'");
			// Each string after the first begins with the separator, which is returned on this
			// call, and its own chars follow on later calls; for example, ["ab","c"] sends
			// a,b,'\n',c.
			if (dataIndex > 1) return SNMP_REQUEST_SEPARATOR_CHAR;
		}
		if (workString.length() == 0) {
			// An empty string between non-empty ones sends only its separator.
			workString = null;
			return nextDataChar();
		}
		if (offset >= workString.length()) {
			EnvironetLogging.coreError(this, "Overran work string: index="+offset+"  available="+dataList.size()+
					"  len="+workString.length()+"  workString='"+workString+"'");
			sentData = true;
			return '\0';
		}
		
		char c = workString.charAt(offset++);
		if (offset >= workString.length()) {
			workString = null;
			offset = 0;
			// Sending stops once no non-empty string remains, so trailing empty strings emit no
			// separator; ["ab",""] sends only a,b.
			if (!moreDataAvailable()) sentData = true;
		}
		return c;
	}
	
	/**
	 *  Returns true if there are more non-empty strings to send.
	 */
	private boolean moreDataAvailable() {
		if (dataIndex >= dataList.size()) return false;
		for (int idx=dataIndex; idx < dataList.size(); ++idx) {
			if (dataList.get(idx).length() > 0) return true;
		}
		return false;
	}

	/**
	 * A '\0' taken from the data sets escaping, and the next call returns a second '\0' before any
	 * more data. Example: status '1', id 7 and data ["ab","c"] yield
	 * '1',1,'7','a','b','\n','c',0,1.
	 */
	public char nextChar() {
		char c;
		if (!sentStatus) {
			sentStatus = true;
			c = status;
		} else if (!sentRequestId) {
			c = nextRequestIdChar();
		} else if (!sentData || escaping) {
			if (!escaping) {
				c = nextDataChar();
				if (c == '\0') escaping = true;
			} else {
				escaping = false;
				c = '\0'; // Escape
			}
		} else if (!sentEOT) {
			if (!sentEOT1) {
				sentEOT1 = true;
				c = '\0'; // Escape
			} else {
				sentEOT = true;
				c = SNMP_EOT2;
			}
		} else {
			c = '\0';
		}
		return c;
	}
}
