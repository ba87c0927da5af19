/*
 * Shows a small non-modal chooser that lists either local help files or wiki module names, and
 * opens the chosen entry in an external program. A list with one entry is opened at once and no
 * dialog is built. viewFiles and viewQED first close any open chooser, store their list in a
 * field, and give the shared JList a model and key/mouse handlers of the matching kind. Then they
 * show the reused panel in a fresh JDialog. Enter or a double click opens the selected entry
 * through OutputConsole. Escape, the Close button or the window losing activation disposes the
 * dialog.
 */
package ru.dorroria.xjob.dictVisual;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import ru.dorroria.util.UrlTest;
import ru.dorroria.xjob.console.OutputConsole;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.telbeza.utils.Translator;

class ExternalFilesViewer {
	
	/**
	 * These are the same suffixes that openFile maps to a viewer program.
	 */
	final static String[] FILES_EXTENSIONS = { ".pdf", ".htm", ".html" };

	private final XjobModel xjobModel;
	
	/**
	 * Set by viewFiles and read by FilesListModel and openFile; it keeps its value after the
	 * dialog closes.
	 */
	private List<File> files;
	/**
	 * Set by viewQED and read by ModulesListModel and openQED.
	 */
	private List<String> modules;
	
	/**
	 * Null while no chooser is shown; closeDialog disposes the window and resets this field.
	 */
	private JDialog dialog;
	
