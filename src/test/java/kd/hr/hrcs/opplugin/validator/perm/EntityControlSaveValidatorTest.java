/*
 * Tests saving entity control rules, whose rows bind a property key to a dimension and an auth
 * range, under a plain save and under the import types 'new' and 'update'. Each record's problems
 * are joined into one message prefixed by its entity, and the save leaves a change log of before
 * and after rows in the option variable 'entityCtrlModels', read by models.
 */
package kd.hr.hrcs.opplugin.validator.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Runner;

class EntityControlSaveValidatorTest {

    // biz_person: three fields, "age" without a column; stored rule 10 holds row 11 (name, d1, range 1);
    // d2 is disabled; biz_dyn (dynamic form) has a virtual-field configuration, biz_virt has none, biz_gone has no type
    private static final String DATA = "'entityTypes':{'biz_person':{'name':'fname','gender':'fgender','age':''},"
            + "'biz_org':{'number':'fnumber'}},'data':{'bos_entityobject':[" + obj("biz_person", "BillFormModel") + ","
            + obj("biz_org", "BaseFormModel") + "," + obj("biz_dyn", "DynamicFormModel") + ","
            + obj("biz_virt", "VirtualEntityModel") + "," + obj("biz_gone", "BillFormModel") + "],"
            + "'hrcs_dimension':[{'id':1,'number':'d1','name':'Org','enable':'1'},"
            + "{'id':2,'number':'d2','name':'Dept','enable':'0'},{'id':3,'number':'d3','name':'Post','enable':'1'}],"
            + "'hrcs_dynaformctrl':[{'id':20,'entitytype':{'id':'biz_dyn'},'entryentity':[{'id':21,'propkey':'x'}]}],"
            + "'hrcs_entityctrl':[" + rule(10, "biz_person", row(11, "name", 1, "1")) + "]}";

    private static String obj(String number, String modelType) {
        return "{'id':'" + number + "','number':'" + number + "','modeltype':'" + modelType + "'}";
    }

    private static String rule(long id, String entity, String... rows) {
        return "{'id':" + id + ",'entitytype':{'id':'" + entity + "','number':'" + entity + "'},'entryentity':["
                + String.join(",", rows) + "]}";
    }

    /**
     * The dimension's number and name follow its id as in DATA's hrcs_dimension, e.g. 1 gives 'd1'
     * and 'Org'; ismust is always false.
     */
    private static String row(long id, String propKey, int dim, String authRange) {
        return "{'id':" + id + ",'propkey':'" + propKey + "','dimension':{'id':" + dim + ",'number':'d" + dim
                + "','name':'" + (dim == 1 ? "Org" : dim == 2 ? "Dept" : "Post") + "'},'authrange':'" + authRange
                + "','ismust':false}";
    }

    private static OperationResult save(String importType, String... records) {
        String option = importType == null ? "{}" : "{'importtype':'" + importType + "'}";
        // Every single quote becomes a double quote, so no value here may contain an apostrophe.
        return Runner.run(("{" + DATA + ",'operation':{'form':'hrcs_entityctrl','key':'save','option':" + option
                + ",'records':[" + String.join(",", records) + "]}}").replace('\'', '"'));
    }

    private static String models() {
        return Runner.lastOption().getVariableValue("entityCtrlModels");
    }

    private static List<String> errors(OperationResult result) {
        return result.getAllErrorInfo().stream().map(it -> it.getRowIndex() + ":" + it.getMessage())
                .collect(Collectors.toList());
    }

    private static void assertJson(String expected, String actual) {
        // Parsing both sides compares structure, so key order and spacing in the expected text do
        // not matter.
        assertEquals(JSON.parse(expected.replace('\'', '"')), JSON.parse(actual));
    }

    @Test
    void saveLogsNewAndChangedRules() {
        // A new rule is logged as type 4010 with no before rows.
        OperationResult result = save(null, rule(0, "biz_org", row(0, "number", 1, "1")));
        assertTrue(result.isSuccess());
        assertJson("[{'entity':'biz_org','logType':4010,'beforeEntryRows':[],'afterEntryRows':"
                + "[{'propKey':'number','dimensionName':'Org','authRange':'1','isMust':false}]}]", models());

        assertTrue(save(null, rule(10, "biz_person", row(11, "name", 1, "2"))).isSuccess());
        assertJson("[{'entity':'biz_person','logType':4015,"
                + "'beforeEntryRows':[{'propKey':'name','dimensionName':'Org','authRange':'1','isMust':false}],"
                + "'afterEntryRows':[{'propKey':'name','dimensionName':'Org','authRange':'2','isMust':false}]}]", models());

        // Every run seeds the store from DATA again, so row 11's stored range is back to 1 and
        // nothing changed, giving an empty log.
        assertTrue(save(null, rule(10, "biz_person", row(11, "name", 1, "1"))).isSuccess());
        assertEquals("[]", models());
    }

