/*
 * Tests the role save that turns the option's permission payload into stored rows for role 9:
 * function permissions, dimensions per business-control function, data permissions with their org,
 * dimension, rule and disabled-property entries, field permissions, and open and assign scopes.
 * save fixes most of the payload and varies the function permissions, the dimension map of
 * function 1 and the function of the org row. The tests expect a failed save to leave no rows.
 */
package kd.hr.hrcs.opplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class RoleSaveOpTest {

    // role 9; business-control functions 1 and 2 of app a; dimensions 5 (checkbox) and 6
    private static final String DATA = "data: {hrcs_role: [{id: 9, number: 'r1'}],"
            + "hrcs_bucafunc: [{id: 1, name: 'F1', app: 'a'}, {id: 2, name: 'F2', app: 'a'}],"
            + "hrcs_dimension: [{id: 5, number: 'd5', showtype: 'checkbox', entry: [{id: 51, value: 'x'}]},"
            + "{id: 6, number: 'd6', showtype: 'tree'}]}";

    private static final String PERMS = "{appId: 'a', entityNumber: 'e', permItemId: 'p1'}, {appId: 'a', entityNumber: 'f', permItemId: 'p3'}";

    private static final String D5 = "'5': {dimId: '5', dimensionNumber: 'd5'}";

    private static OperationResult save(String funPerms, String dims, String orgBuCaFunc) {
        // Function 1 gets the disabled property, the dimension group on d5 with value x in
        // structure project 3, and rule r2; function 2 gets the excluded group on d6 with all set,
        // and rule r1 over p2 and p1.
        return Runner.run("{" + DATA + ", operation: {form: 'hrcs_role', key: 'save', records: [{id: 9, number: 'r1'}],"
                + "option: {roleContext: {appId: 'a'}, role: {id: '9'}, funPerms: [" + funPerms + "],"
                + "disabledAuthProperties: [{buCaFunc: '1', dimId: '5', appId: 'a', entityNumber: 'e', propertyKey: 'p'}],"
                + "buOrgs: [{buCaFunc: '" + orgBuCaFunc + "', orgId: '7', includeSub: true}],"
                + "dimGrps: [{buCaFunc: '1', groupId: 1, index: 1, dimId: 5, dimNumber: 'd5', dimValueItems: [{dimVale: 'x', structProjectId: '3'}]}],"
                + "excludeDimGrps: [{buCaFunc: '2', groupId: 2, index: 2, dimId: 6, dimNumber: 'd6', all: true, dimValueItems: []}],"
                + "dataRules: [{buCaFunc: '2', appId: 'a', entityNumber: 'e', dataRuleId: 'r1', permItemIds: ['p2', 'p1']}],"
                + "baseDataRules: [{buCaFunc: '1', appId: 'a', entityNumber: 'e', dataRuleId: 'r2', propertyKey: 'org', propertyEntityNumber: 'bos_org'}],"
                + "fieldPerms: [{appId: 'a', entityNumber: 'e', propertyKey: 'salary', banRead: true}],"
                + "openScopes: [{orgId: '7', includeSub: true}], assignScopes: [{orgId: '8'}],"
                + "assignedHrBuCaDim: {'1': {" + dims + "}}}}}");
    }

    private static List<String> rows(List<DynamicObject> records, String... fields) {
        // Each record's fields are joined by spaces and sorted, so the order of storage does not
        // matter.
        return records.stream().map(record -> Arrays.stream(fields).map(record::getString).collect(Collectors.joining(" ")))
                .sorted().collect(Collectors.toList());
    }

    private static List<String> rows(String entity, String... fields) {
        return rows(MemoryStore.query(entity), fields);
    }

    @Test
    void saveStoresThePermissionsAndAResaveDropsWhatIsGone() {
        OperationResult result = save(PERMS + ", {appId: 'a', entityNumber: 'e', permItemId: 'p2'}",
                D5 + ", '6': {dimId: '6', dimensionNumber: 'd6'}", "1");
        assertTrue(result.isSuccess());
        // The success id is compared as the string "9".
        assertEquals(Collections.singletonList("9"), result.getSuccessPkIds());
        assertEquals(Arrays.asList("9 a e p1", "9 a e p2", "9 a f p3"), rows("hrcs_rolefuncperm", "role", "app", "entitytype", "permitem"));
        assertEquals(Arrays.asList("9 1 d5", "9 1 d6"), rows("hrcs_roledimension", "role", "bucafunc", "dimension.number"));
        DynamicObject func1 = MemoryStore.query("hrcs_roledataperm", new QFilter("bucafunc", "=", 1)).get(0);
        assertEquals(Arrays.asList("7 true"), rows(func1.getDynamicObjectCollection("orgs"), "org", "includesub"));
        assertEquals(Arrays.asList("false 1 5 0"), rows(func1.getDynamicObjectCollection("dims"), "exclude", "dimgroup", "dimension", "limit"));
        // Dimension values are keyed by the value and the structure project id joined by '#'.
        assertEquals(Collections.singleton("x#3"), JSON.parseObject(func1.getDynamicObjectCollection("dims").get(0).getString("dimvalues")).keySet());
        assertEquals(Arrays.asList("a e r2 org bos_org"), rows(func1.getDynamicObjectCollection("rules"), "app", "entitytype", "datarule", "propertykey", "propertyentity"));
        // The disabled property is stored as app, entity and property key run together: 'a' + 'e'
        // + 'p'.
        assertEquals(Arrays.asList("5 aep"), rows(func1.getDynamicObjectCollection("disabledprops"), "dimension", "property"));
        DynamicObject func2 = MemoryStore.query("hrcs_roledataperm", new QFilter("bucafunc", "=", 2)).get(0);
        // The excluded group with all set stores exclude true and limit 1, where group 1 stored
        // false and 0.
        assertEquals(Arrays.asList("true 2 6 1"), rows(func2.getDynamicObjectCollection("dims"), "exclude", "dimgroup", "dimension", "limit"));
        // Given as p2, p1, the items are stored as 'p1,p2'.
        assertEquals(Arrays.asList("r1 p1,p2"), rows(func2.getDynamicObjectCollection("rules"), "datarule", "permitems"));
        assertEquals(Arrays.asList("9 e salary 1 0"), rows("hrcs_rolefieldperm", "role", "entitytype", "field", "banread", "banwrite"));
        assertEquals(Arrays.asList("9 7 true"), rows("hrcs_roleopenscope", "role", "org", "includesub"));
        // An assign scope without includeSub stores false.
        assertEquals(Arrays.asList("9 8 false"), rows("hrcs_roleassignscope", "role", "org", "includesub"));

        // the re-save drops p2 and dimension 6 and keeps the other rows as they are
        List<String> kept = rows("hrcs_rolefuncperm", "id", "permitem");
        kept.removeIf(row -> row.endsWith("p2"));
        List<String> keptDim = rows(MemoryStore.query("hrcs_roledimension", new QFilter("dimension", "=", 5)), "id");
        // The re-save reuses the last option with p2 and dimension 6 removed and runs the
        // operation directly, so it works on the rows the first save left.
        OperateOption option = Runner.lastOption();
        option.setVariableValue("funPerms", "[" + PERMS + "]");
        option.setVariableValue("assignedHrBuCaDim", "{'1': {" + D5 + "}}");
        assertTrue(OperationServiceHelper.executeOperate("save", "hrcs_role", MemoryStore.query("hrcs_role").toArray(new DynamicObject[0]), option).isSuccess());
        assertEquals(kept, rows("hrcs_rolefuncperm", "id", "permitem"));
        assertEquals(keptDim, rows("hrcs_roledimension", "id"));
    }

    @Test
    void aFailedSaveIsUndoneAndReportsItsMessage() {
        OperationResult result = save(PERMS, D5 + ", '8': {dimId: '8', dimensionNumber: 'd8'}", "1");
        assertFalse(result.isSuccess());
        // Dimension d8 is not in DATA; the one error message also becomes the result's message, no
        // id succeeds and no rows are stored.
        assertEquals("角色保存失败：维度“d8”不存在。", result.getMessage());
        assertEquals(Arrays.asList("角色保存失败：维度“d8”不存在。"), result.getAllErrorInfo().stream().map(it -> it.getMessage()).collect(Collectors.toList()));
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(MemoryStore.query("hrcs_rolefuncperm").isEmpty());
        assertTrue(MemoryStore.query("hrcs_roledimension").isEmpty());
    }

    @Test
    void aNonNumericBusinessControlFunctionStopsTheSave() {
        // A function 'x' that is not a number ends the save with the number-parsing error's
        // message, and no rows are stored.
        OperationResult result = save(PERMS, D5, "x");
        assertFalse(result.isSuccess());
        assertEquals("For input string: \"x\"", result.getMessage());
        assertTrue(MemoryStore.query("hrcs_rolefuncperm").isEmpty());
    }
}
