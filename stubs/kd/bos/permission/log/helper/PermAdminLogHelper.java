/*
 * Stand-in for the platform: images of an admin group's permissions for the permission log, read from the store: the
 * group (perm_admingroup: number, name in the given language), its function permissions (perm_admingroupfunperm,
 * "app|entity|permitem") and its apps (perm_admingroupapp).
 */
package kd.bos.permission.log.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class PermAdminLogHelper {

    /**
     * 管理员组保存后的权限镜像; changedOnly: leave out the sections equal to those of preData (the image before).
     */
    public static String adminGroupPermSaveImage(long adminGroupId, String lang, boolean changedOnly, String preData) {
        Map<String, Object> image = new LinkedHashMap<>(8);
        for (DynamicObject group : MemoryStore.query("perm_admingroup", new QFilter("id", "=", adminGroupId))) {
            Object name = group.get("name");
            image.put("number", group.getString("number"));
            image.put("name", name instanceof ILocaleString ? ((ILocaleString) name).get(lang) : name);
        }
        image.put("funcperms", MemoryStore.query("perm_admingroupfunperm", new QFilter("usergroup", "=", adminGroupId))
                .stream().map(it -> it.getString("app") + "|" + it.getString("entitynum") + "|" + it.getString("permitem"))
                .sorted().collect(Collectors.toList()));
        image.put("apps", MemoryStore.query("perm_admingroupapp", new QFilter("usergroup", "=", adminGroupId))
                .stream().map(it -> it.getString("app")).sorted().collect(Collectors.toList()));
        if (changedOnly && preData != null && !preData.isEmpty()) {
            JSONObject pre = JSON.parseObject(preData);
            image.keySet().removeIf(key -> JSON.toJSONString(image.get(key)).equals(JSON.toJSONString(pre.get(key))));
        }
        return JSON.toJSONString(image);
    }
}
