/*
 * Runs a small always-on-top control window showing a row of five socket icons above a stacked
 * list of rows, one per open trace view, and keeps window geometry in an XML properties file under
 * the user's home directory. The constructor loads the settings and builds the layout, which
 * creates one listener thread per port from 4444 to 4448. It then starts those threads and sizes
 * the frame. A listener calls createView when a client connects and doneView after it has closed
 * the connection. closeView and shutdown tear down views and sockets. The frame height is
 * recomputed from the number of open views after each change.
 */
package ru.dorroria.xtrd;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

import ru.telbeza.utils.Translator;

public class TraceDebugger extends JFrame {
/**
 * Translated title, used for this frame and passed to every view window.
 */
private final static String _AppName = Translator.translateJobEditor("TRACE_DEBUGGER");
private final int numberOfServers = 5;
/**
 * One listener per port, filled by createLayout and started by the constructor.
 */
private final TraceDebuggerSocketListener [] traceDebuggerSocketListeners = new TraceDebuggerSocketListener[numberOfServers];
private final List<TraceDebuggerView> traceDebuggerViews = new ArrayList<TraceDebuggerView>();
private Properties appProperties = null;
private JPanel mainPanel = null;
/**
 * Links each listener to its icon in the top strip; filled in createLayout.
 */
private final Map<TraceDebuggerSocketListener, JLabel> socksSigns = new HashMap<TraceDebuggerSocketListener, JLabel>();

public TraceDebugger() {
  super(_AppName);	  
  try {
	// If the cross-platform look and feel cannot be set, the default one stays in effect.
	UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
  }
  catch (ClassNotFoundException|InstantiationException|IllegalAccessException|UnsupportedLookAndFeelException ignore) {}
	  
  loadAppProperties();
  // A stored value that is not a number makes parseInt throw NumberFormatException out of the
  // constructor. The height starts at 25 and is replaced by correctHeight.
  int x = Integer.parseInt(appProperties.getProperty("mainXpos", Integer.toString(0)));
  int y = Integer.parseInt(appProperties.getProperty("mainYpos", Integer.toString(0)));
  int width = Integer.parseInt(appProperties.getProperty("mainWidth", Integer.toString(300)));
  int height = 25;
  
  this.setLocation(x, y);
  this.setSize(width, height);
  this.setAlwaysOnTop(true);
  // The close button does not dispose the frame itself; windowClosing calls quitApp(false), which
  // shuts down without asking.
  this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);//enable events.
  this.addWindowListener(new AppViewWinEventListener());
  
  // Must run before the start loop, because it is what fills traceDebuggerSocketListeners; the
  // array slots are null until then.
  createLayout();
  for (int i=0; i<numberOfServers; i++) {
       traceDebuggerSocketListeners[i].start();
  }
  
  correctHeight();  
}//constructor

class AppViewWinEventListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e){
            quitApp(false);
        }
} //class AppViewWinEventListener

/**
 * Reads ~/.tracedebugger/settings.xml, or ./.tracedebugger/settings.xml when user.home is unset. A
 * missing or unreadable file leaves the properties empty, so every getProperty call falls back to
 * its default.
 */
private void loadAppProperties(){
    appProperties = new Properties();
    String user_home = System.getProperty("user.home");
    String xml_full_path = ((user_home==null) ?  "."  : user_home)+
                            File.separator + ".tracedebugger" + 
                            File.separator +"settings.xml";
    try {
        FileInputStream is = new FileInputStream(xml_full_path);
        appProperties.loadFromXML(is);
    } catch(IOException  e) {
        //it's ok
    } 
}

// ********************************************
// Function to create the window layout
// ********************************************

