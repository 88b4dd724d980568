/*
 * Stand-in for the platform: resource texts. The stand-in has one language of texts, the given one.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * 返回文本，有参数时按参数格式化
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
