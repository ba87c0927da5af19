package ru.dorroria.xtrd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.dorroria.xtrd.command.ContinueJobCmd;
import ru.dorroria.xtrd.command.PauseJobCmd;
import ru.dorroria.xtrd.command.TerminateJobCmd;
import ru.telbeza.cluster.chpnt.TraceSender;

/**
 * The trace debugger inside JobEditor (TraceDebugger.getInstance().execute()) fed by the stand-in of a job's CHPNT
 * module: its socket listener on port 4444 turns SET and DATA into a data set of the view, and answers STATUS as the
 * view's Pause / Continue / Terminate commands say.
 */
public class TraceDebuggerSocketListenerTest {

  /** The debugger listens on 4444-4448, fixed in TraceDebugger; the sender uses the first. */
  private static final int FIRST_PORT = 4444;
  private static final int LAST_PORT = 4448;
  private static final int ID = 1;
  /**
   * Sent as SI and expected back unchanged from getSamplesInterval().
   */
  private static final int SAMPLE_INTERVAL = 4000;

  private static String userHome;
  private static LookAndFeel lookAndFeel;
  private static TraceDebugger debugger;
  /**
   * Every listener a test connected to, so stopDebugger can close its server socket and join it;
   * connect adds each one only once.
   */
  private static final List<TraceDebuggerSocketListener> listeners = new ArrayList<>();

  private TraceSender sender;

  @BeforeClass
  public static void startDebugger() throws Exception {
    // a port the listener cannot bind makes it call System.exit(1): do not start when one is taken
    for (int port = FIRST_PORT; port <= LAST_PORT; port++) {
      // A failed assumption here skips every test of the class instead of failing it.
      Assume.assumeTrue("port " + port + " is taken", isFree(port));
    }
    // The old value is kept so stopDebugger can put it back; the debugger must start only after
    // the temporary home is set.
    userHome = System.getProperty("user.home");
    File home = Files.createTempDirectory("tracedebugger-home").toFile();
    System.setProperty("user.home", home.getPath()); // ~/.tracedebugger/settings.xml
    lookAndFeel = UIManager.getLookAndFeel(); // the debugger sets the cross-platform one for the whole JVM
    // The debugger is built and started on the event thread; the tests begin only after execute()
    // has returned.
    SwingUtilities.invokeAndWait(() -> {
      debugger = TraceDebugger.getInstance();
      debugger.execute();
    });
  }

  @AfterClass
  public static void stopDebugger() throws Exception {
    // Null when startDebugger stopped at a taken port, since this method still runs then; userHome
    // and lookAndFeel are checked for the same reason.
    if (debugger != null) {
      SwingUtilities.invokeAndWait(() -> {
        for (TraceDebuggerView view : openViews()) {
          view.closeView(true);
        }
        debugger.shutdown();
      });
      // shutdown() skips closing a server socket whose last client socket is already closed
      for (TraceDebuggerSocketListener listener : listeners) {
        listener.servers.close();
        // Bounded so that a listener that does not stop cannot hang the run.
        listener.join(5000);
      }
      debugger = null;
    }
    if (userHome != null) {
      System.setProperty("user.home", userHome);
    }
    if (lookAndFeel != null) {
      UIManager.setLookAndFeel(lookAndFeel);
    }
  }

  @After
  public void closeSender() throws IOException {
    // Null when connect gave up before it could connect.
    if (sender != null) {
      sender.close();
    }
  }

