/*
 * Creates text editor views for a Job and keeps one shared map of string settings for them. Every
 * effective change made through setProperty goes out as a PropertyChangeEvent to the registered
 * listeners. Those listeners are the syntax factory singleton, registered in the constructor, and
 * each Editor made by createJobView until destroyJobView removes it. The settings panel and the
 * key help table model are built on first request and then reused. xjobPropertyChanged sends the
 * same kind of event, but without touching the map.
 */
package ru.dorroria.xjob.visualizers.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.gui.XjobActionsController;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobViewFactory;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.parser.GSLSyntaxFactory;
import ru.dorroria.xjob.visualizers.text.settings.SettingsPanel;
import ru.telbeza.utils.Translator;

/**
 * Фабрика по производству редактора объекта Юб на основе текста
 * 
 */
public class TextViewFactory extends JobViewFactory {
	
	/**
	 * Created on the first getPropertiesComponent call with this factory passed in, then returned
	 * as is on later calls.
	 */
	private SettingsPanel settings;
	/**
	 * Filled once by initKeyAssistTableModel on the first getKeyAssistInfo call.
	 */
	private DefaultTableModel keyAssistTableModel;
	/**
	 * Backing store for all settings; createJobView hands this same map object to every Editor it
	 * builds.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Read-only view over properties that getProperties returns; because it is a view, it shows
	 * later setProperty changes without being rebuilt.
	 */
	private final Map<String, String> propertiesWrapper = Collections.unmodifiableMap(properties);
	/**
	 * Notified in the order they were added; addListener keeps out nulls and entries already
	 * present by equals.
	 */
	private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
	
	public TextViewFactory() {
		// Values are copied in while the listener list is still empty, so no events fire here; the
		// syntax factory is registered only after, and hears only later changes.
		setProperties(GSLSyntaxFactory.getInstance().getProperties());
		addListener(GSLSyntaxFactory.getInstance());
	}
	
	/**
	 * Each call registers a new Editor as a listener, so destroyJobView must be called for it or
	 * the list keeps growing and the old editor keeps getting events.
	 */
	public Component createJobView(Job job) {
		Editor editor = new Editor(properties);
		editor.assignJob(job);
		addListener(editor);
		return editor;
	}
	
	/**
	 * A dummy view is built exactly like a real one and must likewise be passed to destroyJobView.
	 */
	public Component createDummyJobView(Job job) {
		return createJobView(job);
	}
	
	/**
	 * The cast throws ClassCastException if the component is not a PropertyChangeListener;
	 * anything made by createJobView passes.
	 */
	public void destroyJobView(Component jobViewComponent) {
		removeListener((PropertyChangeListener)jobViewComponent);
	}
	
	public String getJobViewName() {
		return Translator.translateJobEditor("GSL_EDITOR");
	}
	
	public Icon getJobViewIcon() {
		return JobEditorResourceManager.GSL_ICON;
	}
	
	/**
	 * Lazily creates the settings panel, so repeated calls return the same instance.
	 */
	public Component getPropertiesComponent() {
		if (settings == null) {
			settings = new SettingsPanel(this);
		}
		return settings;
	}
	
	/**
	 * Builds the table on first use; later calls return the same model, including any changes
	 * callers made to it.
	 */
	public TableModel getKeyAssistInfo() {
		if (keyAssistTableModel == null) {
			initKeyAssistTableModel();
		}
		return keyAssistTableModel;
	}
	
