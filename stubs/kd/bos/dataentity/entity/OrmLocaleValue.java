/*
 * Stand-in for the platform: multilingual text kept per language number; "GLang" may hold a general text.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    /**
     * 当前语言的文本
     */
    public OrmLocaleValue(String text) {
        put(RequestContext.get().getLang().name(), text);
    }

    @Override
    public String getLocaleValue() {
        return get(RequestContext.get().getLang().name());
    }
}
