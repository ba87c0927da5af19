/*
 * Shows one job's plugin views as dockable windows inside a docking root window, one view per
 * plugin, cached by plugin name and created only when first needed. Model events drive the layout:
 * a visibility change docks or closes a plugin's view, and a rebuild of this job swaps in the new
 * job and rebuilds the views that already exist. In auto-parse mode each plugin's visible flag is
 * set again from whether its view is docked in the root. Layouts are saved and restored as
 * serialized bytes; the serializer records each visible view's plugin name and whether it floats.
 * Outside auto-parse mode a background thread loads a dictionary and then builds the dictionary
 * plugin's view on the Swing event thread.
 */
package ru.dorroria.xjob.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import net.infonode.docking.DockingWindow;
import net.infonode.docking.DockingWindowAdapter;
import net.infonode.docking.DockingWindowListener;
import net.infonode.docking.SplitWindow;
import net.infonode.docking.View;
import net.infonode.docking.ViewSerializer;
import net.infonode.util.Direction;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.util.ByteUtils;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.JXRootWindow;
import ru.dorroria.xjob.dictVisual.XjobDictionaryViewFactory;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.PVRMod;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobModelListener;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.main.XjobSettings;

public class JobViewsPanel extends JPanel implements XjobModelListener {

    /**
     * Job whose views are shown; setJob replaces it when the model reports that this job was
     * rebuilt.
     */
    private Job job;
    private final XjobModel xjobModel;
    private final JTable keyAssist;
    /**
     * Every view created so far, keyed by plugin name. Entries are never removed, so a closed view
     * is restored on reuse rather than built again.
     */
    private final Map<String, JobViewData> viewsMap = new HashMap<String, JobViewData>();
    private final JXRootWindow root;
    /**
     * Component and plugin of the view that last gained focus, or of the first view built while
     * nothing had focus yet.
     */
    private Component lastFocused = null;
    private XjobPlugin lastPluginFocused = null;
    /**
     * Dictionary loading thread; createDictViewBuilder reuses it when it is already set.
     */
    private DictViewBuilder dictView_;

    /**
     * The layout bytes are in the form writeLayout produces and are read only in auto-parse mode.
     * The undo manager is locked for this panel from here until the end of construction.
     */
    public JobViewsPanel(final XjobModel model, final int jobIndex, final JTable keyAssist, final byte[] layout) {
        final JobViewsPanelSerializer serializer = new JobViewsPanelSerializer();
        root = new JXRootWindow(serializer);
        // Puts the tab area of tabbed windows at the bottom.
        root.getRootWindowProperties().getTabWindowProperties().getTabbedPanelProperties().setTabAreaOrientation(Direction.DOWN);
        this.keyAssist = keyAssist;
        JobUndoManager.getInstance().lock(this);
        this.setLayout(new BorderLayout());
        this.add(root, BorderLayout.CENTER);
        this.xjobModel = model;
        this.job = xjobModel.getJob(jobIndex);
        this.job.getManager().setLock(false);
        // From here on, model events reach xjobModelActionPerformed.
        xjobModel.addListener(this);

        // Docks the view of every visible plugin by splitting the root; readLayout below can then
        // replace this arrangement.
        updatePluginViews();
        // Outside auto-parse mode, no saved layout is restored; the dictionary view is built
        // asynchronously instead.
        if (!job.isAutoParseMode()) {
            startDictViewBuilding();
        }
        // readLayout returns false for null bytes or for any read failure. The fallback then calls
        // updatePluginViews again, which leaves docked views where they are.
        if (this.job.isAutoParseMode() && !readLayout(layout)) {
            final String message = "Could not restore your layout for a job previously saved in "
                    + Xjob.getSettingsDirPath() + File.separator
                    + ".jobeditor.xml. Loading the default layout instead...";
            System.out.println(message);
            setDefaultLayout();

        }

        JobUndoManager.getInstance().unlock(this);
    }

