/*
 * Declares the calls a JobEditor process offers over D-Bus; through dbus-java, a caller holds a
 * proxy of this interface and each method call becomes a message handled by whichever process
 * exports the implementation.
 */
package ru.dorroria.util;

import org.freedesktop.DBus;
import org.freedesktop.dbus.DBusInterface;

import ru.telbeza.toolkit.tools.dbus.DBusCore;

@DBusCore.Service
public interface DBusJobEditorServiceV3 extends DBusInterface
{
    @DBus.Description( "Opens the specified file" )
    public boolean openFile(String path);
    
    /**
     * Has no result, so the caller learns only whether the remote call completes or fails with a
     * D-Bus error.
     */
    @DBus.Description( "Checks presence of the JobEditor service" )
    public void checkPresence();
    
    @DBus.Description( "Stops the JobEditor service" )
    public void shutdown();

    @DBus.Description( "Brings frame to front" )
    public void showFrame();
    
    @DBus.Description( "Brings frame to front with personalized settings" )
    public void showFrame( String setting );    
    
    @DBus.Description( "Opens the specified file with personalized settings" )
    public boolean openFile(String path, String setings_suffix);    
}
