/*
 * Holds two shared log4j loggers. A static initializer configures them from a classpath properties
 * file the first time the class is used. The static methods can load another properties resource,
 * or set both loggers to one level: OFF, DEBUG or WARN.
 */
package ru.dorroria.xjob.job.log;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class Log 
{
	public static Logger 
		dev = Logger.getLogger("ru.dorroria.xjob.job.log.dev"),
		user = Logger.getLogger("ru.dorroria.xjob.job.log.user");
	
		
	static {
		// The leading slash makes the path absolute on the classpath rather than relative to this
		// package.
		URL configURL = Log.class.getResource("/ru/dorroria/xjob/job/log/log4j.properties");
		if( configURL != null ) {
			PropertyConfigurator.configure(configURL);
		}
		else {
			System.err.println("log4j.properties file not found."
					+ " JobEditor loggers disabled.");
		}
	}
	
	
	public static void disable() {
		// OFF on both loggers drops all their events, whatever configuration was loaded.
		dev.setLevel(Level.OFF);
		user.setLevel(Level.OFF);
	}
	
	/**
	 * A resource name without a leading slash resolves relative to this class's package; if
	 * nothing is found, the current settings stay in place.
	 */
	public static void configure(String propertiesResource) {
		URL configURL = Log.class.getResource(propertiesResource);
		if( configURL != null ) {			
			PropertyConfigurator.configure(configURL);
		}
		else {
			System.err.println("Could not override default logging settings: "
					+ "resource not found: " + propertiesResource);
		}
	}

	
	public static void enableDebug() {
		dev.setLevel(Level.DEBUG);
		user.setLevel(Level.DEBUG);
	}

	
	public static void enableWarnings() {
		dev.setLevel(Level.WARN);
		user.setLevel(Level.WARN);
	}
}
