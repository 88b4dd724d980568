/*
 * Tests the save checks on user permission files against stored users 5 (enabled) and 6
 * (forbidden) and files 100 (user 5 at org 9, active) and 101 (user 7 at org 9, inactive). file
 * builds a record carrying the user id, a name of 'u' plus the id, the org id and the import flag.
 */
package kd.hr.hrcs.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.hr.hrcs.opplugin.OperationErrors;

class UserPermFilesSaveValidatorTest {

    private static OperationResult save(String records) {
        return Runner.run("{data: {bos_user: [{id: 5, isforbidden: '0'}, {id: 6, isforbidden: '1'}],"
                + "hrcs_userpermfile: [{id: 100, user: {id: 5, name: '张三'}, org: {id: 9, name: '总部'}, permfileenable: '1'},"
                + "{id: 101, user: {id: 7, name: '王五'}, org: {id: 9, name: '总部'}, permfileenable: '0'}]},"
                + "operation: {form: 'hrcs_userpermfile', key: 'save', records: [" + records + "]}}");
    }

    private static String file(long user, long org, String importFlag) {
        return "{user: {id: " + user + ", name: 'u" + user + "'}, org: " + org + ", importflag: '" + importFlag + "'}";
    }

    @Test
    void saveRefusesAFileThatExistsAndSavesANewOne() {
        // User 5 at org 9 matches active file 100 and is refused with the stored names; forbidden
        // user 6 passes with an empty flag; record 2 is file 101 itself and updates it, and the
        // new file gets id 100001.
        OperationResult result = save(file(5, 9, "") + "," + file(6, 9, "") + ", {id: 101, user: 7, org: 9}");
        assertEquals(Arrays.asList("0 张三在总部已存在权限档案，状态为生效中，无需重复创建。"), OperationErrors.of(result));
        assertEquals(Arrays.asList(100L, 101L, 100001L), MemoryStore.query("hrcs_userpermfile").stream()
                .map(it -> it.getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void batchRepeatsForbiddenUsersAndInactiveFilesAreRefused() {
        // Both records for user 8 at org 10 are refused; forbidden user 6 is refused under the
        // import flag; user 7 at org 9 matches inactive file 101.
        OperationResult result = save(String.join(",", file(8, 10, ""), file(8, 10, ""), file(6, 9, "isPersonalizeData"), file(7, 9, "")));
        assertEquals(Arrays.asList("0 存在相同的用户和业务单元，请修改后再导入。", "1 存在相同的用户和业务单元，请修改后再导入。",
                "2 用户处于禁用状态，无法导入数据。",
                "3 “王五”在“总部”已存在权限档案，状态为已失效。请在列表中找到该权限档案，并点击“生效”按钮。"),
                OperationErrors.of(result));
    }

    @Test
    void personalisedImportFillsEmptyUserNames() {
        save(file(8, 9, "isPersonalizeData") + ", {user: {id: 9, name: 'u9'}, org: 9, username: 'kept'}");
        assertEquals(Arrays.asList("u8", "kept"), MemoryStore.query("hrcs_userpermfile").stream().map(it -> it.getString("username")).filter(Objects::nonNull).collect(Collectors.toList()));
        assertEquals("0", Runner.lastOption().getVariableValue("isPersonalizeData"));
    }
}