    @Test
    void rowRulesJoinInOneMessageAndImportAddsDisabledAndDuplicate() {
        // Rows: 'name' on disabled d2, 'nick' which is not a field, 'name' again, then 'age' (no
        // column) with ranges 1 and 2.
        String record = rule(0, "biz_person", row(0, "name", 2, "2"), row(0, "nick", 1, "2"),
                row(0, "name", 1, "2"), row(0, "age", 1, "1"), row(0, "age", 1, "2"));
        OperationResult result = save(null, record);
        assertFalse(result.isSuccess());
        // A plain save reports only the missing field and the 'age' row with range 1; the disabled
        // dimension and the repeated fields pass.
        assertEquals(Arrays.asList("0:【biz_person】字段nick不存在。“age”字段的控权范围应设置为“基础资料选择范围”。"), errors(result));

        // An import type adds the disabled dimension and the repeats, all in row order.
        assertEquals(Arrays.asList("0:【biz_person】维度编码“d2”已禁用，不允许导入。字段nick不存在。存在重复的业务对象字段“name”，请检查。"
                + "“age”字段的控权范围应设置为“基础资料选择范围”。存在重复的业务对象字段“age”，请检查。"),
                errors(save("update", record)));
    }

    @Test
    void importNewRefusesStoredFieldAndImportKeepsStoredRowFieldAndDimension() {
        String addName = rule(0, "biz_person", row(0, "gender", 1, "1"), row(0, "name", 3, "1"));
        // 'new' refuses 'name' because stored rule 10 already has it, while 'update' accepts the
        // row.
        assertEquals(Arrays.asList("0:【biz_person】存在重复的业务对象字段“name”，请检查。"), errors(save("new", addName)));
        assertTrue(save("update", addName).isSuccess());

        String changed = rule(10, "biz_person", row(11, "gender", 3, "1"));
        // Under 'update', stored row 11 may not change its field or dimension; the message names
        // the row id and ends with a newline.
        assertEquals(Arrays.asList("0:【biz_person】不允许更新内码“11”的字段、维度。如需更改，请在系统删除记录后再更新。\n"),
                errors(save("update", changed)));
        assertEquals(Arrays.asList("0:【biz_person】不允许更新内码“11”的维度。如需更改，请在系统删除记录后再更新。\n"),
                errors(save("update", rule(10, "biz_person", row(11, "name", 3, "1")))));
        assertTrue(save(null, changed).isSuccess());
    }

    @Test
    void aRowWithoutDimensionIsSkippedAndLaterRecordsAreChecked() {
        // The row without a dimension is skipped without an error, and record 1 is still checked
        // after record 0 passes.
        OperationResult result = save(null, rule(0, "biz_org", "{'id':0,'propkey':'x'}", row(0, "number", 1, "1")),
                rule(0, "biz_person", row(0, "nick", 1, "1")));
        assertEquals(Arrays.asList("1:【biz_person】字段nick不存在。"), errors(result));
        assertJson("[{'entity':'biz_org','logType':4010,'beforeEntryRows':[],'afterEntryRows':"
                + "[{'propKey':'number','dimensionName':'Org','authRange':'1','isMust':false}]}]", models());
    }

    @Test
    void entityNeedsVirtualFieldConfigurationOrType() {
        OperationResult result = save(null, rule(0, "biz_virt", row(0, "x", 1, "1")),
                rule(0, "biz_dyn", row(0, "x", 1, "1")), rule(0, "biz_gone", row(0, "x", 1, "1")));
        // biz_virt has no row in hrcs_dynaformctrl and is refused; biz_dyn has one; biz_gone has
        // an entity object but no type in entityTypes.
        assertEquals(Arrays.asList("0:请在“虚字段数据控权配置”中维护相关数据，以配置属性。", "2:不存在业务对象.编码=?的业务对象。"),
                errors(result));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("biz_dyn", JSON.parseArray(models()).getJSONObject(0).getString("entity"));
    }
}
