/*
 * Reads records of an entity that match caller-supplied conditions and sort rules, and returns
 * them through a SelfObjectReader. Each condition map is turned into one parameterized QFilter
 * expression with "?" placeholders, and the values go in as bound parameters. Before binding, cast
 * converts each value to the Java type of its target field; getProperty follows dotted paths
 * through reference and entry properties to find that field. A separate pass flags conditions that
 * reach into an entry, which makes the reader count and query through DistinctChecker.
 */
package kd.isc.iscb.platform.core.connector.self;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 获取表单数据
 */
public class RetrieveData {

    /**
     * 按过滤条件和排序读取实体数据
     */
    public static ObjectReader<Map<String, Object>> get(
            String entity,
            Map<String, Object> requires,
            List<Map<String, Object>> filter,
            List<Map<String, String>> orderBy) {
        // parseFilter and parseOrderBys return null for an empty or missing list, and that null is
        // passed on to the reader unchanged.
        QFilter[] qFilters = parseFilter(entity, filter);
        boolean hasEntryFilter = checkIfContainsEntryFilter(entity, filter);
        String orderBys = parseOrderBys(orderBy);
        return new SelfObjectReader(entity,
                requires,
                qFilters,
                orderBys,
                hasEntryFilter);
    }

    /**
     * 查看过滤条件是否包含分录
     */
    private static boolean checkIfContainsEntryFilter(String entity, List<Map<String, Object>> conditionList) {
        if (CollectionUtils.isEmpty(conditionList)) {
            return false;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // Only the segment before the first dot is checked, and only against the main entity. So
        // "entry.x.y" counts when "entry" is an EntryProp, but an entry reached through a
        // reference, as in "ref.entry.x", does not.
        for (Map<String, Object> condition : conditionList) {
            String filter_column = D.s(condition.get("filter_column"));
            int index = filter_column.indexOf('.');
            if (index >= 0) {
                String entryName = filter_column.substring(0, index);
                DynamicProperty property = entityType.getProperty(entryName);
                if (property instanceof EntryProp) {
                    return true;
                }
            }
        }
        return false;
    }

    private static QFilter[] parseFilter(String entity, List<Map<String, Object>> conditionList) {
        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // Each condition adds its left bracket, field, operator, placeholder(s) and right bracket,
        // then a link to the next condition. For example, "(" number op "A" OR, then status op "C"
        // ")", gives "(number op ? OR status op ?)" with the parameters ["A","C"].
        for (int i = 0; i < conditionList.size(); i++) {
            Map<String, Object> map = conditionList.get(i);
            sql.append(trim(map.get("filter_left_bracket")));
            String field = D.s(map.get("filter_column"));
            String filterCompare = D.s(map.get("filter_compare"));
            String compare = CommonUtil.parseCompareType(filterCompare);
            // The value is converted to the field's type before parseCompareValue sees it, so the
            // bound parameters match the column's type.
            Object filterValue = cast(entityType, field, map.get("filter_value"));
            Object value = CommonUtil.parseCompareValue(filterCompare, filterValue);
            sql.append(field).append(' ').append(compare).append(' ');
            // A collection expands to one placeholder per element. Three elements give "(?, ?,
            // ?)", and the elements are added to params in iteration order so they line up with
            // the placeholders.
            if (value instanceof Collection) {
                Collection<?> c = (Collection<?>) value;
                sql.append('(').append(CommonUtil.join(c.size(), "?", ", ")).append(')');
                params.addAll(c);
            } else if (value != null) {
                sql.append(" ? ");
                params.add(value);
            } else if (!(compare.equals("is null") || compare.equals("is not null"))) {
                throw new IscBizException(String.format(ResManager.loadKDString("过滤字段%s值为null，请检查数据是否规范!",
                        "RetrieveData_9", "isc-iscb-platform-core", new Object[0]), field));
            }
            sql.append(trim(map.get("filter_right_bracket")));
            // The last condition's filter_link is ignored. Any link other than exactly "OR",
            // including a missing one, joins with AND.
            if (i != conditionList.size() - 1) {
                sql.append("OR".equals(map.get("filter_link")) ? " OR " : " AND ");
            }
        }
        // The whole expression is a single QFilter, so grouping and AND/OR precedence come only
        // from the caller's bracket fields.
        return new QFilter[]{QFilter.of(sql.toString(), params.toArray())};
    }

    /**
     * Each entry becomes "sort_field sort_mode", joined by commas. For example, [{number, asc},
     * {id, desc}] gives "number asc,id desc".
     */
    private static String parseOrderBys(List<Map<String, String>> orderByList) {
        if (CollectionUtils.isEmpty(orderByList)) {
            return null;
        }
        StringBuilder sBuilder = new StringBuilder();
        for (Map<String, String> order : orderByList) {
            if (sBuilder.length() > 0) {
                sBuilder.append(',');
            }
            sBuilder.append(order.get("sort_field")).append(' ').append(order.get("sort_mode"));
        }
        return sBuilder.toString();
    }

    /**
     * This does not strip whitespace. It only swaps null for "", so a missing bracket key appends
     * nothing to the filter text.
     */
    public static Object trim(Object value) {
        return value != null ? value : "";
    }

    /**
     * 将入参类型转为实体字段类型
     */

    public static Object cast(EntityType entityType, String field, Object oldValue) {
        // Dispatches by shape: lists and arrays are converted element by element with the same
        // field, and a string shaped like "[...]" is parsed as a JSON array and then converted the
        // same way. Anything else goes to castSingleValue. Nested lists recurse, so "[[1],[2]]"
        // yields a list of lists of converted values.
        if (oldValue == null) {
            return null;
        }
        // 可变长参数传递为 Object[], 不是 List<?>
        if (oldValue instanceof List<?>) {
            return castList(entityType, field, (List<?>) oldValue);
        }
        if (oldValue instanceof Object[]) {
            return castArray(entityType, field, (Object[]) oldValue);
        }
        String s = oldValue.toString();
        // Any string wrapped in square brackets takes this route, whatever the field's type.
        if (s.startsWith("[") && s.endsWith("]")) {
            List<?> list = (List<?>) JSON.parseObject(s, List.class);
            return castList(entityType, field, list);
        }
        return castSingleValue(entityType, field, oldValue);
    }

    public static Object castSingleValue(EntityType entityType, String field, Object oldValue) {
        // getProperty throws for an unsupported path before the try block below, so that error is
        // not rewrapped. For a reference field, the reference's id property decides the
        // conversion, because filters compare references by id.
        Object property = getProperty(entityType, field);
        if (property instanceof BasedataProp) {
            property = ((BasedataProp) property).getRefIdProp();
        }

        Object s = null;
        try {
            if (oldValue == null) {
                return null;
            }
            // 多语言文本的入参为Map, 取当前语言的值
            if (property instanceof MuliLangTextProp && oldValue instanceof Map<?, ?>) {
                return ((Map<?, ?>) oldValue).get(Lang.get().name());
            }
            // 如果字段是时间字段, 则转成时间
            if (property instanceof DateTimeProp) {
                return D.t(oldValue);
            }
            if (property instanceof LongProp || property instanceof BigIntProp) {
                return D.l(oldValue);
            }
            if (property instanceof IntegerProp) {
                return D.i(oldValue);
            }
            if (property instanceof BooleanProp) {
                return D.x(oldValue);
            }

            // 强转String
            if (property instanceof VarcharProp && (s = D.s(oldValue)) != null) {
                return s;
            }
            // 强转String
            if (property instanceof TextProp) {
                return oldValue.toString();
            }
            // 不处理
            return oldValue;
        } catch (Exception e) {
            // Any conversion failure is rethrown as IllegalArgumentException naming the field, the
            // value and the property class, with the original as cause.
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("无法将属性%1$s的值%2$s转换为%3$s类型!",
                            "RetrieveData_10", "isc-iscb-platform-core", new Object[0]), field, oldValue, property.getClass()), e);
        }
    }

    public static DynamicProperty getProperty(EntityType entityType, String field) {
        // Resolves the path one segment at a time. With no dot, the name is looked up directly in
        // the given type. Otherwise the first segment must be a reference, which continues in the
        // referenced entity's metadata, or an entry, which continues in the entry row type. For
        // example, "customer.name" resolves "name" inside customer's referenced entity.
        int index = field.indexOf('.');
        if (index < 0) {
            return entityType.getProperty(field);
        }
        DynamicProperty property = entityType.getProperty(field.substring(0, index));
        if (property instanceof BasedataProp) {
            String name = ((BasedataProp) property).getComplexType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            return getProperty(type, field.substring(index + 1));
        }
        if (property instanceof EntryProp) {
            DynamicObjectType type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            return getProperty((EntityType) type, field.substring(index + 1));
        }
        // Reached when the first segment is a property of any other kind, for example a plain text
        // field used as "text.x".
        throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                "只支持引用或分录类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件!", "RetrieveData_11", "isc-iscb-platform-core", new Object[0]),
                entityType.getName(), property.getName()));
    }

    private static Object castList(EntityType entityType, String field, List<?> array) {
        // Keeps the container kind, as castArray does: a list in gives a list out, with the same
        // length and order.
        List<Object> list = new ArrayList<Object>(array.size());
        for (Object item : array) {
            list.add(cast(entityType, field, item));
        }
        return list;
    }

    private static Object castArray(EntityType entityType, String field, Object[] array) {
        Object[] ret = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            Object item = array[i];
            ret[i] = cast(entityType, field, item);
        }
        return ret;
    }
}
