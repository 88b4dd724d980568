/*
 * Stand-in for the platform: the runner. It does the platform's part and no more: reads one JSON file (the platform's
 * data, entity types, SQL rows, settings and one operation), runs the operation through executeOperate and prints the
 * result, the option variables afterwards, the records asked for, and what was logged or sent. README shows the format.
 */
package kd.bos.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.Journal;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.lang.Lang;
import kd.bos.orm.MemoryStore;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Runner {

    private static OperateOption lastOption;

    private static DynamicObject[] lastRecords;

    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        JSONObject input = JSON.parseObject(json);
        OperationResult result = run(json);
        System.out.println("success: " + result.isSuccess());
        if (result.getMessage() != null) {
            System.out.println("message: " + result.getMessage());
        }
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            String record = error.getRowIndex() < lastRecords.length ? " " + show(lastRecords[error.getRowIndex().intValue()]) : "";
            System.out.println("error [" + error.getLevel() + "] record " + error.getRowIndex() + record + ": " + error.getMessage());
        }
        System.out.println("success pk ids: " + result.getSuccessPkIds());
        System.out.println("option afterwards: " + show(lastOption.getVariables()));
        System.out.println("custom data: " + show(result.getCustomData()));
        for (Object entity : input.getJSONArray("print") == null ? new JSONArray() : input.getJSONArray("print")) {
            System.out.println("store " + entity + ":");
            for (DynamicObject record : MemoryStore.query(String.valueOf(entity))) {
                System.out.println("  " + show(record));
            }
        }
        for (String entry : Journal.entries()) {
            System.out.println("kept " + entry);
        }
    }

    /**
     * Resets the stand-in, loads the input's platform data and runs its operation.
     */
    public static OperationResult run(String json) {
        JSONObject input = JSON.parseObject(json, Feature.OrderedField);
        JSONObject settings = section(input, "settings");
        RequestContext.get().setLang(Lang.valueOf(settings.getString("lang") == null ? "zh_CN" : settings.getString("lang")));
        InteServiceHelper.setEnabledLang(settings.getObject("enabledLangs", Map.class));
        PermCommonUtil.setEnablePermLog(settings.getBooleanValue("permLog"));
        Journal.clear();
        EntityMetadataCache.reset();
        JSONObject types = section(input, "entityTypes");
        types.forEach((entity, properties) -> {
            MainEntityType type = new MainEntityType(entity);
            ((JSONObject) properties).forEach((name, column) -> type.addProperty(new DynamicProperty(name, String.valueOf(column))));
            EntityMetadataCache.register(type);
        });
        MemoryStore.clear(maxId(input));
        JSONObject data = section(input, "data");
        data.forEach((entity, records) -> toRecords(entity, (JSONArray) records).forEach(record -> MemoryStore.save(entity, record)));
        DB.reset(input.getObject("sql", Map.class));
        JSONObject operation = input.getJSONObject("operation");
        lastOption = OperateOption.create();
        JSONObject option = section(operation, "option");
        option.forEach((name, value) -> lastOption.setVariableValue(name, value instanceof String ? (String) value : JSON.toJSONString(value)));
        String form = operation.getString("form");
        lastRecords = toRecords(form, operation.getJSONArray("records")).toArray(new DynamicObject[0]);
        return OperationServiceHelper.executeOperate(operation.getString("key"), form, lastRecords, lastOption);
    }

    private static JSONObject section(JSONObject json, String name) {
        return json.getJSONObject(name) == null ? new JSONObject() : json.getJSONObject(name);
    }

    public static OperateOption lastOption() {
        return lastOption;
    }

    private static List<DynamicObject> toRecords(String entity, JSONArray records) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        MainEntityType recordType = type == null ? new MainEntityType(entity) : type;
        return records.stream().map(record -> toRecord(recordType, (JSONObject) record)).collect(Collectors.toList());
    }

    private static DynamicObject toRecord(MainEntityType type, JSONObject json) {
        DynamicObject record = new DynamicObject(type);
        json.forEach((name, value) -> record.set(name, toValue(value)));
        return record;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.keySet().stream().allMatch(key -> key.matches("[a-z]{2}_[A-Z]{2}|GLang"))) {
                OrmLocaleValue text = new OrmLocaleValue();
                json.forEach((lang, langText) -> text.put(lang, String.valueOf(langText)));
                return text;
            }
            return toRecord(null, json);
        }
        if (value instanceof JSONArray && ((JSONArray) value).stream().allMatch(JSONObject.class::isInstance)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((JSONArray) value).forEach(row -> rows.add(toRecord(null, (JSONObject) row)));
            return rows;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).stream().map(Runner::toValue).collect(Collectors.toList());
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static long maxId(Object json) {
        long max = 0L;
        if (json instanceof JSONObject) {
            Object id = ((JSONObject) json).get("id");
            if (id instanceof Number) {
                max = ((Number) id).longValue();
            }
            for (Object value : ((JSONObject) json).values()) {
                max = Math.max(max, maxId(value));
            }
        } else if (json instanceof JSONArray) {
            for (Object value : (JSONArray) json) {
                max = Math.max(max, maxId(value));
            }
        }
        return max;
    }

    private static String show(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>(16);
            ((DynamicObject) value).getValues().forEach((name, item) -> map.put(name, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>(((List<?>) value).size());
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }
}
