/*
 * Stand-in for the CHPNT (checkpoint) module of a job running on the cluster (a host, not available here):
 * sends generated traces to the JobEditor trace debugger with its line protocol, on localhost.
 */
package ru.telbeza.cluster.chpnt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Отправитель трасс отладчику трасс (ru.dorroria.xtrd.TraceDebugger).
 * <p>
 * Протокол: строка команды, "OK" в ответ на каждую строку; после SET - блок описания заголовка
 * (строки "NAME nSlot repCode dim"), после DATA - отсчеты float32 и слова заголовка, little-endian;
 * на STATUS сервер отвечает READY, WAIT или SHUTDOWN.
 * <p>
 * Usage: {@code TraceSender [--port=4444] [--delay=200] <traces> <samples> [NAME=value ...]}.
 * Each trace header holds TRACE (the trace number, i32) and the given values: i32, or f32 when the value has a '.'.
 */
public class TraceSender {

  public static final String READY = "READY";
  public static final String WAIT = "WAIT";
  public static final String SHUTDOWN = "SHUTDOWN";

  /** Код представления i32 в описании заголовка. */
  public static final int REP_INT32 = 2;
  /** Код представления f32 в описании заголовка. */
  public static final int REP_FLOAT32 = 4;

  private final Socket socket;
  private final InputStream in;
  private final OutputStream out;

  /** Connects to the trace debugger on localhost. */
  public TraceSender(int port) throws IOException {
    socket = new Socket("localhost", port);
    in = new BufferedInputStream(socket.getInputStream());
    out = new BufferedOutputStream(socket.getOutputStream());
  }

  public void init(int id) throws IOException {
    command("INIT ID=" + id, null);
  }

  /**
   * Describes a data set: sample interval in microseconds, trace length in samples, header descriptor text.
   */
  public void set(int id, int sampleInterval, int traceLength, double traceSpacing, double timeScale, double gain,
      int align, String title, String descriptor) throws IOException {
    byte[] block = descriptor.getBytes(StandardCharsets.US_ASCII);
    command("SET ID=" + id + " SI=" + sampleInterval + " TRLEN=" + traceLength + " HDRLEN=" + block.length
        + " TRSP=" + traceSpacing + " TSC=" + timeScale + " GAIN=" + gain + " ALIGN=" + align
        + " TITLE=\"" + title + "\"", block);
  }

  /** Asks whether to go on: READY, WAIT or SHUTDOWN. */
  public String status(int id) throws IOException {
    command("STATUS ID=" + id, null);
    String verdict = readLine();
    if (verdict == null) {
      throw new EOFException("No STATUS verdict");
    }
    return verdict;
  }

  /** Sends one trace: samples, header words (i32, or f32 as their bits), the stop flag Y. */
  public void data(int id, float[] samples, int[] header, int y) throws IOException {
    ByteBuffer block = ByteBuffer.allocate((samples.length + header.length) * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (float sample : samples) {
      block.putFloat(sample);
    }
    for (int word : header) {
      block.putInt(word);
    }
    command("DATA ID=" + id + " LEN=" + samples.length + " HDRLEN=" + header.length + " Y=" + y, block.array());
  }

  public void done(int id) throws IOException {
    command("DONE ID=" + id, null);
  }

  public void close() throws IOException {
    socket.close();
  }

  /** Sends the line, reads its "OK", then sends the binary block. */
  private void command(String line, byte[] block) throws IOException {
    out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
    out.flush();
    String reply = readLine();
    if (!"OK".equals(reply)) {
      throw new IOException("Expected OK after '" + line + "', got " + reply);
    }
    if (block != null) {
      out.write(block);
      out.flush();
    }
  }

  private String readLine() throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        return line.length() == 0 ? null : line.toString();
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  /** A Ricker wavelet of 25 Hz that moves down the trace with the trace number. */
  static float[] makeSamples(int trace, int count, int sampleInterval) {
    float[] samples = new float[count];
    double dt = sampleInterval / 1e6;
    double centre = (count / 4 + 3 * trace) % Math.max(count, 1) * dt;
    double f = 25.0;
    for (int i = 0; i < count; i++) {
      double a = Math.PI * f * (i * dt - centre);
      samples[i] = (float) ((1 - 2 * a * a) * Math.exp(-a * a));
    }
    return samples;
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    int port = 4444;
    long delay = 200;
    List<String> rest = new ArrayList<>();
    for (String arg : args) {
      if (arg.startsWith("--port=")) {
        port = Integer.parseInt(arg.substring(7));
      } else if (arg.startsWith("--delay=")) {
        delay = Long.parseLong(arg.substring(8));
      } else {
        rest.add(arg);
      }
    }
    if (rest.size() < 2) {
      System.err.println("usage: TraceSender [--port=4444] [--delay=200] <traces> <samples> [NAME=value ...]");
      System.exit(2);
    }
    int traces = Integer.parseInt(rest.get(0));
    int count = Integer.parseInt(rest.get(1));
    int sampleInterval = 4000;

    // TRACE in slot 0, then one 4-byte slot per given value
    StringBuilder descriptor = new StringBuilder("TRACE 0 " + REP_INT32 + " 1");
    int[] header = new int[rest.size() - 1];
    for (int i = 2; i < rest.size(); i++) {
      String[] nameValue = rest.get(i).split("=", 2);
      boolean real = nameValue[1].contains(".");
      descriptor.append('\n').append(nameValue[0]).append(' ').append(i - 1).append(' ')
          .append(real ? REP_FLOAT32 : REP_INT32).append(" 1");
      header[i - 1] = real ? Float.floatToIntBits(Float.parseFloat(nameValue[1])) : Integer.parseInt(nameValue[1]);
    }

    int id = 1;
    TraceSender sender = new TraceSender(port);
    try {
      sender.init(id);
      sender.set(id, sampleInterval, count, 1.0, 100.0, 1.0, 0, "CHPNT", descriptor.toString());
      for (int trace = 1; trace <= traces; trace++) {
        String verdict = sender.status(id);
        while (WAIT.equals(verdict)) {
          Thread.sleep(500);
          verdict = sender.status(id);
        }
        if (SHUTDOWN.equals(verdict)) {
          System.out.println("Terminated by the debugger after " + (trace - 1) + " traces");
          return;
        }
        header[0] = trace;
        sender.data(id, makeSamples(trace, count, sampleInterval), header, 0);
        Thread.sleep(delay);
      }
      sender.done(id);
      System.out.println("Sent " + traces + " traces");
    } finally {
      sender.close();
    }
  }
}
