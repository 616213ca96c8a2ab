// Stand-in for the outside module com.e1c.g5rt.appengine.core.commons: a word in English and
// Russian, equal by both words.
package com.e1c.g5rt.utils.common;

import java.util.Objects;

public final class Term {

	private final String en;

	private final String ru;

	private Term(String en, String ru) {
		this.en = en;
		this.ru = ru;
	}

	/**
	 * The same word in both languages.
	 */
	public static Term term(String word) {
		return new Term(word, word);
	}

	public static Term term(String en, String ru) {
		return new Term(en, ru);
	}

	public String en() {
		return en;
	}

	public String ru() {
		return ru;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Term && en.equals(((Term) o).en) && ru.equals(((Term) o).ru);
	}

	@Override
	public int hashCode() {
		return Objects.hash(en, ru);
	}

	@Override
	public String toString() {
		return en + '/' + ru;
	}
}
