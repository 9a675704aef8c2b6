package kd.isc.iscb.platform.core.api.parsers.model;

import kd.bos.openapi.common.constant.DataType;

/**
 * Maps integration type names to DataType. Several names share one DataType, such as string,
 * string2 and IERP_FILE all mapping to STRING. The mapping therefore cannot be reversed.
 */
public enum IscFieldType {
    INT("int",DataType.INTEGER), 
    DECIMAL("decimal",DataType.DECIMAL),
    DATETIME("datetime",DataType.DATE_TIME),
    BOOLEAN("boolean",DataType.BOOLEAN),
    STRING("string",DataType.STRING), 
    STRUCT("STRUCT",DataType.STRUCT),
    STRING2("string2",DataType.STRING),
    DOUBLE("double",DataType.DECIMAL),
    DATE("date",DataType.DATE),
    LONG("long",DataType.LONG),
    UNKNOWN("unknown",DataType.ANY),
    IERP_FILE("IERP_FILE",DataType.STRING);
    

    private final String typeName;

    private final DataType openApiFieldType;

    private IscFieldType(String typeName, DataType openApiFieldType) {
        this.typeName = typeName;
        this.openApiFieldType = openApiFieldType;
    }

    /**
     * This function returns the integration type corresponding to the given type
     * name
     * 
     * @param typeName the name of the type to be mapped
     * @return the integration type corresponding to the given type name
     */
    public static IscFieldType getIscTypeByTypeName(String typeName) {
        // The match ignores case and the first declared match wins, so "struct" gives STRUCT. A
        // null or unknown name gives UNKNOWN.
        for (IscFieldType type : IscFieldType.values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return IscFieldType.UNKNOWN;
    }

    /**
     * This function returns the type name of the integration field type
     * 
     * @return the type name of the integration field type
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * This function returns the open api field type of the integration field type
     * 
     * @return the open api field type of the integration field type
     */
    public DataType getOpenApiFieldType() {
        return openApiFieldType;
    }

}
