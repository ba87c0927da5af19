/*
 * Provides a text-editor job view for the Xjob framework: it creates JSEditor components for jobs,
 * holds the editor settings, converts them to and from strings for saving, and supplies a
 * keyboard-help table. Settings live in one static map shared by every instance. putProperty
 * writes to that map and pushes each change to every open view that Xjob reports for this factory
 * class, and setProperties parses saved strings back into typed values through the same path.
 * getProperties goes the other way, writing colours by name and everything else with toString. The
 * constructor seeds the defaults and builds the fixed 61-row key-assist table once.
 */
package ru.telbeza.cluster.xjob.jsTextVisual;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.ColorUtils;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSEditor;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSProperty;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSSettingsPanel;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextProperty;
import ru.telbeza.utils.Translator;

public class JSTextJobViewFactory extends JobViewFactory {

    /**
     * Static, so every factory instance and every editor created by any of them reads and writes
     * the same settings. Keys are either JSTextProperty or JSTextColour constants, and values keep
     * their parsed types (for example Color for colour keys) rather than strings.
     */
    private static final Map<JSProperty, Object> properties = new HashMap<JSProperty, Object>();

    /**
     * Field initialisers run before the constructor body, so the panel is handed this factory
     * before the constructor loop has reset the defaults; at that point the map may still hold
     * values put there by earlier instances.
     */
    private final JSSettingsPanel settingsPanel = new JSSettingsPanel(this);

    /**
     * Keep the list of Assisted Keys
     */
    private DefaultTableModel keyAssistInfo;

    public JSTextJobViewFactory(){
        // Only JSTextProperty constants are seeded here, and any value previously stored for them
        // by another instance is overwritten with the default. Colour keys are not seeded;
        // getProperty falls back to their defaults until setProperties or putProperty stores a
        // value. Because putProperty is used, any editors already open also receive each default.
        for(JSTextProperty type : JSTextProperty.values()){
            this.putProperty(type, type.getDefaultValue());
        }

        // Builds the key-assist model once per instance; getKeyAssistInfo returns this same model
        // on every call.
        this.initKeyAssistInfo();
    }

    /**
     * The string map argument is ignored and only the job is passed on, so per-call settings have
     * no effect; every editor is built from the shared static settings.
     */
    public Component createJobView(Job job, Map<String, String> properties) {
        return createJobView(job);
    }

    @Override
    public Component createJobView(Job job) {
        // Inside this method the name properties refers to the static field, so the editor is
        // handed the shared settings map, the same one putProperty and setProperties write to.
        final JSEditor jsEditor = new JSEditor(job, properties);
        return jsEditor;
    }

    @Override
    public String getJobViewName() {
        return Translator.translateJobEditor("UI_EDITOR");
    }

    @Override
    public Icon getJobViewIcon() {
        return JobEditorResourceManager.UI_ICON;
    }

    /**
     * Returns the property of JobViewFactory that was previously set with the
     * call to setProperties
     *
     * @return Map of Properties
     */
    @Override
    public Map<String, String> getProperties() {
        // Each stored entry becomes one string pair keyed by the constant's toString. Colour
        // values are cast to Color and turned into a colour name by ColorUtils; any other value
        // uses its own toString, so a number 12 becomes "12".
        Map<String, String> result = new HashMap<String, String>();

        for (JSProperty type : properties.keySet()) {
            // The colour test is by constant type, not key text, while setProperties picks the
            // type by a "Colour" suffix on the key; round-tripping through both methods only works
            // if colour constants' toString ends in "Colour" and every toString equals the enum
            // constant name read back by valueOf.
            if (type instanceof JSTextColour) {
                result.put(type.toString(), ColorUtils.getNameForColor((Color) properties.get(type)));
            } else {
                result.put(type.toString(), properties.get(type).toString());
            }
        }

        return result;
    }

    /**
     * Sets the current values of the editor properties. Keys ending in "Colour"
     * are read as colour properties, all others as text properties; unknown keys
     * are reported and skipped.
     *
     * @param newProperties Map of properties and their values to save for later use
     */
    @Override
    public void setProperties(Map<String, String> newProperties) {
        // Each key is handled on its own, so one bad key does not stop the remaining keys from
        // being applied; the order in which keys are applied follows the caller's map.
        for (String key : newProperties.keySet()) {
            try {
                // A key such as "BackgroundColour" (ends in the suffix) is looked up in
                // JSTextColour, while "FontSize" goes to JSTextProperty. valueOf throws
                // IllegalArgumentException when no constant has exactly that name, which the catch
                // below handles.
                final JSProperty type = key.endsWith("Colour") ? JSTextColour.valueOf(key) : JSTextProperty.valueOf(key);
                // getValue converts the saved string into the typed value for that constant, and
                // putProperty then stores it and updates every open editor, so loading settings
                // takes effect immediately in open views.
                this.putProperty(type, type.getValue(newProperties.get(key)));
            } catch (IllegalArgumentException e) {
                // Reached both for unknown key names and for any IllegalArgumentException thrown
                // while converting the value; the entry is skipped, the previous value stays in
                // the map, and processing continues with the next key.
                System.err.println("Unknown property is defined in JobEditor settings for ui editor: " + key + ".");
            }
        }
    }