    @Override
    public void xjobModelActionPerformed(final XjobModelEvent e) {
        // Every case except Property_Changed ignores the event unless this panel's job is
        // involved.
        switch (e.getType()) {
            // In auto-parse mode, switching to this job sets every plugin's visible flag again
            // from this panel's docked views.
            case Current_Job_Changed:
                if (job != xjobModel.getCurrentJob()) {
                    return;
                }

                if (job.isAutoParseMode()) {
                    updatePluginsVisibleValues();
                }
                break;

            // The event source is the plugin whose visible flag changed; its view is docked or
            // closed to match.
            case Plugin_Visible_Changed: {
                if (job != xjobModel.getCurrentJob()) {
                    return;
                }

                XjobPlugin plugin = (XjobPlugin) e.getSource();
                updatePluginView(plugin);
            }
            break;

            // The event data holds two jobs, the old one at index 0 and the new one at index 1.
            // Only the panel showing the old job reacts.
            case Job_Rebuilded: {
                Job[] jobs = (Job[]) e.getData();
                Job old_job = jobs[0];
                Job new_job = jobs[1];

                if (this.job != old_job) {
                    return;
                }

                // setJob rebuilds the components of existing views against the new job;
                // updatePluginViews then docks any visible plugin that still lacks a view.
                setJob(new_job);
                updatePluginViews();

                // Only when the job has just entered auto-parse mode is the layout restored, from
                // the model's JobViewsLayout property, which is a StringBuffer decoded to bytes by
                // ByteUtils.
                if (job.isAutoParseMode() && !old_job.isAutoParseMode()) {
                    if (!readLayout(ByteUtils.decodeBytes((StringBuffer) xjobModel.getProperty(XjobPropertyType.JobViewsLayout)))) {
                        String message = "Could not restore your layout for a job previously saved in "
                                + Xjob.getSettingsDirPath() + File.separator
                                + ".jobeditor.xml. Loading the default layout instead...";

                        System.out.println(message);
                        setDefaultLayout();
                    }
                }
            }
            break;

            // Passes the changed property type only to plugins that have a view in this panel,
            // whether or not that view is docked now.
            case Property_Changed:
                for (final XjobPlugin xjobPlugin : xjobModel.getPlugins()) {
                    final JobViewData viewData = viewsMap.get(xjobPlugin.getName());
                    if (viewData != null) {
                        xjobPlugin.xjobPropertyChanged((XjobPropertyType) e.getData());
                    }
                }
                break;

            default:
                break;
        }
    }

    public Job getJob() {
        return this.job;
    }

    /**
     * Plugins whose factory is an XjobDictionaryViewFactory are skipped because DictViewBuilder
     * creates their view. Every other plugin gets its component rebuilt through rebuildPluginView.
     */
    public void setJob(final Job new_job) {
        this.job = new_job;

        for (XjobPlugin plugin : xjobModel.getPlugins()) {
            if (plugin.getFactory() instanceof XjobDictionaryViewFactory) {
                continue;
            } 
            rebuildPluginView(plugin);
        }

        this.invalidate();
        this.repaint();
    }

    /**
     * Passes the freeze flag straight to the root window.
     */
    public void freezeLayout(boolean freeze) {
        root.freezeLayout(freeze);
    }

    /**
     * This is not a reset. updatePluginViews only docks visible plugins that are missing from the
     * root and closes hidden ones, and views already in place keep their position.
     */
    public void setDefaultLayout() {
        updatePluginViews();
    }

    /**
     * Returns null when no view was ever created under that name. The component may belong to a
     * view that is not docked now.
     */
    public Component getJobViewComponent(final String name) {
        if (viewsMap.get(name) == null) {
            return null;
        }

        return viewsMap.get(name).getComponent();
    }

    //---- Layout methods -----//
    private void updatePluginsVisibleValues() {
        // A plugin is set visible only when its view exists and is a child of the root. Plugins
        // without a view become invisible.
        for (final XjobPlugin plugin : xjobModel.getPlugins()) {

            final JobViewData viewData = viewsMap.get(plugin.getName());
            if (viewData != null && root.isChild(viewData)) {
                plugin.setVisible(true);
            } else {
                plugin.setVisible(false);
            }

        }
    }

