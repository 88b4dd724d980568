package kd.hr.hrcs.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperationResult;

/**
 * An operation's errors as "record index + message", for the tests' assertions.
 */
public final class OperationErrors {

    public static List<String> of(OperationResult result) {
        return result.getAllErrorInfo().stream().map(it -> it.getRowIndex() + " " + it.getMessage()).collect(Collectors.toList());
    }
}