    @Override
    public Component getPropertiesComponent() {
        // The same panel instance is returned on every call; it was created once with this factory
        // when the instance was built.
        return this.settingsPanel;
    }

    public Object getProperty(JSProperty type) {
        // A missing entry, or an entry stored as null, yields the constant's default, so callers
        // never see null from here unless the default itself is null; this is how colour settings,
        // which the constructor does not seed, still get a value.
        Object result = properties.get(type);

        return result == null ? type.getDefaultValue() : result;
    }

    public void putProperty(JSProperty type, Object value) {
        // The shared map is updated first, so any editor that reads the map while handling the
        // push below already sees the new value.
        properties.put(type, value);

        // When no Xjob is found for this factory, only the map changes and no open editor is told;
        // editors created later still read the new value from the shared map.
        Xjob xjob = Xjob.getXjob(this);

        if (xjob != null) {
            // Views are looked up by this class, so every open view created by any
            // JSTextJobViewFactory instance is included, matching the single shared settings map.
            List<Component> existingViews = xjob.getJobViewComponents(JSTextJobViewFactory.class);

            //Update all already open editors with the same change
            if (existingViews != null){
                // Each view is cast to JSEditor, so every component Xjob registers for this
                // factory class must be a JSEditor; setProperty receives the same typed value that
                // was stored in the map.
                for (Component c : existingViews) {
                    ((JSEditor) c).setProperty(type, value);
                }
            }
        }
    }

    @Override
    public void xjobPropertyChanged(XjobPropertyType xjobPropertyType) {
        // The kind of Xjob property that changed is not examined; every change causes a full
        // content refresh of all open editors.
        Xjob xjob = Xjob.getXjob(this);

        if (xjob != null) {
            // Same lookup as in putProperty: all open views created for this factory class, or
            // nothing when Xjob or the list is absent.
            List<Component> existingViews = xjob.getJobViewComponents(JSTextJobViewFactory.class);

            //Refresh the content of all already open editors
            if (existingViews != null){
                // Each editor's text component must hold a JSTextJobDocument, since its document
                // is cast to that type before refreshContent is called to redraw the text from the
                // job.
                for (Component c : existingViews) {
                    ((JSTextJobDocument) ((JSEditor) c).getTextEditor().getDocument()).refreshContent();
                }
            }
        }
    }

    /**
     * Writes straight to the shared map without notifying open editors, unlike putProperty;
     * editors only see the value when they next read the map themselves. Accepts only
     * JSTextProperty, not colour keys.
     */
    public static void saveProperty(JSTextProperty type, Object value) {

        properties.put(type, value);
    }

    /**
     * Reads the shared map directly and, unlike getProperty, gives no default fallback, so it
     * returns null for a property that was never stored.
     */
    public static Object lookupProperty(JSTextProperty type) {

        return properties.get(type);
    }

    @Override
    public void showReplaceDialogue(Component component) {
        // An exact class comparison is used, so instances of JSEditor subclasses and any other
        // component type are silently ignored. The true argument opens the dialogue in replace
        // mode, while showFindDialogue below passes false for find only.
        if(component.getClass().equals(JSEditor.class)){
            ((JSEditor) component).showFindReplaceDialogue(true);
        }
    }

    @Override
    public void showFindDialogue(Component component) {
        if(component.getClass().equals(JSEditor.class)){
            ((JSEditor) component).showFindReplaceDialogue(false);
        }
    }

    @Override
    public boolean canEditParameters() {
        // Always reports that this view lets the user edit parameters.
        return true;
    }

    @Override
    public TableModel getKeyAssistInfo() {
        // Returns the live model built by initKeyAssistInfo, not a copy, so edits made through the
        // returned model change what later callers see.
        return this.keyAssistInfo;
    }