	/**
	 * The panel, list and button are built once in initPanel and moved into each new JDialog.
	 */
	private final JPanel pMain = new JPanel(new BorderLayout());
	private final JLabel textAreaMessage = new JLabel();
	private final JList<String> jListFiles = new JList<>();
	private final JScrollPane spFiles = new JScrollPane(jListFiles, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	private final JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final JButton bClose = new JButton(Translator.translateJobEditor("CLOSE"));

	
	ExternalFilesViewer(XjobModel model) {
		xjobModel = model;
		initPanel();
	}

	
	void viewQED(List<String> modules) {
		if (dialog != null ) {
			closeDialog();
		}
		if (modules !=null && !modules.isEmpty()) {
			this.modules = modules; // запомнить
			if (modules.size() == 1) {
				openQED(0);  // ...и сразу открыть, если он единственный
				return;
			}
			else {
				// Replace the model and handlers so that Enter and double click open wiki modules,
				// not files.
				jListFiles.setModel( new ModulesListModel() );
				jListFiles.setToolTipText(Translator.translateJobEditor("WIKI_MODULES_TOOLTIP"));
				removeListListeners();
				jListFiles.addKeyListener(new ModulesListKeyListener());
				jListFiles.addMouseListener(new ModulesListMouseListener());

				// If a Frame has focus, the dialog is owned by it and placed over the focused
				// component. Otherwise an unowned dialog is shown with no placement.
				Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
				if ( focusedWindow instanceof Frame ) {
					
					Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					
					dialog = new JDialog((Frame)focusedWindow, false);
					dialog.getContentPane().add(pMain, BorderLayout.CENTER);
					dialog.pack();
					
					// When the focus owner sits inside a scroll pane, centre on its viewport, the
					// visible area, rather than on the whole scrolled component.
					if (focusedComponent.getParent() instanceof JViewport) {
						focusedComponent = focusedComponent.getParent();
					}
					dialog.setLocationRelativeTo(focusedComponent);
					
					dialog.setVisible(true);
				}
				else {

					dialog = new JDialog();
					dialog.setModal(false);
					dialog.getContentPane().add(pMain, BorderLayout.CENTER);
					dialog.pack();
				}
				
				dialog.setTitle("Wiki");
				dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
				// Added after showing, so a click on another window deactivates and closes the
				// chooser.
				dialog.addWindowListener(new DialogDeactivatingListener());
				
				// Focusing the list and selecting row 0 lets a single Enter open the first entry.
				jListFiles.requestFocus();
				jListFiles.setSelectedIndex(0);
			}
		}
	}

	
	void viewFiles(List<File> files) {
		if (dialog != null ) {
			closeDialog();
		}
		if (files!=null && !files.isEmpty()) {
			this.files = files; // запомнить
			if (files.size() == 1) {
				openFile(0);  // ...и сразу открыть, если он единственный
				return;
			}
			else {
				// Same steps as viewQED, but with the file model and handlers and a translated
				// title.
				jListFiles.setModel( new FilesListModel() );
				jListFiles.setToolTipText(Translator.translateJobEditor("WIKI_MODULES_TOOLTIP"));
				removeListListeners();
				jListFiles.addKeyListener(new FilesListKeyListener());
				jListFiles.addMouseListener(new FilesListMouseListener());

				Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
				if ( focusedWindow instanceof Frame ) {
					
					Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					
					dialog = new JDialog((Frame)focusedWindow, false);
					dialog.getContentPane().add(pMain, BorderLayout.CENTER);
					dialog.pack();
					
					if (focusedComponent.getParent() instanceof JViewport) {
						focusedComponent = focusedComponent.getParent();
					}
					dialog.setLocationRelativeTo(focusedComponent);
					
					dialog.setVisible(true);
				}
				else {

					dialog = new JDialog();
					dialog.setModal(false);
					dialog.getContentPane().add(pMain, BorderLayout.CENTER);
					dialog.pack();
				}
				
				dialog.setTitle(Translator.translateJobEditor("OPEN"));
				dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
				dialog.setVisible(true);
				dialog.addWindowListener(new DialogDeactivatingListener());
				
				jListFiles.requestFocus();
				jListFiles.setSelectedIndex(0);
			}
		}
	}

	// снять ранее добавленные обработчики списка, чтобы они не накапливались
	private void removeListListeners() {
		for (KeyListener listener : jListFiles.getKeyListeners()) {
			if (listener instanceof FilesListKeyListener || listener instanceof ModulesListKeyListener) {
				jListFiles.removeKeyListener(listener);
			}
		}
		for (MouseListener listener : jListFiles.getMouseListeners()) {
			if (listener instanceof FilesListMouseListener || listener instanceof ModulesListMouseListener) {
				jListFiles.removeMouseListener(listener);
			}
		}
	}
	
	/**
	 * An index of -1 (no selection) or one outside the list is ignored.
	 */
	private void openFile(int index) {
		if (files==null || index<0 || index>=files.size() ) return;
		File file = files.get(index);

		// The viewer is chosen by suffix: "a.pdf" uses the PDFReader property, "a.htm" and
		// "a.html" use HTMLBrowser, and any other name leaves it null.
		String viewer = null ;
		if (file.getName().endsWith(".pdf") ) {
			viewer = xjobModel.getProperty(XjobPropertyType.PDFReader).toString();
		}
		else if ( file.getName().endsWith(".htm") || file.getName().endsWith(".html") ) {
			viewer = xjobModel.getProperty(XjobPropertyType.HTMLBrowser).toString();
		}

		try {
			// A null viewer is turned into an exception so that it is reported through the same
			// console line and message box as a failed launch.
			if ( viewer == null) throw new Exception("unsupported file type");
			String[] commandArray = { viewer, file.getAbsolutePath() };
			OutputConsole.getInstance().executeCommand(commandArray, false, true);
		} catch (Exception e) {
			OutputConsole.getInstance().addLineToOutput(System.err, Translator.translateJobEditor("CANNOT_OPEN_HELP_FILE")+" "+file.getAbsolutePath()+":\n"+e.getMessage());
			JOptionPane.showMessageDialog(null, Translator.translateJobEditor("CANNOT_OPEN_HELP_FILE")+" "+file.getAbsolutePath()+":\n"+e.getMessage());
		}

	}	
	
	
	private void openQED(int index) {
		
		// The module name is appended straight to the WikiUrl property, with no separator added,
		// so the property must already end where a module name should follow.
		String url = xjobModel.getProperty(XjobPropertyType.WikiUrl).toString()+modules.get(index);
		// If UrlTest rejects the address, the error goes to the console and a message box, and no
		// browser is started.
		if(!UrlTest.test(url)) {

			String consoleMessage = 
					String.format(Translator.translateJobEditor("CANNOT_OPEN_WIKI_HELP"), modules.get(index)) +" "+
					String.format(Translator.translateJobEditor("URL_NOT_VALID"), url)+"\n";
			
			// The message box adds the no-page hint to the console text.
			String message = consoleMessage + 
					String.format(Translator.translateJobEditor("NO_WIKI_PAGE"), modules.get(index));
				
			OutputConsole.getInstance().addLineToOutput(System.err, consoleMessage);
			
			JOptionPane.showMessageDialog(
					null, 
					message );
			
			return;
			
		}

		String viewer = xjobModel.getProperty(XjobPropertyType.HTMLBrowser).toString();
		try {
			String[] commandArray = { viewer, url };
			OutputConsole.getInstance().executeCommand(commandArray, false, true);
		} catch (Exception e) {
			String message = String.format(Translator.translateJobEditor("CANNOT_OPEN_WIKI_HELP"), modules.get(index));
			OutputConsole.getInstance().addLineToOutput(System.err, message +":\n"+e.getMessage());
			JOptionPane.showMessageDialog(null, message +":\n"+e.getMessage());
		}
	}

	/**
	 * Called once from the constructor. It also installs the initial file handlers, which
	 * removeListListeners later swaps out.
	 */
	private void initPanel () {  // программное создание интерфейса диалога выбора файла
		textAreaMessage.setText(Translator.translateJobEditor("CHOOSE_FILE_OPEN"));
		textAreaMessage.setBorder(BorderFactory.createEmptyBorder(2,5,2,5));
		jListFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jListFiles.setToolTipText(Translator.translateJobEditor("WIKI_MODULES_TOOLTIP"));
		jListFiles.addKeyListener(new FilesListKeyListener());
		jListFiles.addMouseListener(new FilesListMouseListener());
		bClose.addActionListener(new CloseButtonActionListener());
		pButtons.add(bClose);
		pMain.add(textAreaMessage, BorderLayout.NORTH);
		pMain.add(spFiles, BorderLayout.CENTER);
		pMain.add(pButtons, BorderLayout.SOUTH);
	}
	
	/**
	 * Callers that may run with no open dialog check dialog for null first, as
	 * DialogDeactivatingListener does.
	 */
	private void closeDialog () {
		dialog.dispose();
		dialog = null;
	}

	private class DialogDeactivatingListener extends WindowAdapter {
		public void windowDeactivated(WindowEvent e) {
			if (dialog!= null ) {
				closeDialog();
			}		
		}
	}

	private class CloseButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			closeDialog();
		}
	}
	
	private class FilesListMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			// The click count is above 1 for a double click. The open uses the selection made by
			// the first click.
			if ( e.getClickCount() > 1 ) {
				openFile(jListFiles.getSelectedIndex());
			}
	    }
	}

	private class ModulesListMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if ( e.getClickCount() > 1 ) {
				openQED(jListFiles.getSelectedIndex());
			}
	    }
	}

	/**
	 * Enter opens the selected file and Escape closes the chooser; other keys keep the list's
	 * default behaviour.
	 */
	private class FilesListKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
				openFile(jListFiles.getSelectedIndex());
			}
			else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
				closeDialog();
			}
	    }
	}

	private class ModulesListKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
				openQED(jListFiles.getSelectedIndex());
			}
			else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
				closeDialog();
			}
	    }
	}

	private class FilesListModel extends AbstractListModel<String> {
		/**
		 * Shows only the file name, not its path.
		 */
		public String getElementAt(int index) { return files.get(index).getName(); }
    	/**
    	 * Reports zero rows while no file list has been stored.
    	 */
    	public int getSize() { return files==null ? 0 : files.size(); }
	}

	private class ModulesListModel extends AbstractListModel<String> {
		public String getElementAt(int index) { return modules.get(index); }
    	public int getSize() { return modules==null ? 0 : modules.size(); }
	}
}
