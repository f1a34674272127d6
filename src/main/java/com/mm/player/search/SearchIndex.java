package com.mm.player.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keyword index over bytes: keywords are added with a value, then search(text) returns an
 * iterator over the values of the keywords that occur in the text.
 */
public class SearchIndex {

	private List<byte[]> keywords = new ArrayList<byte[]>();
	private List<Object> values = new ArrayList<Object>();

	public void addKeyword(byte[] keyword, Object value) {
		keywords.add(keyword);
		values.add(value);
	}

	/** The plain scan needs no built structure; kept for callers that add, prepare, then search. */
	public void prepare() {
	}

	/**
	 * Matching values are returned in adding order. An empty keyword matches any text, even an
	 * empty one.
	 */
	public Iterator<Object> search(byte[] text) {
		List<Object> found = new ArrayList<Object>();
		for (int k = 0; k < keywords.size(); k++) {
			if (indexOf(text, keywords.get(k)) >= 0)
				found.add(values.get(k));
		}
		return found.iterator();
	}

	private static int indexOf(byte[] text, byte[] keyword) {
		outer:
		for (int i = 0; i + keyword.length <= text.length; i++) {
			for (int j = 0; j < keyword.length; j++) {
				if (text[i + j] != keyword[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
