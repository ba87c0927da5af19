/*
 * Stand-in for the interface of the company desktop platform's core "ring" object /CoreRing on the D-Bus session bus
 * (a host, not available here). JobEditor only checks that the object is there.
 */
package ru.telbeza.ring;

import org.freedesktop.dbus.DBusInterface;

import ru.telbeza.toolkit.tools.dbus.DBusCore;

/** Интерфейс объекта кольца; клиенты только проверяют, что объект есть. */
@DBusCore.Service
public interface CoreRing extends DBusInterface {
}
