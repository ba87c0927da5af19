/*
 * Unchecked read error whose second constructor prefixes the message with stringNum, giving for
 * example "5: message".
 */
package ru.dorroria.xjob.parser;

public class GSLReadException extends RuntimeException {

	private static final long serialVersionUID = 8252563000055705492L;

	public GSLReadException (String message) {
		super(message);
	}

	public GSLReadException (int stringNum, String message) {
		super(stringNum + ": " + message);
	}
}
