/*
 * Stand-in for the platform: multilingual text, a map from language number to text.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /**
     * The text of the current language.
     */
    String getLocaleValue();
}
