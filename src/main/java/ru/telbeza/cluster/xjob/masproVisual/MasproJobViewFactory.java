/*
 * Creates a MasproEditor view for each job and keeps every editor it makes in a weakly held set,
 * so that editors no longer referenced elsewhere drop out without an explicit destroy. All
 * settings live in one static map shared by every factory instance and handed to each new editor.
 * The constructor fills the map with defaults. setProperties parses text settings back into typed
 * values. putProperty is the single write path: it stores the value, updates the shared colour
 * styles, then pushes the change to every live editor. Find and replace requests are forwarded to
 * the editor component.
 */
package ru.telbeza.cluster.xjob.masproVisual;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.ColorUtils;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.telbeza.cluster.xjob.masproVisual.settings.MasproProperty;
import ru.telbeza.cluster.xjob.masproVisual.settings.MasproSettingsPanel;
import ru.telbeza.cluster.xjob.masproVisual.settings.MasproTextColour;
import ru.telbeza.cluster.xjob.masproVisual.settings.MasproTextProperty;
import ru.telbeza.utils.Translator;

/**
 * Plug-in of the Mas·pro script editor: creates the {@link MasproEditor} views of the jobs
 * (also the one embedded in the UI editor) and keeps their settings.
 */
public class MasproJobViewFactory extends JobViewFactory {

    /**
     * Static, so all factory instances share it, and constructing another factory resets every
     * setting to its default.
     */
    private static final Map<MasproProperty, Object> properties = new HashMap<MasproProperty, Object>();

    // every editor made by this factory, also the ones embedded in other views
    private final Set<MasproEditor> editors = Collections.newSetFromMap(new WeakHashMap<MasproEditor, Boolean>());

    /**
     * Built on first request by getPropertiesComponent and reused afterwards.
     */
    private MasproSettingsPanel settingsPanel = null;

    /**
     * Goes through putProperty so colour defaults also reach the shared text styles; no editors
     * exist yet, so nothing else is notified.
     */
    public MasproJobViewFactory() {
        for (MasproTextProperty type : MasproTextProperty.values()) {
            putProperty(type, type.getDefaultValue());
        }
        for (MasproTextColour colour : MasproTextColour.values()) {
            putProperty(colour, colour.getDefaultValue());
        }
    }

    @Override
    public Component createJobView(Job job) {
        // The editor reads its font name and size from this shared map when it is built, so it
        // starts with the current settings.
        MasproEditor editor = new MasproEditor(job, properties);
        editors.add(editor);
        return editor;
    }

    @Override
    public void destroyJobView(Component jobViewComponent) {
        // Components of other view types are ignored; disposing first flushes the pending text and
        // detaches the editor from the job.
        if (jobViewComponent instanceof MasproEditor) {
            ((MasproEditor) jobViewComponent).dispose();
            editors.remove(jobViewComponent);
        }
    }

    @Override
    public String getJobViewName() {
        return Translator.translateJobEditor("MASPRO_EDITOR");
    }

    @Override
    public Icon getJobViewIcon() {
        return JobEditorResourceManager.MASPRO_ICON;
    }

    @Override
    public Component getPropertiesComponent() {
        if (settingsPanel == null) {
            settingsPanel = new MasproSettingsPanel(this);
        }
        return settingsPanel;
    }

    /**
     * Returns the current settings as text, colours by their names
     */
    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = new HashMap<String, String>();

        for (MasproProperty type : properties.keySet()) {
            Object value = properties.get(type);
            // Settings without a value are left out of the result rather than written as text.
            if (value == null) {
                continue;
            }
            if (type instanceof MasproTextColour) {
                result.put(type.toString(), ColorUtils.getNameForColor((Color) value));
            } else {
                result.put(type.toString(), value.toString());
            }
        }

        return result;
    }

    /**
     * Sets the settings read from the JobEditor settings. Keys ending in "Colour" are colours,
     * all others are text properties; unknown keys are reported and skipped.
     */
    @Override
    public void setProperties(Map<String, String> newProperties) {
        for (String key : newProperties.keySet()) {
            try {
                // valueOf throws IllegalArgumentException for a name that matches no constant,
                // e.g. a key ending in Colour that is not a MasproTextColour, which lands in the
                // catch below.
                final MasproProperty type = key.endsWith("Colour") ? MasproTextColour.valueOf(key) : MasproTextProperty.valueOf(key);
                Object value = type.getValue(newProperties.get(key));
                // A null parsed value keeps the current setting.
                if (value != null) {
                    putProperty(type, value);
                }
            } catch (IllegalArgumentException e) {
                System.err.println("Unknown property is defined in JobEditor settings for maspro editor: " + key + ".");
            }
        }
    }

    public Object getProperty(MasproProperty type) {
        Object result = properties.get(type);

        // Falls back to the type's default when nothing is stored.
        return result == null ? type.getDefaultValue() : result;
    }

    public void putProperty(MasproProperty type, Object value) {
        properties.put(type, value);

        if (type instanceof MasproTextColour) {
            // Colours are applied to the shared editor styles here, because an editor's
            // setProperty only refreshes its styles for a colour change.
            MasproTextEditor.setStyle((MasproTextColour) type, (Color) value);
        }
        // Iterates over a copy so the weak set can change during iteration without breaking the
        // loop.
        for (MasproEditor editor : new ArrayList<MasproEditor>(editors)) {
            editor.setProperty(type, value);
        }
    }

    @Override
    public void showFindDialogue(Component component) {
        if (component instanceof MasproEditor) {
            ((MasproEditor) component).showFindReplaceDialogue(false);
        }
    }

    @Override
    public void showReplaceDialogue(Component component) {
        if (component instanceof MasproEditor) {
            ((MasproEditor) component).showFindReplaceDialogue(true);
        }
    }
}
