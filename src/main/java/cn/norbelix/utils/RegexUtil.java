package cn.norbelix.utils;

/**
 * Each check is true only when the whole string is made of that kind of character.
 */
public class RegexUtil {

	/** 汉字 */
	public static boolean checkChinese(String str) {
		return str != null && str.matches("[\\u4e00-\\u9fa5]+");
	}

	/** 数字 */
	public static boolean checkDigit(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/** 英文字母 */
	public static boolean checkLetter(String str) {
		return str != null && str.matches("[a-zA-Z]+");
	}
}