	/**
	 * Ctrl+Shift+G is the shortcut that opens this view type.
	 */
	public KeyStroke getKeyCode() {
		return KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK|InputEvent.SHIFT_MASK);
	}
	
	/**
	 * Callers cannot write through this map; every change must go through setProperty so that
	 * listeners get told.
	 */
	public Map<String, String> getProperties() {
		return propertiesWrapper;
	}
	
	/**
	 * Each entry passes through setProperty, so entries whose value is unchanged fire nothing and
	 * each changed entry fires its own event.
	 */
	public void setProperties(Map<String, String> properties) {
		for (final String name : properties.keySet()) {
			setProperty(name, properties.get(name));
		}
	}
	
	public String getProperty(String name) {
		return properties.get(name);
	}
	
	/**
	 * A null name is ignored. When Util.compare says the old and new values match, nothing is
	 * stored and no event fires. Otherwise the value is stored before listeners run, so a listener
	 * calling getProperty already sees the new value. A name set for the first time has a null old
	 * value in the event.
	 */
	public void setProperty(String name, String newValue) {
		if (name == null) {
			return;
		}
		final String oldValue = getProperty(name);
		if (Util.compare(oldValue, newValue)) {
			return;
		}
		properties.put(name, newValue);
		final PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
		for (final PropertyChangeListener listener : listeners) {
			listener.propertyChange(event);
		}
	}
	
	/**
	 * Stored as decimal text, for example 12 becomes "12".
	 */
	public void setProperty(String name, int value) {
		setProperty(name, Integer.toString(value));
	}
	
	/**
	 * Stored as "true" or "false".
	 */
	public void setProperty(String name, boolean value) {
		setProperty(name, Boolean.toString(value));
	}
	
	/**
	 * The text form of the color comes from Util.toString and is stored like any other value.
	 */
	public void setProperty(String name, Color value) {
		setProperty(name, Util.toString(value));
	}
	
	/**
	 * Null and repeated registrations are ignored, so one listener gets each event once.
	 */
	public void addListener(PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * No action type is supplied by this view; every call returns null.
	 */
	public AbstractAction getAction(XjobActionsController.ActionType type) {
		return null;
	}
	
	public boolean canEditParameters() {
		return true;
	}
	
	public void showFindDialogue(Component component) {
		// Exact class match: subclasses of Editor are not handled. false opens the dialog in
		// find-only mode.
		if (component.getClass().equals(Editor.class)) {
			((Editor)component).showFindReplaceDialogue(false);
		}
	}
	
	public void showReplaceDialogue(Component component) {
		// true opens the same dialog in find-and-replace mode.
		if (component.getClass().equals(Editor.class)) {
			((Editor)component).showFindReplaceDialogue(true);
		}
	}
	
	private void initKeyAssistTableModel() {
		// Two columns: operation name, then key combination. Each operation is one row.
		keyAssistTableModel = new DefaultTableModel();
		// columns
		keyAssistTableModel.addColumn("<html><b>" + Translator.translateJobEditor("OPERATION") + "</b>");
		// Column headers are wrapped in HTML bold so that Swing renders them bold.
		keyAssistTableModel.addColumn("<html><b>" + Translator.translateJobEditor("KEYBOARD_SHORTCUT") + "</b>");
		// rows
		keyAssistTableModel.setRowCount(36);
		// keys
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("UP_ONE_LINE"), 0, 0);
		// Rows 0–7 take the key name from the translator; from row 8 on the key text is fixed
		// English. The row count of 36 must match the last index written, 35, or rows end up blank
		// or writes go out of range.
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("UP_KEY"), 0, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("DOWN_ONE_LINE"), 1, 0);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("DOWN_KEY"), 1, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("BACKWARD_ONE_CHARACTER"), 2, 0);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("LEFT_KEY"), 2, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("FORWARD_ONE_CHARACTER"), 3, 0);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("RIGHT_KEY"), 3, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("MOVE_CURSOR_TO_BEGIN"), 4, 0);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("HOME"), 4, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("MOVE_CURSOR_TO_END"), 5, 0);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("END"), 5, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("UP_ONE_PAGE"), 6, 0);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("PAGE_UP_KEY"), 6, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("DOWN_ONE_PAGE"), 7, 0);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("PAGE_DOWN_KEY"), 7, 1);	
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("UP_ONE_LINE_AND_SELECT"), 8, 0);
		// Literal key text; it is not translated, unlike the operation names.
		keyAssistTableModel.setValueAt("Shift + Up", 8, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("DOWN_ONE_LINE_AND_SELECT"), 9, 0);
		keyAssistTableModel.setValueAt("Shift + Down", 9, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("BACKWARD_ONE_CHARACTER_AND_SELECT"), 10, 0);
		keyAssistTableModel.setValueAt("Shift + Left", 10, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("FORWARD_ONE_CHARACTER_AND_SELECT"), 11, 0);
		keyAssistTableModel.setValueAt("Shift + Right", 11, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("MOVE_CURSOR_TO_BEGIN_AND_SELECT"), 12, 0);
		keyAssistTableModel.setValueAt("Shift + Home", 12, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("MOVE_CURSOR_TO_END_AND_SELECT"), 13, 0);
		keyAssistTableModel.setValueAt("Shift + End", 13, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("MOVE_CURSOR_TO_ONE_PAGE_UP"), 14, 0);
		keyAssistTableModel.setValueAt("Shift + Page Up", 14, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("MOVE_CURSOR_TO_ONE_PAGE_DOWN"), 15, 0);
		keyAssistTableModel.setValueAt("Shift + Page down", 15, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("CUT_SELECTION_TO_CLIPBOARD"), 16, 0);
		keyAssistTableModel.setValueAt("Ctrl + X", 16, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("COPY_SELECTION_TO_CLIPBOARD"), 17, 0);
		keyAssistTableModel.setValueAt("Ctrl + C", 17, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("PASTE_FROM_CLIPBOARD"), 18, 0);
		keyAssistTableModel.setValueAt("Ctrl + V", 18, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("INSERT_LINE"), 19, 0);
		keyAssistTableModel.setValueAt("Enter", 19, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("INSERT_LINE_AND_SHIFT_CURSOR"), 20, 0);
		keyAssistTableModel.setValueAt("Ctrl + Enter", 20, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("INSERT_TABULATION"), 21, 0);
		keyAssistTableModel.setValueAt("Tab", 21, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("DELETE_CHARACTER_AFTER_CURSOR"), 22, 0);
		keyAssistTableModel.setValueAt("Delete", 22, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("DELETE_CHARACTER_BEFORE_CURSOR"), 23, 0);
		keyAssistTableModel.setValueAt("Backspace", 23, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("SWITCH_BETWEEN_INSERTION_AND_REPLACEMENT"), 24, 0);
		keyAssistTableModel.setValueAt("Insert", 24, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("SWITCH_BETWEEN_UPPERCASE_AND_NORMAL"), 25, 0);
		keyAssistTableModel.setValueAt("F12", 25, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("OPEN_REPAIR_FACILITY_DIALOG_LOWER_CASE"), 26, 0);
		keyAssistTableModel.setValueAt("F2", 26, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("MOVE_CURSOR_TO_SOME_LINE"), 27, 0);
		keyAssistTableModel.setValueAt("Ctrl + L", 27, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("FIND_FIRST"), 28, 0);
		keyAssistTableModel.setValueAt("Ctrl + F", 28, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("FIND_AND_REPLACE"), 29, 0);
		keyAssistTableModel.setValueAt("Ctrl + R", 29, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("SHOW_AUTOCOMPLETE_WINDOW"), 30, 0);
		keyAssistTableModel.setValueAt("Ctrl + Space", 30, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("HIDE_AUTOCOMPLETE_WINDOW"), 31, 0);
		keyAssistTableModel.setValueAt("Escape", 31, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("POPUP_ATTRIBUTES_ACCORDING"), 32, 0);
		keyAssistTableModel.setValueAt("Ctrl + F12", 32, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("SHOW_OBJECT_PARAMETERIZATION"), 33, 0);
		keyAssistTableModel.setValueAt("Ctrl + P", 33, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("UNDO"), 34, 0);
		keyAssistTableModel.setValueAt("Ctrl + Z", 34, 1);
		keyAssistTableModel.setValueAt(Translator.translateJobEditor("REDO"), 35, 0);
		keyAssistTableModel.setValueAt("Ctrl + Y", 35, 1);
	}

	/**
	 * Событие изменения неких свойств объекта "Юб"
	 */
	public void xjobPropertyChanged(XjobPropertyType xjobPropertyType) {
		// The event's property name is the enum constant's name, and both old and new values are
		// null. The map is not changed.
		final PropertyChangeEvent event = new PropertyChangeEvent(this, xjobPropertyType.name(), null, null);
		// Listeners are called directly rather than through firePropertyChange, so the event
		// arrives even though both values are null.
		for (final PropertyChangeListener listener : listeners) {
			listener.propertyChange(event);
		}
	}

}
