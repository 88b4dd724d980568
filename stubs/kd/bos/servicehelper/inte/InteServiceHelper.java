/*
 * Stand-in for the platform: the enabled languages, a setting of the stand-in.
 */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {

    private static final Map<String, String> ENABLED = new LinkedHashMap<>(4);

    static {
        setEnabledLang(null);
    }

    public static synchronized List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>(ENABLED.size());
        ENABLED.forEach((number, name) -> langs.add(new EnabledLang(number, name)));
        return langs;
    }

    /**
     * Language number to name; null gives the default, simplified Chinese and English.
     */
    public static synchronized void setEnabledLang(Map<String, String> langs) {
        ENABLED.clear();
        if (langs == null) {
            ENABLED.put("zh_CN", "简体中文");
            ENABLED.put("en_US", "English");
        } else {
            ENABLED.putAll(langs);
        }
    }
}
