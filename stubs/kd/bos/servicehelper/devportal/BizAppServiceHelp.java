/*
 * Stand-in for the platform: which app a form belongs to, read from the store's "bos_form" records (number = form
 * number, app = the app's id or a reference to it). null for a form with no record.
 */
package kd.bos.servicehelper.devportal;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNum) {
        return MemoryStore.query("bos_form", new QFilter("number", "=", formNum)).stream()
                .map(form -> form.getString("app")).findFirst().orElse(null);
    }
}
