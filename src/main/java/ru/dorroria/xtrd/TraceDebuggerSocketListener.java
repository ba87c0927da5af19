/*
 * Serves one port on its own thread. It opens a server socket, then loops: it accepts one client
 * at a time, asks the manager for a view, reads line commands, closes the connection and hands the
 * row back through doneView. Every received line is answered with OK before any command-specific
 * reply, so STATUS produces two reply lines. SET and DATA lines are followed by blocks read from
 * the same stream, and their lengths come from parameters in that line. Each run of the loop
 * reuses the same port and serves a new client.
 */
package ru.dorroria.xtrd;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JLabel;

import ru.dorroria.xtrd.utils.SockUtils;
import ru.telbeza.utils.Translator;

public class TraceDebuggerSocketListener extends Thread {
/**
 * Counts DATA messages since the last INIT, for the status text only.
 */
private int number_of_data_sets = 0;
/**
 * Fields without private are read and changed by TraceDebugger: it closes servers and fromClient,
 * sets msg and changes icon_label.
 */
ServerSocket servers = null;
Socket fromClient = null;
int port;
DrawerListenerMessenger msg=null;
private final TraceDebugger manager; 
JLabel icon_label;

TraceDebuggerSocketListener (TraceDebugger manager, JLabel icon_label, int port) {
      this.manager = manager;
      this.port = port;
      this.icon_label = icon_label;
}

/**
 * Messages are dropped until createView installs msg.
 */
private void MSG(String message){
  if (msg != null) msg.sendMessage(message);
}

public void run() { 
	try {
         servers = new ServerSocket(port);
        } catch (IOException e) {
          // A port that cannot be bound ends the whole program with status 1, after the modal
          // error dialog is dismissed.
          MSG(Translator.translateJobEditor("CANT_CREATE_SERVER"));
		  manager.createErrorDialog(Translator.translateJobEditor("CANT_CREATE_SERVER"));
	      System.exit(1); 
	}

	while (true) {
	    TraceDebuggerView drawer = null;
		
		MSG(Translator.translateJobEditor("WAITING_CLIENT"));
		InputStream in;
		PrintWriter out;
		try {
		  // Blocks until a client connects. An IOException, including the one raised when shutdown
		  // closes the server socket, ends this thread.
		  fromClient = servers.accept();
		  drawer = manager.createView(this);
		  MSG(Translator.translateJobEditor("CLIENT_CONNECTED"));
		  in = fromClient.getInputStream();
		  out = new PrintWriter(fromClient.getOutputStream(), true);
		} catch (IOException e) {
			MSG(Translator.translateJobEditor("CANT_CONNECT_CLIENT"));
			return;
		}
		
	    try {
		  MSG(Translator.translateJobEditor("WAIT_MESSAGES"));
		  // The finally block clears this flag even when communication fails.
		  drawer.setJobInProgress(true);
		  String input;
		  while((input = SockUtils.readLine(in))!=null) {
			out.println("OK");
			    if( input.startsWith("INIT") ) {
					 int id = SockUtils.extractIntegerParam(input, "ID");
					 MSG(String.format(Translator.translateJobEditor("INITIALIZATION_CLIENT"), id));
					 drawer.setVisible(true);
					 drawer.toFront();
					 number_of_data_sets = 0;
				} else if( input.startsWith("DONE") ) {
					 int id = SockUtils.extractIntegerParam(input, "ID");
					 MSG(String.format(Translator.translateJobEditor("DONE_CLIENT"), id));
					 drawer.setDataSetViewCompleted(id, true);
				} else if( input.startsWith("SET") ) {
					 int id = SockUtils.extractIntegerParam(input, "ID");
					 int si = SockUtils.extractIntegerParam(input, "SI");
					 int trlen = SockUtils.extractIntegerParam(input, "TRLEN");
					 int hdrlen = SockUtils.extractIntegerParam(input, "HDRLEN");
					 double traceSpace = SockUtils.extractDoubleParam(input, "TRSP");
					 double timeScale = SockUtils.extractDoubleParam(input, "TSC");
					 double gain = SockUtils.extractDoubleParam(input, "GAIN");
					 int align = SockUtils.extractIntegerParam(input, "ALIGN");
					 String title = SockUtils.extractStringParam(input, "TITLE");
					 // The header descriptor block follows the SET line directly, and its length
					 // is given by HDRLEN.
					 String hdrDescr = SockUtils.readHeaderDescriptorBlock(in, hdrlen);
					 MSG(String.format(Translator.translateJobEditor("CONFIGURE_TRACE_SET_ID"), id, si, trlen, align));
					 drawer.addNewDataSetView(id, si, trlen, hdrDescr, traceSpace, timeScale, gain, align, title);
				} else if( input.startsWith("DATA") ) {
					 int id = SockUtils.extractIntegerParam(input, "ID");
					 int dataLength = SockUtils.extractIntegerParam(input, "LEN");
					 int headerLength = SockUtils.extractIntegerParam(input, "HDRLEN");
					 int yflag = SockUtils.extractIntegerParam(input, "Y");
					 MSG(String.format(Translator.translateJobEditor("TRACE_ID_N"), id, ++number_of_data_sets, dataLength, headerLength, yflag));
					 // Samples come before the header bytes; the client must send them in this
					 // order.
					 float[] samples = SockUtils.readSamplesBlock(in, dataLength);
					 byte[] header = SockUtils.readHeaderBlock(in, headerLength);
					 drawer.addNewTrace(id, samples, header, yflag);
				} else if( input.startsWith("STATUS") ) {
					 // The shutdown check runs before ID is read. break leaves the read loop and
					 // goes on to close the connection.
					 if (drawer.isShutdownSignal()) {
						  out.println("SHUTDOWN");
						  break;
					 }
					 int id = SockUtils.extractIntegerParam(input, "ID");
					 if (drawer.isDataSetViewPaused(id)) {
						  out.println("WAIT");
						  MSG(Translator.translateJobEditor("JOB_IS_PAUSED"));
					 } else {
						  out.println("READY");
					}
			    }else {
					 // Unknown commands have already received OK and are otherwise ignored.
					 MSG(Translator.translateJobEditor("UNKNOWN_COMMAND"));
				 }

		 }
		} catch (IOException e) {
            MSG(Translator.translateJobEditor("CANNOT_COMMUNICATE_CLIENT"));
        } finally {
		      drawer.setJobInProgress(false);
		      MSG(Translator.translateJobEditor("JOB_IS_COMPLETED"));
        }
	   
	    MSG(Translator.translateJobEditor("DISCONNECTING_CLIENT"));
	    try {
	        out.close();
		    in.close();
		    fromClient.close();
	    } catch (IOException e) {
		    MSG(Translator.translateJobEditor("CANNOT_CLOSE_CONNECTION"));
	        return;
        }
	
		MSG(Translator.translateJobEditor("CLIENT_DISCONNECTED"));
		// Runs only after a clean close. An IOException while closing returns from run and skips
		// doneView.
		manager.doneView(this, drawer);
   }
   		
}
}//TraceDebuggerSocketListener
