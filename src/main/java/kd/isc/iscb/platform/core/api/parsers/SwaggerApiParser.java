/*
 * Loads an OpenAPI document written as YAML or JSON and turns each operation under paths into one
 * SwaggerModel, carrying its full URL, upper-cased HTTP method, query parameters, header
 * parameters, request body fields and response fields. parseMulti stores the loaded tree in root,
 * then walks paths and methods, and parseOperation hands each operation to the parameter, request
 * body and response helpers. Body and response schemas go through parseSchema, parseField and
 * resolveRef, which call one another to build nested SwaggerField trees. root is set by each
 * parseMulti call and read later by getServerUrl and resolveRef, so those helpers only work after
 * a document has been loaded.
 */
package kd.isc.iscb.platform.core.api.parsers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerField;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.util.dt.D;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class SwaggerApiParser implements ApiParser {

    /**
     * Tree of the document from the latest parseMulti call; getServerUrl reads its servers list
     * and resolveRef looks up components.schemas in it.
     */
    private Map<String, Object> root;

    /** 正在解析的引用：引用自身（直接或间接）的结构不再展开 */
    private final Set<String> resolving = new HashSet<>();

    @Override
    public Model parse(String apiDefinition) {
        return null;
    }

    @Override
    public List<Model> parseMulti(String apiDefinition) {

        // SafeConstructor limits the loaded tree to standard types (maps, lists, strings, numbers,
        // booleans) instead of arbitrary Java objects; JSON text loads the same way as YAML here.
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        root = yaml.load(apiDefinition);

        // 存储解析后的模型列表
        List<Model> swaggerModels = new ArrayList<>();

        // 解析paths
        Map<String, Object> paths = (Map<String, Object>) root.get("paths");
        // Each paths entry maps a path template such as /pets/{id} to an object keyed by method
        // name.
        for (Map.Entry<String, Object> entry : paths.entrySet()) {
            String path = entry.getKey();
            Map<String, Object> operations = (Map<String, Object>) entry.getValue();
            for (Map.Entry<String, Object> opEntry : operations.entrySet()) {
                String method = opEntry.getKey();
                // Only map values count as operations, so list or string entries under a path,
                // such as a path-level parameters list or a summary, are skipped.
                if (opEntry.getValue() instanceof Map) {
                    Map<String, Object> operation = (Map<String, Object>) opEntry.getValue();
                    // One model per path and method: a path with get and post yields two models,
                    // in the map's iteration order.
                    SwaggerModel swaggerModel = parseOperation(path, method, operation);
                    swaggerModels.add(swaggerModel);
                }
            }
        }

        return swaggerModels;
    }

    private SwaggerModel parseOperation(String path, String method, Map<String, Object> operation) {
        String url = getServerUrl() + path;

        // The same parameters list is read twice and split by its in value; parameters declared in
        // path or cookie match neither filter and are not kept.
        List<SwaggerField> urlParameters = parseUrlParams((List<Map<String, Object>>) operation.get("parameters"));
        List<SwaggerField> headers = parseHeaders((List<Map<String, Object>>) operation.get("parameters"));
        List<SwaggerField> requestBody = parseRequestBody((Map<String, Object>) operation.get("requestBody"));
        String httpMethod = method.toUpperCase();

        List<SwaggerField> responses = parseResponses((Map<String, Object>) operation.get("responses"));

        return new SwaggerModel(url, httpMethod, urlParameters, headers, requestBody, responses);
    }

    /**
     * Builds a flat field per parameter whose in value equals parameterType; a null list gives an
     * empty result, and null list elements are skipped.
     */
    private List<SwaggerField> parseParameters(List<Map<String, Object>> parameters, String parameterType) {
        List<SwaggerField> fields = new ArrayList<>();
        if (parameters != null) {
            for (Map<String, Object> parameter : parameters) {
                // 过滤掉null元素
                if (parameter != null && parameterType.equals(parameter.get("in"))) {
                    String name = D.s(parameter.get("name"));
                    String description = D.s(parameter.get("description"));
                    boolean required = D.x(parameter.get("required"));
                    String type = getType(parameter);
                    boolean isArray = isArray(parameter);
                    // The default comes from the parameter or its schema, while the example is
                    // taken only from the parameter itself; parameters never get sub-fields or a
                    // required list.
                    Object defaultValue = getDefaultValue(parameter);
                    SwaggerField field = new SwaggerField(name, description, required, type, isArray, defaultValue, parameter.get("example"),
                            null, null);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Only the nested schema's type is checked, case-insensitively; a type written directly on the
     * parameter is not looked at here.
     */
    private boolean isArray(Map<String, Object> parameter) {
        Object schema = parameter.get("schema");
        if (schema instanceof Map) {
            String type = D.s(((Map<String, Object>) schema).get("type"));
            return "array".equalsIgnoreCase(type);
        }
        return false;
    }

    private List<SwaggerField> parseUrlParams(List<Map<String, Object>> parameters) {
        return parseParameters(parameters, "query");
    }

    private List<SwaggerField> parseHeaders(List<Map<String, Object>> parameters) {
        return parseParameters(parameters, "header");
    }

    /**
     * Only the first servers entry is used; any further servers are ignored.
     */
    private String getServerUrl() {
        List<Map<String, Object>> servers = (List<Map<String, Object>>) root.get("servers");
        if (servers == null || servers.isEmpty()) {
            return "http://127.0.0.1:80";
        }
        Map<String, Object> server = servers.get(0);
        return D.s(server.get("url"));
    }

    /**
     * A default on the object wins; otherwise the search goes down through nested schema keys
     * until one has a default or none is left.
     */
    private Object getDefaultValue(Map<String, Object> obj) {
        Object defaultValue = obj.get("default");
        if (defaultValue == null) {
            Map<String, Object> schema = (Map<String, Object>) obj.get("schema");
            if (schema != null) {
                defaultValue = getDefaultValue(schema);
            }
        }
        return defaultValue;
    }

    /**
     * Resolves a primitive type name: the object's own type, else its schema's type, else string;
     * for arrays the item type replaces array, so the array flag must be tracked separately.
     */
    private String getType(Map<String, Object> obj) {
        String type = D.s(obj.get("type"));
        if (type == null) {
            Map<String, Object> schema = (Map<String, Object>) obj.get("schema");
            if (schema != null) {
                type = getType(schema);
            }
        }
        if (type == null) {
            type = "string";
        }

        // Example: {schema: {type: array, items: {type: integer}}} has no own type, so the schema
        // is tried, which is an array and resolves its items to integer; the result is integer.
        // Items given only as a $ref carry no type and resolve to string.
        boolean isArray = "array".equals(type);
        if (isArray) {
            Map<String, Object> items = (Map<String, Object>) obj.get("items");
            if (items != null) {
                type = getType(items);
            } else {
                type = "string";
            }
        }

        return type;
    }

    /**
     * Expands a local schema reference into that schema's fields; a missing schema name ends in
     * parseSchema(null) and gives an empty list.
     */
    private List<SwaggerField> resolveRef(String ref) {
        List<SwaggerField> fields = new ArrayList<>();
        // Only references of the form #/components/schemas/Name are followed; any other form gives
        // an empty list. add returns false when the reference is already being expanded further up
        // the call chain, which also gives an empty list.
        if (ref.startsWith("#/components/schemas/") && resolving.add(ref)) {
            String schemaName = ref.substring("#/components/schemas/".length());
            Map<String, Object> schemas = (Map<String, Object>) root.get("components");
            if (schemas != null && schemas.containsKey("schemas")) {
                Map<String, Object> schemaMap = (Map<String, Object>) schemas.get("schemas");
                Map<String, Object> schema = (Map<String, Object>) schemaMap.get(schemaName);
                fields.addAll(parseSchema(schema));
            }
            // Removing the reference after expansion lets sibling fields that point at the same
            // schema still expand; only references within their own chain stop. E.g. Node with a
            // property parent: {$ref: Node} yields a parent field with no children.
            resolving.remove(ref);
        }
        return fields;
    }

    /**
     * Turns one schema property into a field; requiredProperties is the enclosing schema's
     * required list and is stored on the field as given, in both branches.
     */
    private SwaggerField parseField(String name, Map<String, Object> property, List<String> requiredProperties,
                                    boolean required) {
        // A referenced property is always typed object, non-array, with no default or example; its
        // children come from the referenced schema.
        if (property.containsKey("$ref")) {
            String ref = D.s(property.get("$ref"));
            return new SwaggerField(name, D.s(property.get("description")), required, "object", false, null, null,
                    resolveRef(ref), requiredProperties); // 引用的结构为下级字段
        } else {
            boolean isArray = "array".equals(property.get("type"));
            // For arrays the item type is reported, so an array of strings gives type string with
            // isArray true.
            String type = isArray ? getType((Map<String, Object>) property.get("items")) : getType(property);
            Object defaultValue = getDefaultValue(property);
            Object exampleValue = property.get("example");
            String description = D.s(property.get("description"));
            List<SwaggerField> subProperties = new ArrayList<>();

            if (isArray) {
                Map<String, Object> items = (Map<String, Object>) property.get("items");
                // Children are built only when the array items resolve to object, i.e. items
                // carrying an inline type: object with properties; scalar items get no children.
                if (items != null && "object".equals(type)) {
                    subProperties = parseSchema(items); // 确保解析子属性
                }
            } else if ("object".equals(type)) {
                // parseSchema builds children only when the property also has a properties map; an
                // object with none gets an empty child list.
                subProperties = parseSchema(property);
            }

            return new SwaggerField(name, description, required, type, isArray, defaultValue, exampleValue,
                    subProperties, requiredProperties);
        }
    }

    /**
     * Returns the fields of a schema at this level; null input, scalar types and an object without
     * properties all yield an empty list.
     */
    private List<SwaggerField> parseSchema(Map<String, Object> schema) {
        List<SwaggerField> fields = new ArrayList<>();
        if (schema != null) {
            if (schema.containsKey("$ref")) {
                // 处理引用类型
                String ref = D.s(schema.get("$ref"));
                fields.addAll(resolveRef(ref));
            } else {
                boolean isArray = "array".equals(schema.get("type"));
                if (isArray) {
                    // 处理数组类型
                    Map<String, Object> items = (Map<String, Object>) schema.get("items");
                    if (items != null) {
                        // An array adds no wrapper field: the fields of its items are returned as
                        // if they belonged to this level.
                        fields.addAll(parseSchema(items)); // 递归解析数组项
                    }
                } else if ("object".equals(schema.get("type")) && schema.containsKey("properties")) {
                    // 处理对象类型
                    Map<String, Object> properties = (Map<String, Object>) schema.get("properties");
                    // The type must be exactly object, and every property value is read as a map.
                    List<String> requiredProperties = (List<String>) schema.get("required");

                    for (Map.Entry<String, Object> entry : properties.entrySet()) {
                        String name = entry.getKey();
                        Map<String, Object> property = (Map<String, Object>) entry.getValue();
                        // 没有 required 列表时取属性自身的 required 标记
                        boolean required = requiredProperties != null ? requiredProperties.contains(name)
                                : D.x(property.get("required"));
                        fields.add(parseField(name, property, requiredProperties, required));
                    }
                }
            }
        }
        return fields;
    }


    /**
     * Collects body fields from every media type under content into one list, so a body declared
     * as both JSON and XML with the same schema lists each field twice.
     */
    private List<SwaggerField> parseRequestBody(Map<String, Object> requestBody) {
        List<SwaggerField> fields = new ArrayList<>();
        // 处理requestBody内容
        if (requestBody != null) {
            Map<String, Object> content = (Map<String, Object>) requestBody.get("content");
            if (content != null) {
                for (Map.Entry<String, Object> entry : content.entrySet()) {
                    Map<String, Object> mediaType = (Map<String, Object>) entry.getValue();
                    if (mediaType.containsKey("schema")) {
                        Map<String, Object> schema = (Map<String, Object>) mediaType.get("schema");
                        // $ref is checked before additionalProperties, and for a map-style body
                        // the fields come from the value schema in additionalProperties.
                        if (schema.containsKey("$ref")) {
                            // 处理引用类型
                            String ref = D.s(schema.get("$ref"));
                            fields.addAll(resolveRef(ref));
                        } else if (schema.containsKey("additionalProperties")) {
                            // 处理 additionalProperties
                            Map<String, Object> additionalProperties = (Map<String, Object>) schema
                                    .get("additionalProperties");
                            fields.addAll(parseSchema(additionalProperties));
                        } else {
                            // 处理普通对象类型
                            fields.addAll(parseSchema(schema));
                        }
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Merges the fields of every status code and every media type into one flat list; e.g. 200 and
     * 400 JSON schemas both contribute, with nothing marking which field came from which response.
     */
    private List<SwaggerField> parseResponses(Map<String, Object> responses) {
        List<SwaggerField> fields = new ArrayList<>();
        // 处理responses
        if (responses != null) {
            for (Map.Entry<String, Object> entry : responses.entrySet()) {
                Map<String, Object> response = (Map<String, Object>) entry.getValue();
                // A response without content, such as an empty 204, adds no fields.
                Map<String, Object> content = (Map<String, Object>) response.get("content");
                if (content != null) {
                    for (Map.Entry<String, Object> contentEntry : content.entrySet()) {
                        Map<String, Object> mediaType = (Map<String, Object>) contentEntry.getValue();
                        if (mediaType.containsKey("schema")) {
                            Map<String, Object> schema = (Map<String, Object>) mediaType.get("schema");
                            if (schema.containsKey("$ref")) {
                                String ref = D.s(schema.get("$ref"));
                                fields.addAll(resolveRef(ref));
                            } else if (schema.containsKey("additionalProperties")) {
                                // 从 additionalProperties 获取 schema
                                Map<String, Object> additionalProperties = (Map<String, Object>) schema
                                        .get("additionalProperties");
                                fields.addAll(parseSchema(additionalProperties));
                            } else {
                                fields.addAll(parseSchema(schema));
                            }
                        }
                    }
                }
            }
        }
        return fields;
    }

}
