/*
 * Immutable node of a parameter tree parsed from an OpenAPI document. It holds a name,
 * description, required flag, type name and array flag, plus default and example values. It also
 * holds the child fields of an object and a list of required names.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.List;

/**
 * OpenAPI 文档中的一个参数或字段，type 为文档中的类型名，children 为对象的下级字段
 */
public class SwaggerField {
    private final String name;
    private final String description;
    private final boolean required;
    private final String type;
    private final boolean isArray;
    /**
     * Default and example values are kept as untyped Objects; nothing in this class converts them
     * to the declared type.
     */
    private final Object defaultValue;
    private final Object exampleValue;
    /**
     * The children and required-name lists are stored exactly as given. Whoever builds the field
     * therefore decides whether they are null, empty or shared with other code.
     */
    private final List<SwaggerField> children;
    private final List<String> requiredNames;

    public SwaggerField(String name, String description, boolean required, String type, boolean isArray,
            Object defaultValue, Object exampleValue, List<SwaggerField> children, List<String> requiredNames) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.type = type;
        this.isArray = isArray;
        this.defaultValue = defaultValue;
        this.exampleValue = exampleValue;
        this.children = children;
        this.requiredNames = requiredNames;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public String getType() {
        return type;
    }

    public boolean isArray() {
        return isArray;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object getExampleValue() {
        return exampleValue;
    }

    public List<SwaggerField> getChildren() {
        return children;
    }

    public List<String> getRequiredNames() {
        return requiredNames;
    }
}
