package ru.dorroria.xjob.gui;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import ru.dorroria.util.DictionariesManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobModelListener;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.telbeza.utils.Translator;

/**
 * @brief Attribute helper
 *
 */
public class XjobAttributeHelperManager implements XjobModelListener, WindowFocusListener, WindowListener {
	/**
	 * @brief The selected dictionary item event listener
	 */
	public static interface Listener {
		/**
		 * @brief Returns job for which attribute helper shown
		 * @return
		 */
		Job getJob();
		/**
		 * @brief Returns job view name. Each listener belongs to view
		 * @return The job view name
		 */
		String getJobViewName();
		/**
		 * @brief Attribute selected
		 * @param attr Attribute
		 */
		void attributeSelected(String attr);
	}

	private boolean standAlone = false;
	private JDialog dialog;
	private final Map<String, XjobAttributeHelper> helpers = new HashMap<String, XjobAttributeHelper>();
	private XjobAttributeHelper currentHelper = null;
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final List<XjobPlugin> plugins = new ArrayList<XjobPlugin>();
	private XjobModel xjobModel;
	private String currentLevel;

	/**
	 * @brief Makes dialog visible
	 * @param visible Visible status
	 */
	public void setVisible(final boolean visible) {
		if(dialog != null)
			if(standAlone)
				System.exit(0);
			else
				dialog.setVisible(visible);
	}

	/**
	 * @brief Shows the dialog
	 * @param owner Owner
	 */
	public void show(final Window owner){
		if( dialog == null ){
			dialog = new JDialog(owner, buildDialogTitle(), Dialog.ModalityType.MODELESS);
			dialog.setSize(1320, 512);
			dialog.addWindowFocusListener(this);
			dialog.addWindowListener(this);
		}
		String level = DictionariesManager.getInstance().getCurrentLevel();
		if(level.equals("none"))
			level = DictionariesManager.detectLevel();
		currentHelper = getHelper(level);
		dialog.setContentPane(currentHelper);
		dialog.setTitle(buildDialogTitle());
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		checkPluginButtonsEnabling(currentHelper);
	}

	/**
	 * @brief Opens the helper with specified attribute name
	 * @param owner Owner
	 * @param wordStr Attribute name
	 * @param mod Modification mode
	 */
	public void helpWith(final Window owner, final String wordStr, final String mod){
		show(owner);
		currentHelper.helpWith(owner, wordStr, mod);
	}

	/**
	 * @brief Returns the helper with specified level
	 * @param lvl Level
	 * @return The helper
	 */
	public XjobAttributeHelper getHelper(final String lvl){
		if( helpers.get(lvl) == null ){
			final XjobAttributeHelper tab = new XjobAttributeHelper(lvl, this);
			helpers.put(lvl, tab );
		}
		currentLevel = lvl;
		return helpers.get(lvl);
	}

	/**
	 * @brief Sets the job model
	 * @param model Job model
	 */
	public void setXjobModel(final XjobModel model){
		xjobModel = model;
		xjobModel.addListener(this);
		for(XjobPlugin plugin : xjobModel.getPlugins())
			if( plugin.canEditParameters() )
				plugins.add(plugin);
	}

	/**
	 * @brief Called when dictionary item selected
	 * @param plugin Plugin
	 * @param attr Attribute name
	 */
	void selectAttribute(final XjobPlugin plugin, final String attr){
		for(Listener l:listeners)
			if(l.getJob() == xjobModel.getCurrentJob() && l.getJobViewName().equals(plugin.getName()))
				l.attributeSelected(attr);
	}

	/**
	 * @brief Returns plugins
	 * @return Plugins
	 */
	public List<XjobPlugin> getPlugins(){
		return standAlone ? new ArrayList<XjobPlugin>() : plugins;
	}

