/*
 * Turns a nickname into every full pinyin spelling its characters allow, for friend search.
 * Non-Chinese characters are kept as they are. makeStringByStringSet joins the spellings with
 * commas so they can be stored or matched as one string.
 */
package com.welrenix.orange.util;

import java.util.HashSet;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 昵称转拼音，供好友搜索用
 */
public class Pinyin4j {

	/**
	 * 字符串的全部拼音拼法（多音字每种读音各一种），小写、不带声调；非汉字原样保留
	 */
	public static Set<String> getPinyin(String src) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		Set<String> result = new HashSet<String>();
		// Seeded with one empty spelling so the first character has a prefix to extend. An empty
		// src therefore returns a set holding only "".
		result.add("");
		for (char c : src.toCharArray()) {
			// A set, so readings that differ only by tone collapse into one entry once tones are
			// dropped.
			Set<String> readings = new HashSet<String>();
			try {
				String[] array = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (array != null) {
					for (String s : array) {
						readings.add(s);
					}
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// Characters with no pinyin, such as Latin letters or digits, come back as null or
			// empty, and are then kept as themselves.
			if (readings.isEmpty()) {
				readings.add(String.valueOf(c));
			}
			// 已有的每种拼法接上这个字的每个读音
			Set<String> next = new HashSet<String>();
			// Cartesian product. If the spellings so far are {x} and this character reads p or q,
			// the next set is {xp, xq}. Every multi-reading character multiplies the count.
			for (String head : result) {
				for (String reading : readings) {
					next.add(head + reading);
				}
			}
			result = next;
		}
		return result;
	}

	/**
	 * 用逗号把各种拼法连成一个字符串
	 */
	public static String makeStringByStringSet(Set<String> stringSet) {
		StringBuilder str = new StringBuilder();
		// HashSet order is not fixed, so the joined order can differ between runs. An empty set
		// gives "".
		for (String s : stringSet) {
			if (str.length() > 0) {
				str.append(",");
			}
			str.append(s);
		}
		return str.toString();
	}
}
