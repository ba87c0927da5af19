/*
 * Stand-in for the company desktop platform's core "ring" service on the D-Bus session bus (a host, not available
 * here): owns the bus name ru.telbeza.ring and exports an object at /CoreRing, which JobEditor's D-Bus service
 * looks up every 10 s (it closes its main window when the ring is gone).
 */
package ru.telbeza.ring;

import ru.telbeza.toolkit.tools.dbus.DBusCore;

/**
 * Ядро платформы на сеансовой шине: имя ru.telbeza.ring, объект /CoreRing. Работает, пока процесс не остановят.
 */
public class CoreRingStandIn implements CoreRing {

  public static final String BUS_NAME = "ru.telbeza.ring";
  public static final String OBJECT_PATH = "/CoreRing";

  @Override
  public boolean isRemote() {
    return false;
  }

  public static void main(String[] args) throws Exception {
    DBusCore.plugService(BUS_NAME, OBJECT_PATH, new CoreRingStandIn());
    System.out.println(BUS_NAME + " " + OBJECT_PATH + " is on the session bus");
    // the connection's threads serve the object; stay until stopped
    Thread.currentThread().join();
  }
}
