/*
 * Static helpers that parse name=value fields out of trace header text and read data from an input
 * stream. readLine collects newline-terminated text one byte at a time. A shared readBlock reads
 * exactly length times unit bytes and feeds the three block readers: raw header bytes at four per
 * unit, descriptor text at one byte per unit, and little-endian 32-bit float samples.
 */
package ru.dorroria.xtrd.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SockUtils {

	/**********************************************************
	 *	Extract double parameter from trace header output string
	 *  input: input_string param -parameter value to extract
	 **********************************************************/
	static public double extractDoubleParam(String input, String param) {
		// The value runs from just after "param=" to the next space or to the end of the input,
		// and 0.0 is returned when the key is absent or the text does not parse. For input "dt=0.5
		// n=10" and param "dt", the start is 0+3=3, the end is 6, and "0.5" is parsed.
		double result = 0.0;
	
		// indexOf takes the first match anywhere, so a longer key that ends with param also
		// matches.
		int pos_start = input.indexOf(param+"=");
		if(pos_start < 0) return(result);
		
		pos_start+= param.length()+1;
		int pos_end = input.indexOf(" ", pos_start);
		if(pos_end < 0) pos_end = input.length();
		
		try {
			result = Double.parseDouble(input.substring(pos_start, pos_end));
		} catch (NumberFormatException ex){
			return(0.0);
		}
		return(result);
	}

	/**********************************************************
	 *	Extract integer parameter from trace header output string
	 *  input: input_string param -parameter value to extract
	 **********************************************************/
	static public int extractIntegerParam(String input, String param) {
		// The same scan as extractDoubleParam, but parsed as an int; a missing key or bad number
		// yields 0.
		int result = 0;
	
		int pos_start = input.indexOf(param+"=");
		if(pos_start < 0) return(result);
		
		pos_start+= param.length()+1;
		int pos_end = input.indexOf(" ", pos_start);
		if(pos_end < 0) pos_end = input.length();
		
		try {
			result = Integer.parseInt(input.substring(pos_start, pos_end));
		} catch (NumberFormatException ex){
			return(0);
		}
		return(result);
	}

	/***********************************************************************
	 *	Extract string value between two quotes parameter from application
	 *  input: input_string param -parameter value to extract
	 ***********************************************************************/
	static public String extractStringParam(String input, String param) {
		// "Untitled" is returned only when the key is missing. For title="abc", pos_start lands on
		// the opening quote at 5, the closing quote is found at 9, and substring(6,9) gives "abc".
		String result = "Untitled";
	
		int pos_start = input.indexOf(param+"=\"");
		if(pos_start < 0) return(result);
		
		pos_start+= param.length()+1;
		int pos_end = input.indexOf("\"", pos_start+1);
		// Without a closing quote, the value runs to the end of the input.
		if(pos_end < 0) pos_end = input.length();
		
		result = input.substring(pos_start+1,pos_end);
		
		return(result);
	}

	/**
	 * Each byte is cast straight to char with no charset decoding, and the '\n' is dropped while a
	 * '\r' is kept. Reaching EOF or getting an IOException returns null and discards any partial
	 * line.
	 */
	static public String readLine(InputStream in) {
		StringBuilder result = new StringBuilder();
		while (true) {
			int c = 0;
			try {
				c = in.read();
			} catch (IOException e) {
				return null;
			}
			if (c == '\n')
				break;
			else if (c == -1)
				return null;
			else
				result.append((char) c);
		}
		return result.toString();
	}
	
	private static byte[] readBlock(InputStream in, int length, int unit) throws IOException {
		// This check rejects negative lengths and any length times unit product that would
		// overflow an int.
		if (length < 0 || length > Integer.MAX_VALUE / unit)
			throw new IOException("Invalid block length: " + length);
		int bufSize = length * unit;
		// The buffer starts at no more than 8192 bytes and doubles, capped at bufSize, as data
		// arrives. For length 3000 and unit 4, it starts at 8192 bytes and grows once to 12000.
		byte[] buf = new byte[Math.min(bufSize, 8192)];
		int readed = 0;
		while (readed < bufSize) {
			if (readed == buf.length)
				buf = Arrays.copyOf(buf, (int) Math.min((long) bufSize, (long) buf.length * 2));
			int count = in.read(buf, readed, buf.length - readed);
			// A stream that ends before bufSize bytes have been read raises EOFException instead
			// of returning a short block.
			if (count < 0)
				throw new EOFException();
			readed += count;
		}
		return buf;
	}

	static public byte[] readHeaderBlock(InputStream in, int headerLength) throws IOException {
		return readBlock(in, headerLength, 4);
	}

	static public String readHeaderDescriptorBlock(InputStream in, int headerLength) throws IOException {
		byte[] buf = readBlock(in, headerLength, 1);
		// The bytes are decoded with the platform default charset.
		return new String(buf);
	}

	static public float[] readSamplesBlock(InputStream in, int dataLength) throws IOException {
		byte[] buf = readBlock(in, dataLength, 4);
		float[] samples = new float[dataLength];
		for (int i = 0; i < dataLength; ++i) {
			// Each sample is four bytes in little-endian order, low byte first, rebuilt into IEEE
			// 754 float bits.
			int bits = (buf[i*4] & 0xff) | ((buf[i*4+1] & 0xff) << 8) | ((buf[i*4+2] & 0xff) << 16) | ((buf[i*4+3] & 0xff) << 24);
			samples[i] = Float.intBitsToFloat(bits);
		}
		return samples;
	}

}
