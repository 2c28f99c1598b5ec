/*
 * Stand-in for the platform: one item of a combo field, its caption and its code.
 */
package kd.bos.entity;

public class ValueMapItem {

    private final String name;
    private final String value;

    public ValueMapItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
