/*
 * Stand-in for the platform: the kinds of business a permission log entry records.
 */
package kd.bos.permission.log.enums;

public enum EnumPermBusiType {
    ADMINGROUPPERM_SAVE("admingroupperm_save");

    private final String busiType;

    EnumPermBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getBusiType() {
        return busiType;
    }
}
