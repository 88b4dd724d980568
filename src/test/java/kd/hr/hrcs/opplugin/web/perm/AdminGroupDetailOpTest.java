/*
 * Tests the admin group detail save on the example file, which carries the stored data, the
 * settings and one save operation whose option 'saveVar' holds the edits. Each test loads the file
 * fresh, changes saveVar, the first record or the settings in place, runs it, and checks the
 * stored tables, the returned custom data and the Journal entries of notices, operation logs and
 * perm logs. The edits are written in two transactions, and the tests show that writes of the
 * first stay when the second fails.
 */
package kd.hr.hrcs.opplugin.web.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.Journal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;

/**
 * The example file: group G (10, level 3) with descendant S (11) is edited in every section.
 */
class AdminGroupDetailOpTest {

    /**
     * The whole parsed example; run serializes it again, so changes made through saveVar and
     * record reach the operation.
     */
    private JSONObject input;

    private JSONObject saveVar;

    private JSONObject record;

    @BeforeEach
    void loadExample() throws IOException {
        // OrderedField keeps the file's key order when the object is written back out.
        input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/admingroup-save.json")), StandardCharsets.UTF_8), Feature.OrderedField);
        JSONObject operation = input.getJSONObject("operation");
        saveVar = operation.getJSONObject("option").getJSONObject("saveVar");
        record = operation.getJSONArray("records").getJSONObject(0);
    }

    private OperationResult run() {
        return Runner.run(input.toJSONString());
    }

    /**
     * Each stored record as its fields' values joined by "|", sorted.
     */
    private static List<String> rows(String entity, String... fields) {
        return MemoryStore.query(entity).stream().map(row -> Arrays.stream(fields).map(field -> fieldText(row, field))
                .collect(Collectors.joining("|"))).sorted().collect(Collectors.toList());
    }

    private static String fieldText(DynamicObject row, String field) {
        // An entry collection becomes the list of its rows' org values, such as [501]; any other
        // field is read as a string.
        return "entryentity".equals(field) ? row.getDynamicObjectCollection(field).stream().map(it -> it.getString("org"))
                .collect(Collectors.toList()).toString() : row.getString(field);
    }

    private static DynamicObject group10() {
        // Fails with an index error if group 10 is missing.
        return MemoryStore.query("perm_admingroup", new QFilter("id", "=", 10)).get(0);
    }

    private static boolean kept(String start) {
        // Matches by prefix, so the tail of a long entry need not be spelled out.
        return Journal.entries().stream().anyMatch(it -> it.startsWith(start));
    }

    @Test
    void savesTheEditNotifiesAdminsAndLogs() {
        OperationResult result = run();
        assertTrue(result.isSuccess());
        // The last key is built from group id 10 and carries that group's handling-range baseline.
        assertEquals(new HashSet<>(Arrays.asList("sysTreeRightRoot", "Current_AppData", "org_change", "orgTreeRightRoot", "bu_change",
                "orignBuData10")), result.getCustomData().keySet());
        DynamicObject group = group10();
        assertEquals("人事管理员组（华南）|人事与招聘", group.getString("name") + "|" + group.getString("description"));
        // Admins 7 and 8 get a change notice.
        assertTrue(kept("message: to [7, 8]: 权限变更通知"));
        assertTrue(kept("operation log: hrcs/hrcs_admingroupdetail 修改: 管理员组G保存成功。"));
        // the after-image leaves out the unchanged number
        assertTrue(kept("perm log: {\"op\":\"save\",\"op_item_name\":\"人事管理员组（华南）\",\"after_data\":\"{\\\"name\\\""));
    }

    @Test
    void newGroupTakesLongNumberSchemeAndTypeFromParent() {
        // Turns the edit into a new group 20 numbered N with no other edits, and turns the perm
        // log off.
        saveVar.clear();
        saveVar.fluentPut("isAddNew", "true").fluentPut("number", "N");
        record.fluentPut("usergroup", 20).fluentPut("number", "N");
        input.getJSONObject("settings").put("permLog", false);
        OperationResult result = run();
        assertTrue(result.isSuccess());
        assertTrue(result.getCustomData().isEmpty());
        // Group 20 gets long number R.A.N, level 3, admin scheme 900, admin type 901 and parent 2.
        assertEquals(Arrays.asList("20|R.A.N|3|900|901|2"),
                rows("perm_admingroup", "id", "longnumber", "level", "adminscheme", "admintype", "parent").stream()
                        .filter(it -> it.startsWith("20|")).collect(Collectors.toList()));
        // With the perm log off and no notice, the operation log is the only entry.
        assertEquals(Arrays.asList("operation log: hrcs/hrcs_admingroupdetail 新增: 管理员组N保存成功。"), Journal.entries());
    }

