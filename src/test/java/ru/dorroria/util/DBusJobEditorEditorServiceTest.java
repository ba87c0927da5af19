/*
 * Starts a private dbus-daemon and points the one DBusCore connection of this JVM at it through a
 * temporary home. It then starts the ring process and the editor with the unique flag, and reaches
 * the editor only through dbus-send child processes. The bus address and the daemon's pid are
 * static state that setup, the helpers and teardown all share. java() hands the address to each
 * child JVM through its environment. Both tests use the same editor, ring and bus.
 */
package ru.dorroria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.dorroria.xjob.XjobTestApplication;
import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.main.XjobModel;
import ru.telbeza.toolkit.tools.dbus.DBusCore;

/**
 * The single-instance service on a private session bus: the editor started with {@code unique} publishes
 * ru.telbeza.jobeditor /JobEditor; a D-Bus caller (dbus-send) opens a job in the running model through it, and a
 * second JobEditor cannot take the name. The platform's ring (its stand-in) runs beside it, as the watchdog wants.
 */
public class DBusJobEditorEditorServiceTest {

  private static final String SERVICE = "ru.telbeza.jobeditor";
  private static final String OBJECT = "/JobEditor";
  /**
   * The D-Bus interface name is the Java class name of the service interface, so a method is
   * addressed as this name, a dot and the method name.
   */
  private static final String INTERFACE = DBusJobEditorServiceV3.class.getName();
  /**
   * Read only to build the name of the session-bus file.
   */
  private static final String MACHINE_ID = "/var/lib/dbus/machine-id";

  private static String address;
  /**
   * Stays -1 until the daemon reports its pid; teardown kills the daemon only when the pid is
   * positive.
   */
  private static long daemonPid = -1;
  private static Process ring;
  private static XjobMainFrame mainFrame;

  @BeforeClass
  public static void startBusRingAndEditor() throws Exception {
    // Each Assume skips the whole class instead of failing it when the machine cannot run a
    // private session bus with a display.
    Assume.assumeTrue("dbus-daemon is missing", onPath("dbus-daemon") && onPath("dbus-send"));
    // With no DBUS_SESSION_BUS_ADDRESS, dbus-java takes the session bus of the display from
    // ~/.dbus/session-bus/<machine id>-<display>: the test points it there at its own bus.
    Assume.assumeTrue("DBUS_SESSION_BUS_ADDRESS is set: the editor would join that bus",
        System.getenv("DBUS_SESSION_BUS_ADDRESS") == null);
    String display = System.getenv("DISPLAY");
    Assume.assumeTrue("no DISPLAY", display != null);
    Assume.assumeTrue("no " + MACHINE_ID, new File(MACHINE_ID).isFile());

    // With --fork the daemon detaches and this process ends. --print-address=1 and --print-pid=1
    // write the address and then the pid to stdout, each on its own line, which is why two
    // readLine calls take them in that order.
    Process daemon = new ProcessBuilder("dbus-daemon", "--session", "--fork", "--print-address=1", "--print-pid=1")
        .redirectErrorStream(true).start();
    try (BufferedReader out = new BufferedReader(new InputStreamReader(daemon.getInputStream(), StandardCharsets.UTF_8))) {
      address = out.readLine();
      daemonPid = Long.parseLong(out.readLine().trim());
    }
    // This only reaps the forking parent; after it, the daemon can be reached only by the pid read
    // above.
    daemon.waitFor(10, TimeUnit.SECONDS);

    File home = Files.createTempDirectory("dbus-home").toFile();
    File sessionBus = new File(home, ".dbus/session-bus");
    assertTrue(sessionBus.mkdirs());
    String machineId = new String(Files.readAllBytes(new File(MACHINE_ID).toPath()), StandardCharsets.US_ASCII).trim();
    // The file name is the machine id, a dash and the display number: for DISPLAY ":0.0" the regex
    // keeps "0", giving "<machine id>-0".
    Files.write(new File(sessionBus, machineId + "-" + display.replaceAll(":([0-9]*)\\..*", "$1")).toPath(),
        ("DBUS_SESSION_BUS_ADDRESS=" + address + "\n").getBytes(StandardCharsets.US_ASCII));
    String userHome = System.getProperty("user.home");
    // user.home is switched only around the first connection. DBusCore keeps that connection, so
    // later users of DBusCore in this JVM stay on the private bus after the property is restored.
    System.setProperty("user.home", home.getPath());
    try {
      DBusCore.getDBusConnection(); // the one connection of the program, kept by DBusCore
    } finally {
      System.setProperty("user.home", userHome);
    }

    // The ring has to own its name before the editor starts, so the wait comes before startEditor.
    ring = java("ru.telbeza.ring.CoreRingStandIn");
    waitForName("ru.telbeza.ring");

    // With unique true the editor publishes its service, and waitForName blocks until the bus
    // reports the name as owned.
    mainFrame = XjobTestApplication.startEditor(new String[] {}, true);
    waitForName(SERVICE);
  }

