/*
 * Stores a Color as decimal "red green blue" text and rebuilds it on read, so JAXB can keep a
 * colour in one string value.
 */
package ru.dorroria.xjob.job.adapters;

import java.awt.Color;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForColor extends XmlAdapter<String,Color> {

	@Override
	public Color unmarshal(String value) {

		// Expects exactly one space between parts: "255 128 0" gives ind 3 and ind2 7, and so
		// Color(255, 128, 0); alpha is not written or read.
		int ind  = value.indexOf(" ");
		int red = Integer.parseInt(value.substring(0, ind));

		int ind2 = value.indexOf(" ", ind + 1);
		int green = Integer.parseInt(value.substring(ind + 1, ind2));

		int blue = Integer.parseInt(value.substring(ind2 + 1));

		return new Color(red, green, blue);
	}

	@Override
	public String marshal(Color value) {

		if (value == null)
			return "";

		return value.getRed() + " " + value.getGreen() + " " + value.getBlue();
	}
}