    @Test
    void removalsReachDescendantsAndDescendantsLoseWhatTheGroupLacks() {
        // sibling 12 (R.A.GX) is no descendant of G (R.A.G)
        input.getJSONObject("data").getJSONArray("perm_admingroup").add(new JSONObject().fluentPut("id", 12).fluentPut("longnumber", "R.A.GX"));
        input.getJSONObject("data").getJSONArray("perm_admingroupfunperm").add(JSON.parseObject("{\"usergroup\": 12, \"app\": \"hr\", \"entitynum\": \"hrpi_person\", \"permitem\": \"edit\"}"));
        assertTrue(run().isSuccess());
        // G and S keep their views; 12 keeps its edit, since R.A.GX is not under R.A.G.
        assertEquals(Arrays.asList("10|hr|hbss_org|view", "10|hr|hrpi_person|view", "11|hr|hrpi_person|view", "12|hr|hrpi_person|edit"),
                rows("perm_admingroupfunperm", "usergroup", "app", "entitynum", "permitem"));
        assertEquals(Arrays.asList("10|hr", "10|tsc", "11|hr"), rows("perm_admingroupapp", "usergroup", "app"));
        assertEquals(Arrays.asList("10|201", "10|204", "11|201"), rows("hrcs_admingroupfile", "admingroup", "org"));
    }

    @Test
    void descendantOrgRangesMustLieUnderTheGroupsOrgsByLongNumber() {
        assertTrue(run().isSuccess());
        // 302 left the group: S's 3021 (100!302!3021) goes, its 3011 (100!301!3011) stays
        assertEquals(Arrays.asList("10|301", "10|303", "11|3011"), rows("hrcs_admingrouporg", "admingroup", "adminorg"));
        // At level 2 the org-range edit is not written, while the name edit of the earlier
        // transaction is, and no org_change key is returned.
        record.put("level", 2);
        OperationResult result = run();
        assertEquals(Arrays.asList("10|301", "10|302", "11|3011", "11|3021"), rows("hrcs_admingrouporg", "admingroup", "adminorg"));
        // the first transaction had ended, so its writes stay
        assertEquals("人事管理员组（华南）", group10().getString("name"));
        assertFalse(result.getCustomData().containsKey("org_change"));
    }

    @Test
    void handlingRangesFollowTheFormAndShrinkDescendants() {
        OperationResult result = run();
        // 401 lost 502 (also in S), 402 is new for G only, 403 left the form (gone from G and S)
        assertEquals(Arrays.asList("10|401|[501]", "10|402|[503]", "11|401|[501]"),
                rows("hrcs_admingroupfunc", "admingroup", "bucafunc", "entryentity"));
        // The returned baseline maps each of G's handling functions to its org list.
        assertEquals("{\"401\":[501],\"402\":[503]}", result.getCustomData().get("orignBuData10"));
    }

    @Test
    void aFailureUndoesItsTransactionAndReportsSaveFailed() throws IOException {
        // first transaction: an entry without app|entity|permitem parts
        saveVar.put("sys_add_ids", "[\"bad\"]");
        // The bad entry fails the first transaction: the result carries the generic message and no
        // custom data, the five function-permission rows and the old name remain, and only the
        // failure log is written.
        OperationResult result = run();
        assertFalse(result.isSuccess());
        assertEquals("保存失败。", result.getMessage());
        assertNull(result.getCustomData());
        assertEquals(5, MemoryStore.query("perm_admingroupfunperm").size());
        assertEquals("人事管理员组", group10().getString("name"));
        assertEquals(Arrays.asList("operation log: hrcs/hrcs_admingroupdetail 修改: 管理员组G保存失败。"), Journal.entries());
        // a new group: its insert joined the first transaction and is undone with it
        record.fluentPut("usergroup", 20).fluentPut("number", "N");
        saveVar.put("isAddNew", "true");
        assertEquals("保存失败。", run().getMessage());
        assertTrue(MemoryStore.query("perm_admingroup", new QFilter("id", "=", 20)).isEmpty());

        // second transaction: a handling-range type in the baseline that has no stored record
        loadExample();
        // A baseline entry for function 402, which no stored record has, fails the second
        // transaction.
        saveVar.put("orignBuData10", "{\"402\":[501]}");
        result = run();
        assertEquals("保存失败。", result.getMessage());
        // The org ranges keep their seeded values.
        assertEquals(Arrays.asList("10|301", "10|302", "11|3011", "11|3021"), rows("hrcs_admingrouporg", "admingroup", "adminorg"));
        // the first transaction had ended, so its writes stay
        assertEquals("人事管理员组（华南）", group10().getString("name"));
        assertTrue(kept("operation log: hrcs/hrcs_admingroupdetail 修改: 管理员组G保存失败。"));
    }

    @Test
    void emptySaveVarSavesNothing() {
        // An empty saveVar writes nothing, returns no custom data and leaves the Journal empty,
        // yet succeeds.
        input.getJSONObject("operation").getJSONObject("option").put("saveVar", "");
        OperationResult result = run();
        assertTrue(result.isSuccess());
        assertNull(result.getCustomData());
        assertEquals(5, MemoryStore.query("perm_admingroupfunperm").size());
        assertTrue(Journal.entries().isEmpty());
    }
}
