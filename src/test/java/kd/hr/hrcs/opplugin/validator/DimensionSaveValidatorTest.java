/*
 * Tests the save checks on dimensions: an enum dimension needs entry rows, and each row needs a
 * value, a display value and an order; only records that pass are stored.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.hr.hrcs.opplugin.OperationErrors;

class DimensionSaveValidatorTest {

    private static OperationResult save(String records) {
        return Runner.run("{operation: {form: 'hrcs_dimension', key: 'save', records: [" + records + "]}}");
    }

    @Test
    void enumDimensionNeedsEntries() {
        // 'gender' is enum with no rows and fails; 'dept' is not enum, so it needs none.
        OperationResult result = save("{number: 'gender', showtype: 'enum', entry: []}, {number: 'dept', showtype: 'basedata'},"
                + "{number: 'grade', showtype: 'enum', entry: [{value: 'A', displayvalue: {zh_CN: '甲'}, entryindex: 1}]}");
        assertEquals(Arrays.asList("0 请填写维度枚举值。"), OperationErrors.of(result));
        assertEquals(Arrays.asList("dept", "grade"), MemoryStore.query("hrcs_dimension").stream()
                .map(it -> it.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void eachEnumRowNeedsValueDisplayValueAndOrder() {
        OperationResult result = save("{number: 'level', showtype: 'enum', entry: ["
                + "{value: '1', displayvalue: {zh_CN: '一级'}, entryindex: 1}, {value: '', displayvalue: {en_US: 'Two'}}]}");
        // Row 2 has an empty value, a display value with only en_US and no entryindex, giving
        // three messages on record 0; the trailing spaces are part of the expected text.
        assertEquals(Arrays.asList("0 第2行维度值不能为空 ", "0 第2行维度显示值不能为空 ", "0 第2行顺序不能为空。"),
                OperationErrors.of(result));
    }
}
