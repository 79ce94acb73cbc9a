/*
 * NFD splits an accented letter into its base letter and a combining mark, so removing every \p{M}
 * run leaves the base letter; the fixed English locale keeps lower-casing independent of the
 * device language.
 */
package com.wiyun.game.support;

import java.text.Normalizer;
import java.util.Locale;

/**
 * The key a player's name is sorted and indexed by in the friend list: trimmed, accents dropped
 * and in lower case, so that "Émile" files under e.
 */
public final class SortKeyHelper {
	private SortKeyHelper() {
	}

	public static String toSortKey(String name) {
		if (name == null) {
			return "";
		}
		String plain = Normalizer.normalize(name.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		return plain.toLowerCase(Locale.ENGLISH);
	}
}
