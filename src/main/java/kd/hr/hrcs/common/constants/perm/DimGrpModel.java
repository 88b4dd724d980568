/*
 * Gathers the dimensions of one dimension group together with the group's order, and RoleSaveOp
 * writes one dims row per dimension that carries the group and seq.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.HashMap;
import java.util.Map;

/**
 * 维度组: its order among the groups and its dimensions by dimension number.
 */
public class DimGrpModel {

    private String dimGroup;

    private int seq;

    /**
     * Keyed by dimension number, so a second dimension with the same number replaces the first.
     */
    private final Map<String, DimModel> dimMap = new HashMap<>();

    public String getDimGroup() {
        return dimGroup;
    }

    public void setDimGroup(String dimGroup) {
        this.dimGroup = dimGroup;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Map<String, DimModel> getDimMap() {
        return dimMap;
    }
}
