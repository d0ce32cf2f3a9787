package app.util;

import java.util.Vector;

/**
 * Helpers for Vectors of strings.
 */
public class VectorUtil {
	/** Inserts the text before the first element that sorts after it, keeping the Vector sorted. */
	public static void insert(String text, Vector list) {
		int i = 0;
		while (i < list.size() && ((String) list.elementAt(i)).compareTo(text) <= 0) i++;
		list.insertElementAt(text, i);
	}
}
