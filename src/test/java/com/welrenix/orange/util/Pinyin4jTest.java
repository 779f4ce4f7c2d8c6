/*
 * Turns a Chinese name into its pinyin string set, joins it, and checks that both the full
 * spelling and its tail are found in the result.
 */
package com.welrenix.orange.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Pinyin4jTest {

	// 好友搜索：昵称先转成小写，再在拼音串里找搜索词
	@Test
	public void chineseNicknameIsFoundByPinyin() {
		String pinyin = Pinyin4j.makeStringByStringSet(Pinyin4j.getPinyin("重庆小明"));
		assertTrue(pinyin, pinyin.indexOf("chongqingxiaoming") != -1);
		assertTrue(pinyin, pinyin.indexOf("xiaoming") != -1);
	}
}
