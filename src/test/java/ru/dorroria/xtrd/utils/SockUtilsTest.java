/*
 * Checks the helpers that parse the trace debugger's socket traffic. Named parameters are read out
 * of a command line as int, double or quoted string, with a default when a value is absent or
 * malformed. Sample blocks are little-endian float32. A line is read up to its newline, and a
 * stream that ends inside a block gives EOFException.
 */
package ru.dorroria.xtrd.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * The trace debugger's line protocol: parameters of a command line and the binary blocks after it.
 */
public class SockUtilsTest {

  @Test
  public void parametersOfACommandLine() {
    // TITLE is quoted and holds a space, so the string reader must take everything up to the
    // closing quote, not stop at the first blank.
    String line = "SET ID=3 SI=2 TRLEN=500 HDRLEN=12 TRSP=1.5 TITLE=\"shot 1\"";
    assertEquals(3, SockUtils.extractIntegerParam(line, "ID"));
    assertEquals(500, SockUtils.extractIntegerParam(line, "TRLEN"));
    assertEquals(1.5, SockUtils.extractDoubleParam(line, "TRSP"), 0.0);
    assertEquals("shot 1", SockUtils.extractStringParam(line, "TITLE"));
    // absent or malformed values give the defaults
    assertEquals(0, SockUtils.extractIntegerParam(line, "ALIGN"));
    // A value that is not a number gives 0 rather than throwing.
    assertEquals(0, SockUtils.extractIntegerParam("DATA ID=x", "ID"));
    assertEquals("Untitled", SockUtils.extractStringParam(line, "NAME"));
  }

  @Test
  public void samplesAreLittleEndianFloats() throws IOException {
    // Three floats of 4 bytes each make the 12-byte block.
    ByteBuffer buf = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
    buf.putFloat(1.25f).putFloat(-3f).putFloat(0f);
    float[] samples = SockUtils.readSamplesBlock(new ByteArrayInputStream(buf.array()), 3);
    assertArrayEquals(new float[] {1.25f, -3f, 0f}, samples, 0f);
    assertEquals("DONE ID=1", SockUtils.readLine(new ByteArrayInputStream("DONE ID=1\nrest".getBytes())));
  }

  @Test(expected = EOFException.class)
  public void aShortBlockIsAnError() throws IOException {
    // Two 4-byte header words need 8 bytes, and the stream ends one byte early.
    SockUtils.readHeaderBlock(new ByteArrayInputStream(new byte[7]), 2);
  }
}