	/**
	 * @brief Checks plugin buttons visibility
	 * @param plugin Plugin
	 */
	void checkPluginButtonsVisibility(final XjobPlugin plugin){
		for(XjobAttributeHelper helper : helpers.values())
			helper.setPluginButtonVisible(plugin, !standAlone && plugin.isVisible());
	}

	/**
	 * @brief Checks plugin buttons enabling
	 * @param helper The helper
	 */
	void checkPluginButtonsEnabling(final XjobAttributeHelper helper){
		for(XjobPlugin p : plugins)
			helper.setPluginButtonEnabled(p, hasListeners(p.getName()));
	}

	/**
	 * @brief Checks plugin buttons enabling
	 * @param jobViewName Job view name
	 */
	void checkPluginButtonsEnabling(final String jobViewName){
		for(XjobPlugin p : plugins)
			if( p.getName().equals(jobViewName)){
				for(XjobAttributeHelper helper : helpers.values())
					helper.setPluginButtonEnabled(p, hasListeners(jobViewName));
				break;
			}
	}

	/**
	 * @brief Checks listeners
	 * @param jobViewName Job view name
	 * @return TRUE if has listeners
	 */
	boolean hasListeners(final String jobViewName){
		for(Listener l:listeners)
			if(l.getJob() == xjobModel.getCurrentJob() && l.getJobViewName().equals(jobViewName))
				return true;
		return false;
	}

	/**
	 * @brief Checks current level
	 */
	void checkLevel()
	{
		if(currentHelper == null)
			return;
		final String lvl = DictionariesManager.getInstance().getCurrentLevel();
		if( !currentHelper.getLevel().equals(lvl))
		{
			currentHelper = getHelper(lvl);
			dialog.setContentPane(currentHelper);
			dialog.validate();
			dialog.setTitle(buildDialogTitle());
			checkPluginButtonsEnabling(currentHelper);
		}
	}

	/**
	 * @brief Adds the listener
	 * @param listener The listener
	 */
	public void addListener(final Listener listener){
		listeners.add( listener );
		checkPluginButtonsEnabling(listener.getJobViewName());
	}

	/**
	 * @brief Removes the listener
	 * @param listener The listener
	 */
	public void removeListener(final Listener listener)
	{
		listeners.remove( listener );
		checkPluginButtonsEnabling(listener.getJobViewName());
	}

	@Override
	public void xjobModelActionPerformed(final XjobModelEvent e) {
		switch(e.getType()){
		case Current_Job_Changed:
			checkLevel();
			break;
		case Plugin_Visible_Changed:
			checkPluginButtonsVisibility((XjobPlugin) e.getSource());
			break;
		default:
			break;
		}
	}

	@Override
	public void windowGainedFocus(final WindowEvent event) {
		currentHelper.grabFocus();
	}

	@Override
	public void windowLostFocus(final WindowEvent event) {
	}

	@Override
	public void windowActivated(final WindowEvent event) {
	}

	@Override
	public void windowClosed(final WindowEvent event) {
	}

	@Override
	public void windowClosing(final WindowEvent event) {
		if(standAlone)
			System.exit(0);
	}

	@Override
	public void windowDeactivated(final WindowEvent event) {
	}

	@Override
	public void windowDeiconified(final WindowEvent event) {
	}

	@Override
	public void windowIconified(final WindowEvent event) {
	}

	@Override
	public void windowOpened(final WindowEvent event) {
	}

	/**
	 * @brief Builds dialog's title
	 * @return The title
	 */
	String buildDialogTitle(){
		return String.format(Translator.translateJobEditor("ATTRIBUTE_HELPER_LV"), currentLevel);
	}

	/**
	 * @brief Main
	 * @param args Parameter is ignored
	 */
	public static void main(final String[] args){
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				final XjobAttributeHelperManager helper = new XjobAttributeHelperManager();
				helper.standAlone = true;
				helper.setXjobModel(XjobModel.getCreatedInstance());
				helper.show(null);
			}
		});
	}
}
