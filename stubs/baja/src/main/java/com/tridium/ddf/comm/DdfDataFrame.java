// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.comm;

import java.util.Arrays;

/** A growable frame of bytes. */
public class DdfDataFrame
  implements IDdfDataFrame
{
  public DdfDataFrame() { this(64); }

  public DdfDataFrame(int capacity) { bytes = new byte[Math.max(capacity, 1)]; }

  public DdfDataFrame(byte[] b, int size) { bytes = Arrays.copyOf(b, Math.max(size, 1)); this.size = size; }

  public byte[] getFrameBytes() { return bytes; }

  public int getFrameSize() { return size; }

  public void writeByte(int b)
  {
    if (size == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
    bytes[size++] = (byte)b;
  }

  /** Drops the first n bytes. */
  public void drop(int n)
  {
    if (n <= 0) return;
    if (n >= size) { size = 0; return; }
    System.arraycopy(bytes, n, bytes, 0, size - n);
    size -= n;
  }

  public void reset() { size = 0; }

  public DdfDataFrame copy() { return new DdfDataFrame(bytes, size); }

  private byte[] bytes;
  private int size;
}
