// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;

/** A value that encodes itself as binary and text. */
public interface BIEncodable
  extends BInterface
{
  void encode(DataOutput out) throws IOException;

  BObject decode(DataInput in) throws IOException;

  String encodeToString() throws IOException;

  BObject decodeFromString(String s) throws IOException;
}