    /**
     * Counts the plugin views now docked in the root; updatePluginView uses the count to size a
     * new split.
     */
    private int getVisiblePluginCount() {
        int result = 0;

        for (final XjobPlugin plugin : xjobModel.getPlugins()) {
            final JobViewData viewData = viewsMap.get(plugin.getName());
            if (viewData != null && root.isChild(viewData)) {
                result++;
            }

        }
        return result;
    }

    /**
     * Each view is written through JobViewsPanelSerializer.writeView, so only views of visible
     * plugins are recorded. An IOException is rethrown wrapped in a RuntimeException.
     */
    public byte[] writeLayout() {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bos);
            root.write(out, false);
            out.close();
            // Get the bytes of the serialized object
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false for a null stream or for any exception while reading. On success, the plugins'
     * visible flags are updated to match the restored views.
     */
    public boolean readLayout(final ByteArrayInputStream in) {
        if (in == null) {
            return false;
        }
        try {
            ObjectInputStream in2 = new ObjectInputStream(in);
            if (in2 == null) {
                return false;
            }

            // Each recorded view is rebuilt through JobViewsPanelSerializer.readView.
            root.read(in2, true);
            in2.close();

        } catch (Exception e) {
            return false;
        }
        updatePluginsVisibleValues();
        return true;
    }

    /**
     * Null bytes return false without reading anything.
     */
    public boolean readLayout(final byte[] layout) {
        if (layout == null) {
            return false;
        } else {
            return readLayout(new ByteArrayInputStream(layout));
        }
    }

    /**
     * Returns the cached view when there is one. Otherwise the plugin builds a component, and
     * force is passed on to it. If the plugin returns null, nothing is cached and null is
     * returned, so a later call tries again.
     */
    private JobViewData createJobView(final XjobPlugin plugin, boolean force) {
        // The undo manager is locked for this panel while the plugin builds its component.
        JobUndoManager.getInstance().lock(this);
        JobViewData viewData = viewsMap.get(plugin.getName());
        if (viewData == null) {
            final Component comp = plugin.createJobView(job, force);
            if (comp != null) {
                viewData = new JobViewData(plugin.getName(), plugin.getIcon(), comp, plugin);
                viewsMap.put(plugin.getName(), viewData);
            }
        }
        JobUndoManager.getInstance().unlock(this);
        return viewData;
    }

    private JobViewData createJobView(final XjobPlugin plugin) {
        return createJobView(plugin, false);
    }

    private void updatePluginViews() {
        for (final XjobPlugin plugin : xjobModel.getPlugins()) {
            updatePluginView(plugin);
        }
    }

    /**
     * For a visible plugin, an existing view is restored, and the method stops if it is already
     * docked; otherwise the view is created first. For a hidden plugin, any existing view is
     * closed.
     */
    private void updatePluginView(final XjobPlugin plugin) {
        if (plugin.isVisible()) {
            JobViewData viewData = viewsMap.get(plugin.getName());
            if (viewData != null) {
                viewData.restore();

                if (root.isChild(viewData)) {
                    return;
                }
            } else {
                viewData = createJobView(plugin);
            }

            if (viewData == null) {
                return;
            }

            // Docked views show only the plugin name; the job name is added only for floating
            // windows.
            viewData.setShortTitle();

            if (!root.isChild(viewData)) {
                // The new view takes an equal share beside the existing layout. With 2 views
                // docked, f = 1 - 1/3 ≈ 0.67, so the old layout keeps two thirds and the new view
                // gets one third. With an empty root, the view becomes the root's only window.
                if (root.getWindow() != null) {
                    float f = 1f;
                    f = 1f - f / (getVisiblePluginCount() + 1);
                    root.setWindow(new SplitWindow(true, f, root.getWindow(), viewData));
                } else {
                    root.setWindow(viewData);
                }
            }

        } else {
            final JobViewData viewData = viewsMap.get(plugin.getName());
            if (viewData == null) {
                return;
            }
            // Closing fires windowClosed in the view's listener, which sets the plugin invisible.
            viewData.close();
        }
    }