  @AfterClass
  public static void stopEditorRingAndBus() throws Exception {
    if (mainFrame != null) {
      // The frame is disposed on the event thread, and invokeAndWait keeps teardown from moving on
      // before that is done.
      SwingUtilities.invokeAndWait(() -> mainFrame.dispose());
    }
    if (ring != null) {
      ring.destroy();
      ring.waitFor(10, TimeUnit.SECONDS);
    }
    if (daemonPid > 0) {
      // After the fork the daemon is not a child of this JVM, so it is looked up by pid; if it has
      // already exited, nothing happens.
      ProcessHandle.of(daemonPid).ifPresent(ProcessHandle::destroy);
    }
  }

  @Test(timeout = 60000)
  public void openFileThroughTheBusOpensTheJob() throws Exception {
    File file = new File("examples/filter.gsl").getAbsoluteFile();
    assertTrue(file.isFile());
    // checkPresence returns nothing, so the reply is empty once the header line is cut.
    assertEquals("", dbusSend(OBJECT, INTERFACE + ".checkPresence"));
    assertTrue(dbusSend(OBJECT, INTERFACE + ".openFile", "string:" + file.getPath()).contains("boolean true"));
    // An empty task queued after the opening runs only once the opening has run, so the model is
    // complete when the loop reads it.
    SwingUtilities.invokeAndWait(() -> { }); // openFile posts the opening to the event thread

    XjobModel model = mainFrame.getXjobModel();
    Job opened = null;
    for (int i = 0; i < model.getJobCount(); i++) {
      File jobFile = model.getJobFile(model.getJob(i));
      // Both sides are made absolute, so a job kept with a relative path still matches.
      if (jobFile != null && file.equals(jobFile.getAbsoluteFile())) {
        opened = model.getJob(i);
      }
    }
    assertNotNull("the job is not open in the model", opened);
    assertTrue(mainFrame.isDisplayable());
  }

  @Test(timeout = 60000)
  public void aSecondServiceCannotTakeTheName() throws Exception {
    Process second = java(SecondJobEditor.class.getName());
    // Reading to the end of the stream before waitFor keeps the child from blocking on a full
    // pipe; the stream ends when the child exits.
    String out = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(second.waitFor(30, TimeUnit.SECONDS));
    // The child's whole output is the failure message, so a stack trace is shown when REFUSED is
    // missing.
    assertTrue(out, out.contains("REFUSED"));
    // the first one still serves
    assertEquals("", dbusSend(OBJECT, INTERFACE + ".checkPresence"));
  }

  /** A second JobEditor's service, in a JVM of its own on the same bus. */
  public static class SecondJobEditor {

    public static void main(String[] args) throws Exception {
      // Connects to the bus named by DBUS_SESSION_BUS_ADDRESS, which java() sets for this child.
      DBusJobEditorEditorService second = new DBusJobEditorEditorService();
      second.start();
      // on failure start() retries for about 4 s in the thread "DelayedDBusConnection"
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        // Joining the retry thread waits until start() has succeeded or given up, so getStatus is
        // final when it is read.
        if ("DelayedDBusConnection".equals(thread.getName())) {
          thread.join();
        }
      }
      System.out.println(second.getStatus().hasFailed() ? "REFUSED" : "SERVING");
      // exit ends the JVM even if non-daemon threads of the service are still running.
      System.exit(0);
    }
  }

  /** A JVM of the test's class path on the test's bus. */
  private static Process java(String mainClass) throws IOException {
    // The child uses the same Java installation and class path as the test, so it finds the test's
    // classes.
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
        .redirectErrorStream(true);
    builder.environment().put("DBUS_SESSION_BUS_ADDRESS", address);
    return builder.start();
  }

  /** Calls a method with dbus-send on the test's bus; returns the reply without its header line. */
  private static String dbusSend(String object, String method, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(
        "dbus-send", "--bus=" + address, "--print-reply", "--reply-timeout=20000", "--dest=" + SERVICE, object, method));
    command.addAll(Arrays.asList(args));
    Process send = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(send.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(send.waitFor(30, TimeUnit.SECONDS));
    assertEquals(out, 0, send.exitValue());
    // Only the first line, the one starting with "method return", is dropped; the rest is trimmed,
    // so a boolean reply comes back as "boolean true".
    return out.replaceFirst("^method return[^\n]*\n?", "").trim();
  }

  private static void waitForName(String name) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // Asks the bus daemon itself whether any connection owns the name; the reply carries
      // "boolean true" or "boolean false".
      Process ask = new ProcessBuilder("dbus-send", "--bus=" + address, "--print-reply", "--dest=org.freedesktop.DBus",
          "/org/freedesktop/DBus", "org.freedesktop.DBus.NameHasOwner", "string:" + name).redirectErrorStream(true).start();
      String out = new String(ask.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      ask.waitFor();
      if (out.contains("boolean true")) {
        return;
      }
      // Polls every 200 ms and fails once 20 s have passed without the name.
      assertTrue(name + " did not appear on the bus", System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
  }

  private static boolean onPath(String program) {
    // Checks each PATH entry for an executable file with that name.
    for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
      if (new File(dir, program).canExecute()) {
        return true;
      }
    }
    return false;
  }
}