  @Test(timeout = 60000)
  public void setAndDataMakeADataSetOfWhatWasSent() throws Exception {
    TraceDebuggerView view = connect();
    // Three header fields: TRACE and CDP as i32 (rep 2), OFFSET as f32 (rep 4) in slot 2; the
    // descriptor goes out as a 34-byte block.
    sender.set(ID, SAMPLE_INTERVAL, 50, 1.0, 100.0, 1.0, 0, "CHPNT test", "TRACE 0 2 1\nCDP 1 2 1\nOFFSET 2 4 1");
    assertEquals(TraceSender.READY, sender.status(ID));
    float[] samples = new float[50];
    for (int i = 0; i < samples.length; i++) {
      samples[i] = (float) (Math.sin(i * 0.3) * 100.0);
    }
    // OFFSET travels as the raw bits of -250.5f, so the view must read slot 2 as a float to show
    // "-250.5".
    sender.data(ID, samples, new int[] {1, 1201, Float.floatToIntBits(-250.5f)}, 0);
    assertEquals(TraceSender.READY, sender.status(ID)); // the DATA before it is handled
    sender.done(ID);

    Vector<SeismicDataSetView> dataSetViews = view.getDataSetViews();
    assertEquals(1, dataSetViews.size());
    SeismicDataSet dataSet = dataSetViews.get(0).getDataSet();
    assertEquals(ID, dataSet.getId());
    assertEquals(SAMPLE_INTERVAL, dataSet.getSamplesInterval());
    assertEquals(50, dataSet.getTraceLength());
    assertEquals(1, dataSet.getNumberOfTraces());
    // A delta of 0: float32 samples must arrive bit for bit.
    assertArrayEquals(samples, dataSet.getTraces().get(0).samples, 0f);

    // the header as the trace header dialog shows it: name, rep code, slot, dimension, value
    Vector<Vector<Object>> header = dataSet.getHeaderDataVector(0);
    assertEquals(3, header.size());
    assertHeaderField(header.get(0), "TRACE", 0, "1");
    assertHeaderField(header.get(1), "CDP", 1, "1201");
    assertHeaderField(header.get(2), "OFFSET", 2, "-250.5");
    assertEquals(RPCode.R_FLOAT32, header.get(2).get(1));

    // DONE gets no answer but its OK: wait until the listener has handled it
    long end = System.currentTimeMillis() + 10000;
    while (!dataSetViews.get(0).isCompleted() && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue(dataSetViews.get(0).isCompleted());
  }

  @Test(timeout = 60000)
  public void statusFollowsPauseContinueAndTerminate() throws Exception {
    TraceDebuggerView view = connect();
    sender.set(ID, SAMPLE_INTERVAL, 10, 1.0, 100.0, 1.0, 0, "CHPNT pause", "TRACE 0 2 1");
    assertEquals(TraceSender.READY, sender.status(ID));
    sender.data(ID, new float[10], new int[] {1}, 0);
    assertEquals(TraceSender.READY, sender.status(ID)); // the DATA before it is handled

    // Pause takes hold after the next trace
    SwingUtilities.invokeAndWait(() -> new PauseJobCmd(view).executeCommand());
    // The first STATUS after Pause still answers READY.
    assertEquals(TraceSender.READY, sender.status(ID));
    sender.data(ID, new float[10], new int[] {2}, 0);
    assertEquals(TraceSender.WAIT, sender.status(ID));
    // WAIT repeats on each STATUS until Continue; it is not answered only once.
    assertEquals(TraceSender.WAIT, sender.status(ID));

    SwingUtilities.invokeAndWait(() -> new ContinueJobCmd(view).executeCommand());
    assertEquals(TraceSender.READY, sender.status(ID));
    sender.data(ID, new float[10], new int[] {3}, 0);
    assertEquals(TraceSender.READY, sender.status(ID));
    // Traces 1, 2 and 3 are all kept, including the one sent while the pause was taking hold.
    assertEquals(3, view.getDataSetViews().get(0).getDataSet().getNumberOfTraces());

    SwingUtilities.invokeAndWait(() -> new TerminateJobCmd(view).executeCommand());
    assertEquals(TraceSender.SHUTDOWN, sender.status(ID));
  }

  /**
   * Row columns: 0 name, 1 rep code, 2 slot, 3 dimension, 4 value as text.
   */
  private static void assertHeaderField(Vector<Object> row, String name, int slot, String value) {
    assertEquals(name, row.get(0));
    assertEquals(slot, row.get(2));
    assertEquals(value, row.get(4));
  }

  /** Connects the sender (the listener may still be binding) and sends INIT; returns the view made for it. */
  private TraceDebuggerView connect() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // Only ConnectException is retried, for up to 10 s; any other IOException ends the test.
    while (sender == null) {
      try {
        sender = new TraceSender(FIRST_PORT);
      } catch (ConnectException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    sender.init(ID); // the view exists once the listener reads the first line
    TraceDebuggerView view = null;
    for (TraceDebuggerView open : openViews()) {
      // Only views bound to the sender's port count; when several match, the last one listed is
      // kept.
      if (open.listener != null && open.listener.port == FIRST_PORT) {
        view = open;
      }
    }
    assertNotNull("no view for the client on port " + FIRST_PORT, view);
    if (!listeners.contains(view.listener)) {
      listeners.add(view.listener);
    }
    return view;
  }

  private static List<TraceDebuggerView> openViews() {
    List<TraceDebuggerView> views = new ArrayList<>();
    for (Frame frame : Frame.getFrames()) {
      // Frame.getFrames() still lists disposed frames; isDisplayable leaves them out.
      if (frame instanceof TraceDebuggerView && frame.isDisplayable()) {
        views.add((TraceDebuggerView) frame);
      }
    }
    return views;
  }

  private static boolean isFree(int port) {
    // The port counts as free when it can be bound; the probe socket is closed again at once.
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