    /**
     * Only existing views of visible plugins are rebuilt; hidden or never-created ones are left
     * alone.
     */
    private void rebuildPluginView(final XjobPlugin plugin) {
        if (plugin.isVisible()) {
            final JobViewData viewData = viewsMap.get(plugin.getName());

            if (viewData != null) {
                viewData.rebuildComponent(job);
            }
        }
    }

    //---- JobViewData class ----//
    private class JobViewData extends View {

        /**
         * Current content of the view; rebuildComponent replaces it when the plugin returns a new
         * one.
         */
        private Component component;
        private final XjobPlugin plugin;

        /**
         * The listener feeds the focused plugin's key-assist model into the table and records it
         * as last focused. It sets the plugin invisible when the view is closed. It also switches
         * the title to "job name - plugin name" when undocked and back to the plugin name when
         * docked.
         */
        private JobViewData(final String title, final Icon pic, final Component content, final XjobPlugin plugin) {
            super(title, pic, content);
            this.component = content;
            this.plugin = plugin;
            DockingWindowListener listener = new DockingWindowAdapter() {
                @Override
                public void viewFocusChanged(View previouslyFocusedView, View focusedView) {
                    if (JobViewData.this == focusedView) {
                        if (JobViewData.this.plugin != null && keyAssist != null) {
                            keyAssist.setName(JobViewData.this.plugin.getName());
                            keyAssist.setModel(JobViewData.this.plugin.getKeyAssistInfo());
                        }
                        lastFocused = JobViewData.this.component;
                        lastPluginFocused = JobViewData.this.plugin;
                    }

                }

                public void windowClosed(DockingWindow window) {
                    if (JobViewData.this == window && JobViewData.this.plugin != null) {
                        JobViewData.this.plugin.setVisible(false);
                    }
                };

                @Override
                public void windowUndocked(DockingWindow window) {
                    if (JobViewData.this == window && JobViewData.this.plugin != null) {
                        getViewProperties().setTitle(xjobModel.getJobName(job) + " - " + plugin.getName());
                        getViewProperties().setIcon(plugin.getIcon());
                    }
                }

                @Override
                public void windowDocked(DockingWindow window) {
                    if (JobViewData.this == window && JobViewData.this.plugin != null) {
                        getViewProperties().setTitle(plugin.getName());
                        getViewProperties().setIcon(plugin.getIcon());
                    }
                }

            };

            addListener(listener);
            // The first view built while nothing has had focus seeds the key-assist table and the
            // last-focused fields, so they are set before any focus event.
            if (plugin != null && keyAssist != null) {
                if (lastFocused == null) {
                    keyAssist.setName(plugin.getName());
                    keyAssist.setModel(plugin.getKeyAssistInfo());

                    lastFocused = component;
                    lastPluginFocused = plugin;
                }

            }

        }

        /**
         * Used for views that readView restores into a floating window.
         */
        public void setExtendedTitle() {
            if (plugin != null) {
                getViewProperties().setTitle(xjobModel.getJobName(job) + " - " + plugin.getName());
                getViewProperties().setIcon(plugin.getIcon());
            }
        }

        public void setShortTitle() {
            if (plugin != null) {
                getViewProperties().setTitle(plugin.getName());
                getViewProperties().setIcon(plugin.getIcon());
            }
        }

        @Override
        public Component getComponent() {
            return component;
        }

        /**
         * The ID is the plugin name, which is the same key viewsMap uses and the string writeView
         * records.
         */
        public String getID() {
            return plugin.getName();
        }

        public int getPreferredWidth() {
            return plugin.getPreferredSize();
        }

        /**
         * A plugin size of Integer.MAX_VALUE means no preferred width.
         */
        public boolean hasPreferredWidth() {
            return plugin.getPreferredSize() != Integer.MAX_VALUE;
        }

        /**
         * The old component is destroyed before a new one is built. In auto-parse mode the
         * plugin's real view is used; otherwise its dummy view is used. A null result keeps the
         * previous component reference.
         */
        private void rebuildComponent(Job job) {
            Component newComponent;

            plugin.destroyJobView(component);
            
            if (job.isAutoParseMode()) {
                newComponent = plugin.createJobView(job);
            } else {
                newComponent = plugin.createDummyJobView(job);
            }

            if (newComponent != null) {
                component = newComponent;
            }
            setComponent(component);
        }
    }

