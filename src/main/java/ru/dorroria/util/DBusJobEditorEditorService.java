/*
 * Exposes the job editor window as a D-Bus service. start() registers this object at /JobEditor
 * and, if that fails, keeps retrying from a background thread. Once registered, a daemon timer
 * polls for the core ring object and disposes the main frame when the ring can no longer be found.
 * Remote calls that open files or show the frame return at once and do their work later on the
 * Swing event thread, where they may switch settings, reuse an already open job or add an empty
 * job when none is loaded. The shared dbusStatus_ object records whether the service is up, and
 * changeSettings carries the last settings decision into showXjob.
 */
package ru.dorroria.util;

import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;

import ru.dorroria.xjob.gui.XjobMainFrame;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.PVRMod;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.core.foundation.common.Status;
import ru.dorroria.xjob.job.log.Log;
import ru.telbeza.toolkit.tools.dbus.DBusCore;
import ru.telbeza.utils.Translator;

public     class DBusJobEditorEditorService
    implements DBusJobEditorServiceV3
{
    /**
     * Jar name looked up under the cluster.dir directory, so checkVersion can read the installed
     * build's version and date.
     */
    private static final String JAR_FILE = "PVR_JobEditor.jar";
    /**
     * Set by the settings-switching Runnables and passed to showXjob; it keeps its last value when
     * a call finds the requested settings already active, and raiseFrame() without arguments
     * simply reuses it.
     */
    private boolean changeSettings = false;
    private XjobMainFrame mainFrame;
    private     DBusConnection dbusConnection;
    /**
     * Starts in a failed state, so start() treats a service that was never registered the same as
     * one that failed to register; startImpl sets it to success, and a failed registration, the
     * ring poll or stop() set it to failure.
     */
    private    final Status    dbusStatus_ = Status.fromErrorType("Not started yet", Status.UNSPECIFIED_ERROR);


    public DBusJobEditorEditorService(XjobMainFrame frame) 
    {
        this.mainFrame = frame;
    }

    public void start()
    {
        // If the service fails to start now, retry it several times with a delay
        startImpl();
        // Retries run on their own thread so the caller is not blocked: up to 6 further attempts
        // 666 ms apart, about 4 s in total, ending early as soon as one succeeds.
        if (dbusStatus_.hasFailed()) {
            Runnable delayedStart = new Runnable() {
                public void run() {
                    int tries = 0;
                    while (dbusStatus_.hasFailed() && tries++ < 6 /* about 4 sec */) {
                        try {
                            Thread.sleep(2*333);
                        } catch (InterruptedException e) {
                            // An interrupt ends the retries without logging the final warning.
                            return;
                        }
                        startImpl();
                    }
                    if (dbusStatus_.hasFailed()) {
                        Log.dev.warn("Failed to start the JobEditor desktop service");
                    }
                }
            };
            new Thread(delayedStart, "DelayedDBusConnection").start();
        }
    }

    /**
     * Registers this object first, and only after that succeeds fetches the connection and
     * schedules the liveness poll; any exception along the way records its message as an IO error
     * in dbusStatus_.
     */
    private void startImpl()
    {
        try {
            Log.dev.debug("Installing JobEditor service on DBusGaia");

            DBusCore.plugService("ru.telbeza.jobeditor", "/JobEditor", this);
            
            this.dbusConnection = DBusCore.getDBusConnection();
            Log.dev.debug("DBusJobEditorService started");
            dbusStatus_.setSuccess(true);
            
            // Jobeditor периодически проверяет доступность ядра gaia на dbus
            // Если ядро не найдено, закрываем главное окно
            
            long interval = 10000; // ms
            // A daemon timer, so this poll does not by itself keep the JVM running; the first
            // check comes after 10 s, then every 10 s after that.
            final Timer t = new Timer(true);
            
            t.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Only whether the lookup succeeds matters; the returned proxy is
                        // discarded.
                        dbusConnection.getRemoteObject("ru.telbeza.ring", "/CoreRing");
                    }
                    catch (DBusException e)
                    {
                        Log.dev.warn("Cannot find GaiaRing on dbus", e);
                        // Marks the service failed, closes the main window and cancels the timer,
                        // so no further checks run.
                        dbusStatus_.setFailure("Connection lost", Status.IO_ERROR);
                        mainFrame.dispose();
                        t.cancel();
                    }
                }
            }, interval, interval);
            
        }
        catch (Exception e) {
            dbusStatus_.setFailure(e.getMessage(), Status.IO_ERROR);
        }
    }
    
    
    @Override
    public void checkPresence()
    {
        // do nothing: if we are alive, we are present
    }
    
    @Override
    public boolean openFile(final String path)
    {
        final XjobModel activeModel = mainFrame.getXjobModel();
        
        if ( (boolean)activeModel.getProperty(XjobPropertyType.AutoParseGSL) == true)
        {
            
        }
        // The work is queued on the Swing event thread and the method returns true straight away,
        // so the result does not say whether the file was opened.
        Runnable r = new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                File file =new File( path );
                try
                {
                    Job job = null;
                    // Only files accepted by the GSL filter are handed to the controller; any
                    // other file leaves job null and gets the warning dialog below.
                    if(Xjob.GSL_FILE_FILTER.accept(file))
                    {
                        job = mainFrame.getXjobController().openJob( file );
                    }
                    if( job == null )
                    {
                        JOptionPane.showMessageDialog( mainFrame, String.format( Translator.translateJobEditor(  "CANNOT_OPEN_JOB_FROM_FILE" )  , file.getPath() ), Translator.translateJobEditor(  "OPEN_JOB_ERROR" ),  JOptionPane.WARNING_MESSAGE );
                    }
                }
                catch( Throwable x )
                {
                    // On any failure, the patch strings found for the file's folder are written
                    // one per line to geovation_mod in the temp directory, and that path is passed
                    // to fatalError along with the job path even when nothing was written in this
                    // call.
                    List<String> jobPatch = PVRMod.getPVRModPatchesStr(file.getParentFile().getPath() );
                    
                    
                    File patchFile = new File (System.getProperty("java.io.tmpdir")+File.separator+"geovation_mod");
                    
                    if(jobPatch!=null){
                        try (FileWriter fw = new FileWriter(patchFile)){
                            for(String jp : jobPatch){
                                fw.write(jp+"\n");
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    
                    String[] args = {file.getAbsolutePath(), patchFile.getPath()};
                    Xjob.fatalError( x, null, false, args, true, Translator.translateJobEditor(  "CANNOT_OPEN_JOB" ) + " " + file.getAbsolutePath() );
                }        
                // Whether or not opening succeeded, an empty model gets a fresh current job; here
                // initPVRMod receives true.
                if(activeModel.getJobCount() == 0){
                    Job job = activeModel.addJob();
                    activeModel.setCurrentJob(job);
                    job.initPVRMod(true);
                }
                long stop = System.currentTimeMillis()-start;
                // Elapsed milliseconds are printed as seconds, for example 1500 ms prints 1.5s.
                System.out.println("Time to start-up JobEditor : "+stop/1000.0f+"s");
            }
        };
        SwingUtilities.invokeLater(r);
        
        
        return true;
        
    }


    @Override
    public void showFrame()
    {
        this.raiseFrame();
    }
    
    @Override
    public void showFrame(String setting)
    {
        this.raiseFrame(setting);
    }    
    
    void raiseFrame(final String settings_suffix)
    {
        final XjobModel activeModel = mainFrame.getXjobModel();
        
        if ( (boolean)activeModel.getProperty(XjobPropertyType.AutoParseGSL) == true)
        {
            
        }
            
        Runnable r = new Runnable() {
            public void run() {
                // Shows a warning but carries on when the running build's version or date differs
                // from the installed jar's.
                if ( !checkVersion() )
                {
                    JOptionPane.showMessageDialog( mainFrame, String.format( Translator.translateJobEditor( "NEWER_VERSION_EXIST" ), Xjob.getBuildversion() ), Translator.translateJobEditor( "LAUNCH_INFO" ), JOptionPane.WARNING_MESSAGE );
                }                    
                
                // Compared with cluster.settings using "default" as the fallback, so an unset
                // property and the suffix "default" count as a match; openFile(path, suffix)
                // treats an unset property as a mismatch instead.
                if (!System.getProperty("cluster.settings", "default").equals(settings_suffix))
                {
                    // Settings are switched only while no job is open; if jobs are already loaded,
                    // the old settings stay and changeSettings becomes false.
                    if (activeModel.getJobCount() != 0)
                    {
                        System.out.println("Can not load users settings due to jobs previously opened. Keep the previous settings :"+System.getProperty("cluster.settings"));
                        changeSettings = false;
                    }
                    else
                    {
                        changeSettings = true;
                        activeModel.setSettings(settings_suffix);
                    }
                }                   
                
               
                // Restore frame if it was minimized
                // do fake toggle visibility to bring window to front
                
                if (!mainFrame.isActive() && (mainFrame.getExtendedState() & Frame.ICONIFIED) != 0) {
                    // Hiding and reshowing an inactive, iconified frame before setting NORMAL
                    // brings it forward; a frame that is active or not minimized skips this and
                    // relies on toFront below.
                    mainFrame.setVisible(false);
                    mainFrame.setVisible(true);
                    mainFrame.setExtendedState( Frame.NORMAL );
                }
                
                // An empty model gets a new current job, and its initPVRMod receives false, unlike
                // the open-file paths, which pass true.
                if(activeModel.getJobCount() == 0){
                    Job job = activeModel.addJob();
                    activeModel.setCurrentJob(job);
                    job.initPVRMod(false);
                }

                mainFrame.showXjob(changeSettings);
                mainFrame.toFront();
            }
        };
        SwingUtilities.invokeLater(r);
    }
    
    /**
     * Unlike raiseFrame(String), this checks no version and changes no settings or jobs; it only
     * restores, shows and raises the frame using the last changeSettings value.
     */
    void raiseFrame()
    {
        Runnable r = new Runnable() {
            public void run() {

                
                // Restore frame if it was minimized
                // do fake toggle visibility to bring window to front
                
                if (!mainFrame.isActive() && (mainFrame.getExtendedState() & Frame.ICONIFIED) != 0) {
                    mainFrame.setVisible(false);
                    mainFrame.setVisible(true);
                    mainFrame.setExtendedState( Frame.NORMAL );
                }

                mainFrame.showXjob(changeSettings);
                mainFrame.toFront();
            }
        };
        SwingUtilities.invokeLater(r);
       
    }    

    @Override
    public void shutdown()
    {
        synchronized (this) {                   
                Runnable dbusShutdown = new Runnable() {
                    public void run() {
                        stop();
                    }
                };
                // stop() runs on a new thread named DBus-shutdown, so this call returns without
                // waiting for the disconnect and frame disposal; the lock covers only the starting
                // of that thread.
                Thread t = new Thread(dbusShutdown, "DBus-shutdown");
                t.start();
        }
    }

    /**
     * Requires a connection from a successful startImpl, since dbusConnection is null until then.
     * It disconnects, removes the /JobEditor export, marks the status as stopped and closes the
     * frame.
     */
    public void stop() {
        dbusConnection.disconnect();
        dbusConnection.unExportObject("/JobEditor");
        dbusStatus_.setFailure("Service explicitly stopped", Status.UNSPECIFIED_ERROR);
        Log.dev.debug("DBusJobEditorService stopped");
        mainFrame.dispose();    
    }
    
    /**
     * Returns the shared status object itself, so callers see later changes made by the retry
     * thread and the ring poll.
     */
    Status getStatus() {
        return dbusStatus_;
    }

    @Override
    public boolean isRemote()
    {
        return false;
    }
    
    /**
     * Linear scan that returns the first job whose recorded file equals the given one, or null;
     * File.equals compares path names, so a relative path and an absolute path to the same file do
     * not match.
     */
    private    Job getJobFromBy (XjobModel model, File file)
    {
        Job foundJob = null;
        for (int i = 0; i < model.getJobCount(); ++i) {
            Job currentJob = model.getJob(i);
            if (Objects.equals(model.getJobFile(currentJob), file)) {
                foundJob = currentJob;
                break;
            }
        }
        return foundJob;
    }    


    @Override
    public boolean openFile(final String path, final String settings_suffix)
    {
        final XjobModel activeModel = mainFrame.getXjobModel();
        if ( (boolean)activeModel.getProperty(XjobPropertyType.AutoParseGSL) == true)
        {

        }
        Runnable r = new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();

                if (!checkVersion()) {
                    JOptionPane.showMessageDialog(mainFrame, String.format(Translator.translateJobEditor("NEWER_VERSION_EXIST"), Xjob.getBuildversion()), Translator.translateJobEditor("LAUNCH_INFO"), JOptionPane.WARNING_MESSAGE);
                }
                DictionariesManager.getInstance(); // init dictionaries

                // An unset cluster.settings always counts as a mismatch here, so the requested
                // settings are applied whenever no job is open.
                if (System.getProperty("cluster.settings") == null || !System.getProperty("cluster.settings").equals(settings_suffix)) {
                    if (activeModel.getJobCount() != 0) {
                        System.out.println("Can not load users settings due to jobs previously opened. Keep the previous settings :" + System.getProperty("cluster.settings"));
                        changeSettings = false;
                    } else {
                        changeSettings = true;
                        activeModel.setSettings(settings_suffix);
                    }
                }
                
                // Surrounding whitespace is trimmed before the path is used for both the duplicate
                // check and the opening.
                String file_path = path.trim();
                System.out.println(file_path);
                File file = new File(file_path);

                Job foundJob = getJobFromBy(mainFrame.getXjobModel(), file);
                // A file that is already open is not reopened: the user is shown its job name and
                // that job becomes current.
                if (foundJob != null) {
                    String message = String.format(Translator.translateJobEditor("THE_JOB_ALREADY_OPEN"), activeModel.getJobName(foundJob));
                    JOptionPane.showMessageDialog(mainFrame, message);
                    mainFrame.getXjobModel().setCurrentJob(foundJob);
                } else {
                    try {
                        // Unlike openFile(path), no GSL filter is applied here, and the jobs path
                        // is recorded even when the controller returns null.
                        Job job = mainFrame.getXjobController().openJob(file);
                        if (job == null) {
                            JOptionPane.showMessageDialog(mainFrame, String.format(Translator.translateJobEditor("CANNOT_OPEN_JOB_FROM_FILE"), file.getPath()), Translator.translateJobEditor("OPEN_JOB_ERROR"), JOptionPane.WARNING_MESSAGE);
                        }
                        activeModel.setJobsPath(file.getAbsolutePath());
                    } catch (Throwable x) {
                        // Writes the same patch dump and sends the same fatalError report as
                        // openFile(path).
                        List<String> jobPatch = PVRMod.getPVRModPatchesStr(file.getParentFile().getPath());

                        File patchFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "geovation_mod");

                        if (jobPatch != null) {
                            try (FileWriter fw = new FileWriter(patchFile)) {
                                for (String jp : jobPatch) {
                                    fw.write(jp + "\n");
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                        String[] args = {file.getAbsolutePath(), patchFile.getPath()};
                        Xjob.fatalError(x, null, false, args, true, Translator.translateJobEditor("CANNOT_OPEN_JOB") + " " + file.getAbsolutePath());
                    }
                }
                if (activeModel.getJobCount() == 0) {
                    Job job = activeModel.addJob();
                    activeModel.setCurrentJob(job);
                    job.initPVRMod(true);
                }
                long stop = System.currentTimeMillis() - start;
                System.out.println("Time to start-up JobEditor : " + stop / 1000.0f + "s");
            }
        };
        SwingUtilities.invokeLater(r);
        
 
        return true;
    }
    
    /**
     * True only when both the build version and the build date of the running code equal those
     * read from PVR_JobEditor.jar under cluster.dir.
     */
    private boolean checkVersion()
    {
        String active_version = Xjob.getBuildversion();
        String active_date = Xjob.getBuildDate();
        
        String available_version = Xjob.getBuildversion( System.getProperty( "cluster.dir" ) + File.separator + JAR_FILE );
        String available_date = Xjob.getBuildDate( System.getProperty( "cluster.dir" ) + File.separator + JAR_FILE );
        
        return active_version.equals( available_version ) && active_date.equals( available_date );
    }

    /**
     * Leaves mainFrame null, so the methods that use the frame need the one-argument constructor
     * instead.
     */
    public DBusJobEditorEditorService()
    {
    }
    
}