public void createLayout() {
  JPanel  contentPanel = new JPanel(new BorderLayout());
  contentPanel.setBorder(new EmptyBorder(5,5,5,5));

	mainPanel = new JPanel();
		// Zero rows and one column lets any number of view rows stack vertically, each given the
		// same height.
		mainPanel.setLayout(new GridLayout(0,1,5,5));

	contentPanel.add(mainPanel, BorderLayout.CENTER);
		
	JPanel socksPanel = new JPanel();
	BoxLayout socksLayout = new BoxLayout(socksPanel, BoxLayout.X_AXIS);
	socksPanel.setLayout(socksLayout);
	socksPanel.setBackground(Color.WHITE);
	socksPanel.setBorder(new LineBorder(Color.GRAY));
	contentPanel.add(socksPanel, BorderLayout.NORTH);	
	this.setContentPane(contentPanel);
	
	// Listener i gets port 4444 + i, so the third listener (i = 2) listens on 4446. Every icon
	// starts as sock_off until a client connects.
	for (int i=0; i<numberOfServers; i++) {
	    JLabel icon_label = new JLabel(new ImageIcon(getClass().getResource("images/sock_off.png")));
	    socksPanel.add(icon_label);
	    int _StartPort = 4444;
	    traceDebuggerSocketListeners[i] = new TraceDebuggerSocketListener (this, icon_label, _StartPort + i);
	    socksSigns.put(traceDebuggerSocketListeners[i], icon_label);
	}
}
 
 /**
  * Called from a listener thread once a client is accepted. The view starts from the last saved
  * view geometry and is shifted 50 px per view already open. For example, with the defaults
  * 100,100 and two open views, the new window is placed at 200,200.
  */
 public TraceDebuggerView createView(TraceDebuggerSocketListener server) {
	int x = Integer.parseInt(appProperties.getProperty("Xpos", Integer.toString(100)));
	int y = Integer.parseInt(appProperties.getProperty("Ypos", Integer.toString(100)));
	int width = Integer.parseInt(appProperties.getProperty("Width", Integer.toString(800)));
	int height = Integer.parseInt(appProperties.getProperty("Height", Integer.toString(600)));
    
	JPanel viewPanel = new JPanel();
	BorderLayout viewLayout = new BorderLayout(5, 5);
	viewPanel.setLayout(viewLayout);
	viewPanel.setBorder(new EtchedBorder());

	JLabel icon_label = new JLabel(new ImageIcon(getClass().getResource("images/traceView.png")));
	viewPanel.add(icon_label, BorderLayout.WEST);

	JLabel status_label = new JLabel(Translator.translateJobEditor("INITIALIZATION"));
	viewPanel.add(status_label, BorderLayout.CENTER);
	
	JLabel close_label = new JLabel (new ImageIcon(getClass().getResource("images/exit.png")));
	viewPanel.add(close_label, BorderLayout.EAST);

	mainPanel.add(viewPanel);
	
	TraceDebuggerView view = new TraceDebuggerView(this, 
							server, 
							viewPanel, 
							_AppName, 
							x + traceDebuggerViews.size() * 50, 
							y + traceDebuggerViews.size() * 50, 
							width, 
							height);
	
	traceDebuggerViews.add(view);
	
	// The row's status label now receives the listener's MSG calls. Before this point those
	// messages are dropped.
	server.msg = new DrawerListenerMessenger(status_label);
	server.icon_label.setIcon(new ImageIcon(getClass().getResource("images/sock_on.png")));
	viewPanel.addMouseListener(new DrawerListenerMouseListener(view));
	
	// Grows the frame to fit the new row.
	correctHeight();
	
	return view;
}

/**
 * Saves the closed view's geometry so that the next view opens where this one was. When listener
 * is null, the icon and socket are left untouched.
 */
public void closeView(TraceDebuggerSocketListener listener, TraceDebuggerView view) {
	appProperties.setProperty("Xpos", Integer.toString(view.getX()));		 
	appProperties.setProperty("Ypos", Integer.toString(view.getY()));
	appProperties.setProperty("Width", Integer.toString(view.getWidth()));
	appProperties.setProperty("Height", Integer.toString(view.getHeight()));
        
	traceDebuggerViews.remove(view);
	
	mainPanel.remove(view.viewPanel);
	
	if (listener!=null) {
	    listener.icon_label.setIcon(new ImageIcon(getClass().getResource("images/sock_off.png")));

	    try {
		// Shuts down both directions of the client socket, which ends the connection the listener
		// thread is serving. An IOException here is ignored.
		listener.fromClient.shutdownInput();
		listener.fromClient.shutdownOutput();
	    } catch (IOException ignore) {}	
	}//if listener!null
	
	view.dispose();
	correctHeight();		
}