    /**
     * Null until a view gains focus, or until the first view is built while a key-assist table is
     * present.
     */
    public Component getLastFocused() {
        return lastFocused;
    }

    public XjobPlugin getLastPluginFocused() {
        return lastPluginFocused;
    }

    /**
     * Each view entry is the plugin name followed by a Boolean that says whether the view sits in
     * a floating window; readView reads the two in that order.
     */
    private class JobViewsPanelSerializer implements ViewSerializer {

        /**
         * Looks for a visible plugin with the stored name and reuses or creates its view, with the
         * extended title if it was floating. It returns null for an unknown or hidden name, or
         * when reading fails.
         */
        public View readView(ObjectInputStream in) {
            try {
                String name = (String) in.readObject();
                for (final XjobPlugin plugin : xjobModel.getPlugins()) {
                    if (plugin.getName().equals(name) && plugin.isVisible()) {
                        JobViewData result = createJobView(plugin);
                        Boolean floatingWindow = (Boolean) in.readObject();
                        if (floatingWindow) {
                            result.setExtendedTitle();
                        }
                        return result;
                    }
                }
            } catch (IOException e) {
                return null;
            } catch (ClassNotFoundException e) {
                return null;
            }
            return null;
        }

        public void writeView(View view, ObjectOutputStream out) {
            if (view instanceof JobViewData) {
                String name = ((JobViewData) view).getID();
                // A hidden plugin writes nothing, so its view is left out of the saved layout.
                if (((JobViewData) view).plugin.isVisible()) {
                    try {
                        out.writeObject(name);
                        out.writeObject(JXRootWindow.isAtFloatingWindow(view));
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * The constructor captures the model settings and the dictionary level on the creating thread.
     * run then loads the dictionary on this thread, initialises PVRMod with the job's file, and
     * hands view creation to the Swing event thread.
     */
    public class DictViewBuilder extends Thread {

        public DictViewBuilder() {
            // The thread name is the fixed prefix followed directly by the model's current name.
            super("Dictionary view builder" + job.getModel().getCurrentName());
            settings_ = xjobModel.getSettings();
            level_ = DictionariesManager.detectLevel();
        }

        @Override
        public void run() {
            Thread.currentThread();
            final DtDictionary dict = loadDictionary(level_);
            PVRMod.init(xjobModel.getFile(job), dict);
            // Swing components must be created on the event dispatch thread, so the view is built
            // through invokeLater.
            SwingUtilities.invokeLater(() -> createDictionaryView(dict));
        }

        /**
         * Stores the dictionary in the job and forces the dictionary plugin to build its view.
         * createJobView only adds that view to viewsMap and does not dock it.
         */
        private void createDictionaryView(DtDictionary dict) {
            final XjobPlugin dictPlug = settings_.findPlugin(XjobDictionaryViewFactory.class);
            job.setDictionary(dict);
            createJobView(dictPlug, true);

        }

        private final XjobSettings settings_;
        private final String level_;

        /**
         * Blocks this thread while the level is reported as loading, then fetches it. Returns null
         * with an error message if nothing was loaded; otherwise the dictionary becomes the
         * manager's current one.
         */
        public DtDictionary loadDictionary(final String level) {
           
            final DictionariesManager dictMngt = DictionariesManager.getInstance();
            dictMngt.setStartUpStatus(null);
                       
            // wait until the dictionary has finished loading
            while (DictionariesManager.IsDictloading(level)) {
             
            }

            final DtDictionary dictionary = dictMngt.getDictionary(level);

            if (dictionary == null) {
                System.err.println("Cannot run Xjob because dictionary is not loaded.");
                return null;
            }

            DictionariesManager.getInstance().setCurrentDictionary(dictionary);

            return dictionary;
        }
    }

    private DictViewBuilder createDictViewBuilder() {
        return dictView_ != null ? dictView_ : new DictViewBuilder();
    }

    /**
     * Starts the builder's thread; it is created first only when none exists yet.
     */
    public void startDictViewBuilding() {
        dictView_ = createDictViewBuilder();
        dictView_.start();
    }
}
