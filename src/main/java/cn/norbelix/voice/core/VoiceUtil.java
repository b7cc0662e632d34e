/*
 * Builds the two file names for a recording id; for example, "abc" gives "wc_abc.3gp" and
 * "wc_abc.temp".
 */
package cn.norbelix.voice.core;

public class VoiceUtil {
    public static String createRecordFile(String uuid) {
        return "wc_" + uuid + ".3gp";
    }

    public static String createTempRecordFile(String uuid) {
        return "wc_" + uuid + ".temp";
    }
}
