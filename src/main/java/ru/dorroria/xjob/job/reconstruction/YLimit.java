/*
 * Holds a pair of vertical bounds, top and bottom, as plain ints.
 */
package ru.dorroria.xjob.job.reconstruction;

class YLimit {
	int top;
	int bottom;

	public YLimit(int t, int b) {
		top = t;
		bottom = b;
	}
}
