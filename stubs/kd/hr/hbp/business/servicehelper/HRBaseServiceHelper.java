/*
 * Stand-in for the platform: reads and writes one entity's records in the store. query with a field list hands back
 * the id and the fields it names (a dotted name keeps its first part whole); the other reads hand back whole records.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(QFilter[] filters) {
        return MemoryStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(filters);
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = new DynamicObject(rows[i].getDataEntityType());
            row.set("id", rows[i].get("id"));
            for (String field : fields.split(",")) {
                String name = field.trim().split("\\.")[0];
                row.set(name, rows[i].get(name));
            }
            rows[i] = row;
        }
        return rows;
    }

    /**
     * The field list is ignored, so this gives the whole first matching record, unlike the
     * platform, which loads only the named fields.
     */
    public DynamicObject queryOne(String fields, QFilter filter) {
        return loadDynamicObject(filter);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(MemoryStore.query(entityName, filters));
        return rows;
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return MemoryStore.query(entityName, filter).stream().findFirst().orElse(null);
    }

    public DynamicObject generateEmptyDynamicObject() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return new DynamicObject(type == null ? new MainEntityType(entityName) : type);
    }

    /**
     * Both arguments are ignored, unlike the platform, which builds the named entry's collection
     * for the record's type.
     */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dataEntity, String entryName) {
        return new DynamicObjectCollection();
    }

    public Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            MemoryStore.save(entityName, dataEntity);
        }
        return dataEntities;
    }

    public Object[] save(DynamicObjectCollection dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public void updateOne(DynamicObject dataEntity) {
        MemoryStore.save(entityName, dataEntity);
    }

    public void deleteByFilter(QFilter[] filters) {
        MemoryStore.delete(entityName, filters);
    }
}
