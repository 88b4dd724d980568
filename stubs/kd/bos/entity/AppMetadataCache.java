/*
 * Stand-in for the platform: the apps it knows, read from the store's "bos_app" records (id = app id, cloud = the
 * cloud's id or a reference to it). null for an app with no record.
 */
package kd.bos.entity;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        return MemoryStore.query("bos_app", new QFilter("id", "=", appId)).stream()
                .map(app -> new AppInfo(app.getString("cloud"))).findFirst().orElse(null);
    }

    public static class AppInfo {

        private final String cloudId;

        AppInfo(String cloudId) {
            this.cloudId = cloudId;
        }

        public String getCloudId() {
            return cloudId;
        }
    }
}
