/*
 * Stand-in for the platform: a property of an entity type; its alias is its database column, empty when it has none.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;

    private final String alias;

    public DynamicProperty(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