/**
 * Runs after the listener has closed its socket. It unlinks the listener from the view, resets the
 * icon and removes the row. Unlike closeView, it leaves the view window open and in
 * traceDebuggerViews. On the already closed socket, the shutdown calls throw and are ignored.
 */
public synchronized void doneView(TraceDebuggerSocketListener listener, TraceDebuggerView view) {
view.listener = null;
listener.icon_label.setIcon(new ImageIcon(getClass().getResource("images/sock_off.png")));
mainPanel.remove(view.viewPanel);
try {
	listener.fromClient.shutdownInput();
	listener.fromClient.shutdownOutput();
} catch (IOException ignore) {}

}

private void correctHeight()
{
    	// The frame is 75 px plus 50 px per open view; for example, three views give 225.
    	int doubleHeight = traceDebuggerViews.size() * 50;
		setSize(getWidth(), 50 + 25 + doubleHeight);
}
/**
 * true shows a Yes/No confirmation first; false shuts down at once.
 */
public void quitApp(boolean getUserConf) {
    if (getUserConf) {
        quitApp(Translator.translateJobEditor("CONTINUE_SHUTDOWN"),
                Translator.translateJobEditor("EXIT_CONFIRMATION"));
    } else {
        shutdown();
    }
}//quitApp(boolean)

public void quitApp(String quit_dialog_message, String quit_dialog_title) {
    if (!quitConfirm(quit_dialog_message,quit_dialog_title)) {
        return;
    }
    
    shutdown();
}//quit app

/**
 * The modal dialog blocks in setVisible until QuitConfirmDialogListener hides it. Its X button is
 * ignored, so only Yes or No ends it.
 */
