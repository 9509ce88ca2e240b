/*
 * Comparator that orders strings by compareToIgnoreCase, so "apple" sorts before "Banana".
 */
package com.gallero.kettlelend;

import java.util.Comparator;

public class SortIgnoreCase implements Comparator<String>{

	@Override
	public int compare(String s1, String s2) {
		 return s1.compareToIgnoreCase(s2);
	}
}
