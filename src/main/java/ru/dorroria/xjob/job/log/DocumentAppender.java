/*
 * A log4j appender that shows log messages in a JTextPane, set through the constructor or
 * setComponent.
 */
package ru.dorroria.xjob.job.log;

import javax.swing.JTextPane;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class DocumentAppender 
	extends AppenderSkeleton
{	
	private JTextPane doc_;
	private Layout layout_;
	
	public DocumentAppender() {
		
	}
	
	public DocumentAppender(Layout layout, JTextPane component) {
		doc_ = component;
		layout_ = layout;
	}
	
	
	public void setComponent(JTextPane doc) {
		doc_ = doc;
	}
	
	
	public void setLayout(Layout layout) {
		layout_ = layout;
	}
	
	
	protected void append(LoggingEvent event) {
		// Replaces the whole pane text, so only the latest message plus a newline stays visible; a
		// pane that was never set causes NullPointerException.
		doc_.setText( event.getMessage() + "\n");
	}

	
	public void close() {
		// AppenderSkeleton.doAppend checks this flag and stops calling append once it is set.
		closed = true;
	}

	
	public boolean requiresLayout() {		
		return false;
	}
}