private boolean quitConfirm(String quit_dialog_message, String quit_title_message) {
boolean quit_val;
final JOptionPane optionPane = new JOptionPane(quit_dialog_message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
final JDialog dialog = new JDialog(this, quit_title_message, true);
dialog.setContentPane(optionPane);
dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
dialog.addWindowListener(new WindowAdapter() {
/** Ignores the X of the dialog */
@Override
public void windowClosing(WindowEvent we) {
}
});

optionPane.addPropertyChangeListener(new QuitConfirmDialogListener(dialog,optionPane));

dialog.pack();
centerDialog(optionPane, dialog);
dialog.setVisible(true);

int value = (Integer) optionPane.getValue();
// OK_OPTION and YES_OPTION share the same value, so choosing Yes returns true.
quit_val = (value==JOptionPane.OK_OPTION);

return quit_val;
}//quitConfirm    

protected void shutdown() {
// save frame size and position to preferences	    
storeAppProperties();

// instance is set only by getInstance. When the frame was started through main, it stays null and
// shutdown exits the JVM instead.
if (instance != null) {
      
      // Iterates over a copy so the loop is unaffected if closing a view changes
      // traceDebuggerViews.
      for (TraceDebuggerView view : new ArrayList<>(traceDebuggerViews)) {
        view.closeView(false);
      }
    
      for (TraceDebuggerSocketListener listener : traceDebuggerSocketListeners) {
     	  try {	  
			// Closing the server socket below makes a blocked accept throw. The listener's catch
			// then returns and the thread ends.
			listener.interrupt();
		    if (listener.fromClient != null && !listener.fromClient.isClosed()) {
			  listener.fromClient.shutdownInput();
		          listener.fromClient.shutdownOutput();
             }
		     listener.servers.close();
		  } catch (IOException ignore) {}
	  }
	  
	  dispose();
	  instance = null;
 } else System.exit(0);
 
}//shutdown

private void centerDialog(JOptionPane opt_pane, JDialog opt_dialog) {
Dimension opt_size = opt_pane.getPreferredSize();
// Centers the dialog on the frame. A frame at x 100 with width 300 and a pane 200 wide gives 100 +
// 150 - 100 = 150.
int new_x = getX() + getWidth() / 2  - opt_size.width / 2;
int new_y = getY() + getHeight() / 2  - opt_size.height / 2;
opt_dialog.setLocation(new_x,new_y);    
}//centerDialog

public final void createErrorDialog(String err_msg){
JOptionPane.showMessageDialog(this,err_msg, Translator.translateJobEditor("ERROR"), JOptionPane.WARNING_MESSAGE);                        
}//createErrorDialog

public final void createInfoDialog(String info_msg){
JOptionPane.showMessageDialog(this, info_msg, Translator.translateJobEditor("INFORMATION"), JOptionPane.INFORMATION_MESSAGE);                        
}//createInfoDialog


/**
 * Besides the main frame, the geometry of the first open view is saved as the default for future
 * views.
 */
private void storeAppProperties(){
        // save frame size and position to preferences
	appProperties.setProperty("mainXpos",Integer.toString(getX()));
	appProperties.setProperty("mainYpos",Integer.toString(getY()));
	appProperties.setProperty("mainWidth",Integer.toString(getWidth()));
	appProperties.setProperty("mainHeight",Integer.toString(getHeight()));
	if (traceDebuggerViews.size() > 0) {
		appProperties.setProperty("Xpos", Integer.toString(traceDebuggerViews.get(0).getX()));		 
		appProperties.setProperty("Ypos", Integer.toString(traceDebuggerViews.get(0).getY()));
		appProperties.setProperty("Width", Integer.toString(traceDebuggerViews.get(0).getWidth()));
		appProperties.setProperty("Height", Integer.toString(traceDebuggerViews.get(0).getHeight()));
	}
	String user_home = System.getProperty("user.home");
	String xml_path = ((user_home==null) ?  "."  : user_home) + File.separator + ".tracedebugger";
	// mkdir creates only the last directory level and returns false without error if it already
	// exists.
	new File(xml_path).mkdir();
	String xml_full_path = xml_path + File.separator + "settings.xml";	
	try {
	   FileOutputStream is = new FileOutputStream(xml_full_path);
	   // The comment string is written into the XML header of settings.xml.
	   appProperties.storeToXML(is,"SegyViewer_Properties");
    } catch(IOException ignore) {}
}//storeAppProperties


/**
 * Hides the dialog once the option pane records a choice, which lets setVisible in quitConfirm
 * return.
 */
static class QuitConfirmDialogListener implements PropertyChangeListener {
private final JDialog _my_dialog;
private final JOptionPane  _my_option_pane;
public QuitConfirmDialogListener(JDialog the_dialog, JOptionPane the_op) {
  _my_dialog=the_dialog;
  _my_option_pane=the_op;
}
@Override
public void propertyChange(PropertyChangeEvent e) {
    String prop = e.getPropertyName();
    if (_my_dialog.isVisible() &&
         (e.getSource() == _my_option_pane) &&
         (prop.equals(JOptionPane.VALUE_PROPERTY) ||
          prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))){
      _my_dialog.setVisible(false);
    }
}
}//Quit confirme dialog listener

public static void main(String [] args) {
      try {
		  System.out.println(_AppName + ": Starting up ...");
	      // Builds the frame directly, so instance stays null; see shutdown.
	      TraceDebugger mainFrame = new TraceDebugger();
	      mainFrame.setVisible(true);

 } catch (Exception ex) {
    ex.printStackTrace();
 } 

}

private static TraceDebugger instance = null;
/**
 * Builds the frame on first call. shutdown resets instance to null, so a later call builds a new
 * frame.
 */
public static TraceDebugger getInstance() {
    if (instance == null) {
        instance = new TraceDebugger();
    }
    return instance;
}

public void execute() {
    setVisible(true);
}
}//TraceDebugger
