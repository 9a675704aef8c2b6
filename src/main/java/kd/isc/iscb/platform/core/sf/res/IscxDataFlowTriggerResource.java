/*
 * Represents a data flow trigger as a flow resource whose script value is a read-only view with
 * exactly three properties: id, number and name.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.context.Context;

/**
 * 在数据流中处理的资源
 * */
public class IscxDataFlowTriggerResource extends Resource{


    public IscxDataFlowTriggerResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }

    /**
     * 获取数据流的部分属性
     * 目前仅仅获取 number，name，id 三个基础属性来标识上下文
     * */
    @Override
    public Object eval(ScriptContext ctx) {
        // Mapping: "id" gives getId(), "number" gives name(), and "name" gives getTitle(); any
        // other property reads as null.
        return new Context() {
            public Object get(String property) {
                if ("id".equals(property)) return getId();
                if ("number".equals(property)) return name();
                if ("name".equals(property)) return getTitle();

                return null;
            }

            public boolean set(String property, Object value) {
                // Writes are refused by returning false, so scripts cannot change these
                // properties.
                return false;
            }

            // contains answers true for exactly the three properties that get resolves.
            public boolean contains(String property) {
                if ("id".equals(property)) return true;
                if ("number".equals(property)) return true;
                if ("name".equals(property)) return true;

                return false;
            }
        };
    }
}
