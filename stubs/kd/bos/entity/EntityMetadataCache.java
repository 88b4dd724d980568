/*
 * Stand-in for the platform: the entity types it knows. Those of the form configuration's "entities" line, and those
 * that the runner's input declares; null for any other number.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.operation.OperationServiceHelper;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>(16);

    public static synchronized MainEntityType getDataEntityType(String number) {
        if (TYPES.isEmpty()) {
            for (String entity : OperationServiceHelper.getFormConfig().getProperty("entities").split(",")) {
                TYPES.put(entity.trim(), new MainEntityType(entity.trim()));
            }
        }
        return TYPES.get(number);
    }

    public static synchronized void register(MainEntityType type) {
        getDataEntityType(type.getName());
        TYPES.put(type.getName(), type);
    }

    /**
     * Forgets the declared types and keeps the configured ones.
     */
    public static synchronized void reset() {
        TYPES.clear();
    }
}
