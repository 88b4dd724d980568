/*
 * Stand-in for the platform: saves records, each to the store of its own entity type.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            MemoryStore.save(dataEntity.getDataEntityType().getName(), dataEntity);
        }
        return dataEntities;
    }
}
