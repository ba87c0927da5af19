/*
 * Stand-in for the company toolkit's ru.telbeza.toolkit.tools.dbus.DBusCore (not available):
 * publishes an application's service object on the D-Bus session bus, with dbus-java 2.x.
 */
package ru.telbeza.toolkit.tools.dbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * Служба приложения на сеансовой шине D-Bus.
 * <p>
 * Соединение с шиной одно на приложение и создается при первом обращении. Любой сбой (в т.ч. отсутствие
 * JNI-библиотеки сокетов unix) приходит как {@link DBusException}.
 */
public final class DBusCore {

  /** Помечает интерфейс службы, публикуемой на шине. */
  @Documented
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Service {
  }

  private static DBusConnection connection_;

  private DBusCore() {
  }

  /**
   * Takes a bus name and exports an object under a path on the session bus.
   *
   * @param busName the well-known name to own, e.g. "ru.telbeza.jobeditor"
   * @param objectPath the object path, e.g. "/JobEditor"
   * @param service the exported object
   * @throws DBusException when the bus cannot be reached, the name is taken or the export fails
   */
  public static synchronized void plugService(String busName, String objectPath, DBusInterface service)
      throws DBusException {
    DBusConnection connection = getDBusConnection();
    try {
      connection.requestBusName(busName);
      connection.exportObject(objectPath, service);
    } catch (DBusException e) {
      throw e;
    } catch (Throwable e) {
      throw failure("Cannot export " + objectPath + " as " + busName, e);
    }
  }

  /**
   * The connection to the session bus, opened on first use.
   *
   * @throws DBusException when there is no session bus (e.g. no DBUS_SESSION_BUS_ADDRESS) or it cannot be reached
   */
  public static synchronized DBusConnection getDBusConnection() throws DBusException {
    if (connection_ == null) {
      try {
        connection_ = DBusConnection.getConnection(DBusConnection.SESSION);
      } catch (DBusException e) {
        throw e;
      } catch (Throwable e) {
        throw failure("Cannot connect to the D-Bus session bus", e);
      }
    }
    return connection_;
  }

  private static DBusException failure(String message, Throwable cause) {
    DBusException exception = new DBusException(message + ": " + cause);
    exception.initCause(cause);
    return exception;
  }
}
