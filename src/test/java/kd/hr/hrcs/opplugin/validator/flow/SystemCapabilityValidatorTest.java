/*
 * Tests the save checks on the parameter rows of system capabilities. entityTypes gives
 * hrpi_person one field, 'gender', so an input row's object property is looked up among that
 * entity's fields; rows are numbered from 1 within each parameter list.
 */
package kd.hr.hrcs.opplugin.validator.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Runner;
import kd.hr.hrcs.opplugin.OperationErrors;

class SystemCapabilityValidatorTest {

    private static final String PERSON = "{number: 'hrpi_person', name: '人员'}";

    private static OperationResult save(String records) {
        return Runner.run("{entityTypes: {hrpi_person: {gender: 'fgender'}}, operation: {form: 'hrcs_syscapability',"
                + "key: 'save', records: [" + records + "]}}");
    }

    @Test
    void enumInputRowNeedsABusinessObject() {
        OperationResult result = save("{inparam: [{inparamtype: 'string'}, {inparamtype: 'enum'}]},"
                + "{inparam: [{inparamtype: 'enum', inparambizobject: " + PERSON + ", inobjectproperty: 'gender'}],"
                + "outparam: [{outparamtype: 'bizObject', outparambizobject: " + PERSON + "}]}");
        // Record 0's string row needs nothing, but its enum row has no business object; record 1
        // is complete and is stored as 100001.
        assertEquals(Arrays.asList("0 请输入第2行业务对象字段。"), OperationErrors.of(result));
        assertEquals(Arrays.asList(100001L), result.getSuccessPkIds());
    }

    @Test
    void rowFieldsByTypeAndThePropertyOfTheBusinessObject() {
        OperationResult result = save("{inparam: [{inparamtype: 'enum', inparambizobject: " + PERSON + "}]},"
                + "{inparam: [{inparamtype: 'bizObject'}]}, {outparam: [{outparamtype: 'enum'}, {outparamtype: 'bizObject'}]},"
                + "{inparam: [{inparamtype: 'enum', inparambizobject: " + PERSON + ", inobjectproperty: 'gender'},"
                + "{inparamtype: 'enum', inparambizobject: " + PERSON + ", inobjectproperty: 'age', inobjectpropertyname: '年龄'}]}");
        // Record 2's enum output row passes, so an enum output row needs no object; record 3's
        // 'age' is missing from hrpi_person and is named by its inobjectpropertyname and the
        // entity name.
        assertEquals(Arrays.asList("0 输入参数第[1]行的业务对象属性字段不能为空", "1 请输入第1行业务对象字段。",
                "2 请检查输出参数第2行的业务对象字段是否为空。", "3 输入参数第[2]行的对象属性字段[年龄]在业务对象[人员]中不存在"),
                OperationErrors.of(result));
    }
}