    /**
     * Fills a five-column table of category, operation, Windows key, the key from the UI_EMACS
     * column and notes. Each entry writes five cells, and the final cell uses row++ so the counter
     * advances only after the entry is complete; the index must stay on the last cell of each
     * entry. Translated text comes from Translator, while key names are fixed strings.
     */
    void initKeyAssistInfo() {
        // Counts written rows; after the last entry it equals 61, the number of entries written
        // below.
        int row = 0;
        this.keyAssistInfo = new DefaultTableModel();
        // The row count must equal the number of entries: 3 modifier rows, 20 movement rows, 23
        // editing rows, 12 function rows and 3 preference rows make 61. Adding an entry without
        // raising this number makes setValueAt fail on row 61, since DefaultTableModel only
        // creates the rows set here.
        this.keyAssistInfo.setRowCount(61);
        // Rows are created before any column exists, so they start empty; each addColumn call
        // widens every existing row by one cell, leaving all 61 rows five cells wide before the
        // first setValueAt. Swing renders text starting with <html> as HTML, which makes the
        // headers bold.
        this.keyAssistInfo.addColumn("<html><b>" + Translator.translateJobEditor("CATEGORY") + "</b>");
        this.keyAssistInfo.addColumn("<html><b>" + Translator.translateJobEditor("OPERATION") + "</b>");
        this.keyAssistInfo.addColumn("<html><b>" + Translator.translateJobEditor("WINDOWS_MAPPING") + "</b>");
        this.keyAssistInfo.addColumn("<html><b>" + Translator.translateJobEditor("UI_EMACS") + "</b>");
        this.keyAssistInfo.addColumn("<html><b>" + Translator.translateJobEditor("NOTES") + "</b>");
        // A category name is written only on the first row of its group, here row 0; the following
        // rows of the group leave column 0 as an empty string so the category appears once.
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("MODIFIERS"), row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("META"), row, 1);
        // An empty string marks a key that has no Windows mapping for this operation.
        this.keyAssistInfo.setValueAt("", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-x", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("MODIFY"), row, 1);
        this.keyAssistInfo.setValueAt("", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("ALT_OR_ESCAPE"), row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("MULTIPLY"), row, 1);
        this.keyAssistInfo.setValueAt("", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-u", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("MULTIPLY_NEXT_OPERATION"), row++, 4);
        // Row 3 starts the movement group, right after the three modifier rows 0 to 2.
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("MOVEMENT"), row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("RIGHT_ONE_POSITION"), row, 1);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("RIGHT_ARROW"), row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-f", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("LEFT_ONE_POSITION"), row, 1);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("LEFT_ARROW"), row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-b", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("UP_ONE_LINE_LOWER_CASE"), row, 1);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("UP_ARROW"), row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-p", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DOWN_ONE_LINE_LOWER_CASE"), row, 1);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DOWN_ARROW"), row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-n", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("RIGHT_ONE_WORD"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-rightarrow", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-rightarrow", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("LEFT_ONE_WORD"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-leftarrow", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-leftarrow", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("UP_ONE_PAGE_LOWER_CASE"), row, 1);
        this.keyAssistInfo.setValueAt("pageup", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("modify v", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DOWN_ONE_PAGE_LOWER_CASE"), row, 1);
        this.keyAssistInfo.setValueAt("pagedown", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-v", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("FIRST_VALUE"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-a", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-a", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("LAST_VALUE"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-e", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-e", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("START_OF_LINE"), row, 1);
        this.keyAssistInfo.setValueAt("home", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("home", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("END_OF_LINE"), row, 1);
        this.keyAssistInfo.setValueAt("end", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("end", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("START_OF_MODULE"), row, 1);
        this.keyAssistInfo.setValueAt("shift-home", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("modify b", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("END_OF_MODULE"), row, 1);
        this.keyAssistInfo.setValueAt("shift-end", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("modify f", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("TOP_OF_JOB_DECK"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-home", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("modify <", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("END_OF_JOB_DECK"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-end", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("modify >", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("ONE_FIELD_FORWARD"), row, 1);
        this.keyAssistInfo.setValueAt("tab", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("tab", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("ONE_FIELD_BACK"), row, 1);
        this.keyAssistInfo.setValueAt("shift-tab", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("shift-tab", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("NEXT_ERROR"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-pagedown", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-pagedown", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("PREVIOUS_ERROR"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-pageup", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-pageup", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        // Row 23 starts the editing group, after 20 movement rows numbered 3 to 22.
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("EDITING"), row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("ADD_REPEAT_BEFORE"), row, 1);
        this.keyAssistInfo.setValueAt("return", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("return", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("ADD_REPEAT_AFTER"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-space", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-space", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DELETE_REPEAT"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-delete", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-k", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("WONT_DELETE_LAST_OCCURRENCE"), row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("SWAP_WITH_NEXT_REPEAT"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-t", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-t", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("SWAP_WITH_PREVIOUS_REPEAT"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-r", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-r", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("SWAP_MODULE_WITH_NEXT_IN_FLOW"), row, 1);
        // Shares its keys with the repeat-swap entries above; the note column explains how this
        // module-level form differs.
        this.keyAssistInfo.setValueAt("ctrl-t", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-t", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("PREVIEW_WITH_SHIFT_CTRL_T"), row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("SWAP_MODULE_WITH_PREVIOUS_IN_FLOW"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-r", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-r", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("PREVIEW_WITH_SHIFT_CTRL_R"), row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("SWAP_MODULE_WITH_NEXT_IN_GSL"), row, 1);
        this.keyAssistInfo.setValueAt("alt-t", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("alt-t", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("PREVIEW_WITH_SHIFT_ALT_T"), row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("SWAP_MODULE_WITH_PREVIOUS_IN_GSL"), row, 1);
        this.keyAssistInfo.setValueAt("alt-r", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("alt-r", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("PREVIEW_WITH_SHIFT_ALT_R"), row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("ADD_SWITCH"), row, 1);
        this.keyAssistInfo.setValueAt("alt-s", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("alt-s", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DELETE_RIGHT"), row, 1);
        this.keyAssistInfo.setValueAt("delete", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-d or delete", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DELETE_LEFT"), row, 1);
        this.keyAssistInfo.setValueAt("backspace", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("backspace", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DELETE_TO_END"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-k", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-k", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("CUT_LOWER_CASE"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-x", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-k", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("COPY_LOWER_CASE"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-c", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("modify w", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("PASTE_LOWER_CASE"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-v", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-y", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DEFAULT_VALUE"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-w", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-w", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("TOGGLE_INSERT_OVERWRITE"), row, 1);
        this.keyAssistInfo.setValueAt("insert", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("insert", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("TOGGLE_ON_OFF"), row, 1);
        this.keyAssistInfo.setValueAt("spacebar", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("meta ctrl-k", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("AKA_REMITEM"), row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("ATTACH_COMMENT"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-#", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-#", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("COMMENT_UNCOMMENT_MODULE"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-m", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-m", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("ENABLE_MATRIX_FLOW_CONTROLS"), row, 1);
        this.keyAssistInfo.setValueAt("alt-m", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("alt-m", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DISABLE_MATRIX_FLOW_CONTROLS"), row, 1);
        this.keyAssistInfo.setValueAt("shift-alt-m", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("shift-alt-m", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        // Row 46 starts the functions group, after 23 editing rows numbered 23 to 45.
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("FUNCTIONS"), row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("TOGGLE_OPEN_CLOSED"), row, 1);
        this.keyAssistInfo.setValueAt("spacebar", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-o", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("OPEN_CLOSE_ALL_MODULES"), row, 1);
        this.keyAssistInfo.setValueAt("F2", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("meta ctrl-o", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("LIST_OPTIONS"), row, 1);
        this.keyAssistInfo.setValueAt("spacebar", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-t or ctrl-r", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("LIST_GSL_OPTION_CODES"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-spacebar", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-spacebar", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("MODULES_ONLY"), row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("FIND_LOWER"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-f", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-s", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("FIND_NEXT"), row, 1);
        this.keyAssistInfo.setValueAt("F3", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("F3", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("FIND_PREVIOUS"), row, 1);
        this.keyAssistInfo.setValueAt("shift-F3", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("shift-F3", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("REPLACE"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-h", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("modify %", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("UNDO"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-z", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-_", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("REDO"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-y", row, 2); // windows mapping
        // This operation has no key in the UI_EMACS column, so an empty string is shown.
        this.keyAssistInfo.setValueAt("", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DISPLAY_HELP"), row, 1);
        this.keyAssistInfo.setValueAt("F1", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-h", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("DISPLAY_ATTRIBUTE_HELPER"), row, 1);
        this.keyAssistInfo.setValueAt("ctrl-F12", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("ctrl-F12", row, 3);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("TEXT_AND_ATTRIBUTE_PARAMETERS"), row++, 4);
        // Row 58 starts the preferences group, after 12 function rows numbered 46 to 57; its three
        // entries fill rows 58 to 60.
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("PREFERENCES_WITHOUT_DOTS"), row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("CYCLE_TEXT_LAYOUT"), row, 1);
        this.keyAssistInfo.setValueAt("F12", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("F12", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("CYCLE_PARAMETER_NAMES"), row, 1);
        this.keyAssistInfo.setValueAt("F11", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("F11", row, 3);
        this.keyAssistInfo.setValueAt("", row++, 4);
        this.keyAssistInfo.setValueAt("", row, 0);
        this.keyAssistInfo.setValueAt(Translator.translateJobEditor("TOGGLE_IFTHN_IDENTING"), row, 1);
        this.keyAssistInfo.setValueAt("F10", row, 2); // windows mapping
        this.keyAssistInfo.setValueAt("F10", row, 3);
        // This row++ moves the counter to 61, exactly the row count set above, so the table has no
        // unused trailing rows.
        this.keyAssistInfo.setValueAt("", row++, 4);
    }
}
