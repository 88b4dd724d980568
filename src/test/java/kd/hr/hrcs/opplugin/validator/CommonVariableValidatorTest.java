/*
 * Tests the save and delete checks on common variables. Each test runs one operation through
 * Runner on a store seeded from STORED, then compares the errors, as record index and message, and
 * what is stored; a refused record is not written while the others in the batch are.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.hr.hrcs.opplugin.OperationErrors;

class CommonVariableValidatorTest {

    /**
     * Mapping 20 belongs to template version 50 (template 60) and uses variables 3 and 1; mapping
     * 21 belongs to version 51 (template 61), so variable 1 is used by two templates and variable
     * 3 by one.
     */
    private static final String STORED = "data: {hrcs_commonvariable: ["
            + "{id: 1, mainentity: 'person', name: {zh_CN: '工号', en_US: 'Employee No'}},"
            + "{id: 3, mainentity: 'depemp', name: {zh_CN: '部门'}}],"
            + "hrcs_keywordmapping: [{id: 20, contempid: 50, entryentity: [{variableid: 3}, {variableid: 1}]},"
            + "{id: 21, contempid: 51, entryentity: [{wordfield: 'blank'}, {variableid: 1}]}],"
            + "hrcs_contracttpl: [{id: 60, vid: 50, name: {zh_CN: '劳动合同'}}, {id: 61, vid: 51, name: {zh_CN: '保密协议'}}]}";

    private static List<String> names() {
        return MemoryStore.query("hrcs_commonvariable").stream().map(it -> it.getString("name")).collect(Collectors.toList());
    }

    @Test
    void saveRefusesANameThatAnotherVariableOfTheEntityHas() {
        OperationResult result = Runner.run("{" + STORED + ", operation: {form: 'hrcs_commonvariable', key: 'save',"
                + "option: {saveParam: 'person'}, records: [{mainentity: 'person', name: {zh_CN: '工号'}},"
                + "{mainentity: 'person', name: {zh_CN: '部门'}}]}}");
        // Record 0 repeats variable 1's name within 'person'; record 1 takes variable 3's name,
        // but that variable is under 'depemp', so record 1 saves.
        assertEquals(Arrays.asList("0 “变量名称”值“简体中文 工号” 已存在，请输入其他值。"), OperationErrors.of(result));
        assertEquals(Arrays.asList("工号", "部门", "部门"), names());
    }

    @Test
    void saveNamesTwoHitsAndSkipsItselfAndGLang() {
        OperationResult result = Runner.run("{" + STORED + ", operation: {form: 'hrcs_commonvariable', key: 'save',"
                + "option: {saveParam: 'person'}, records: [{mainentity: 'person', name: {zh_CN: '工号', en_US: 'Employee No'}},"
                + "{id: 1, mainentity: 'person', name: {zh_CN: '工号', en_US: 'Staff No'}},"
                + "{mainentity: 'person', name: {GLang: 'Employee No', zh_CN: '编号'}}]}}");
        // Record 0 clashes in both languages, and both are named in one message; record 1 is
        // variable 1, so its own stored name doesn't count; record 2's GLang value is not
        // reported.
        assertEquals(Arrays.asList("0 “变量名称”值“English Employee No，简体中文 工号” 已存在，请输入其他值。"), OperationErrors.of(result));
        assertEquals(2, result.getSuccessPkIds().size());
        assertEquals(1L, result.getSuccessPkIds().get(0));
    }

    @Test
    void deleteKeepsAVariableThatAKeywordMappingUses() {
        OperationResult result = Runner.run("{" + STORED + ", operation: {form: 'hrcs_commonvariable', key: 'delete',"
                + "option: {deleteParam: 'hrcs_contracttpl'}, records: [{id: 1, name: {zh_CN: '工号'}}, {id: 3, name: '部门'},"
                + "{id: 4, name: {zh_CN: '姓名'}}]}}");
        assertEquals(Arrays.asList("0 工号：删除失败，已被合同模板”劳动合同”、”保密协议”设置了取值关系。",
                "1 部门：删除失败，已被合同模板”劳动合同”设置了取值关系。"), OperationErrors.of(result));
        assertEquals(Arrays.asList("工号", "部门"), names());
        assertEquals(Arrays.asList(4L), result.getSuccessPkIds());
    }
}
