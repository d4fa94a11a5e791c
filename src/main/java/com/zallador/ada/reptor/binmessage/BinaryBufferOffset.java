/*
 * Takes a snapshot of a BinaryBuffer's cursor when constructed, and setBinaryBuffer moves the
 * cursor back to it; it is only meaningful while the same array is loaded.
 */
package com.zallador.ada.reptor.binmessage;

/**
 * used to temporarily save binary buffer offset
 */
public class BinaryBufferOffset
{
  private int offsetCurrent;  

  public BinaryBufferOffset(BinaryBuffer buf)
  {
      offsetCurrent = buf.getOffsetCurrent();    
  }
  
  public void setBinaryBuffer(BinaryBuffer buf)
  {
      buf.setOffsetCurrent(offsetCurrent);
  }
  
  public int getOffsetCurrent()
  {
      return offsetCurrent;
  }
}
