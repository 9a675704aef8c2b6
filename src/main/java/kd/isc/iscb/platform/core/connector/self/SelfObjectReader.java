/*
 * Streams an entity's matching records. The constructor counts the matches and opens a DataSet
 * holding only ids. Each read takes the next id and loads the full record through
 * DynamicObjectReader with the requested fields, optionally adding its attachment list. read
 * returns null once the ids run out, and close must be called to release the DataSet.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class SelfObjectReader implements ObjectReader<Map<String, Object>> {
    private String entity;
    private DataSet rows;
    private int count;

    private Map<String, Object> requires;

    /**
     * 以requires为fields读取entity中符合qFilters条件的数据
     */
    SelfObjectReader(String entity, Map<String, Object> requires, QFilter[] qFilters, String orderBys, boolean hasEntryFilter) {
        this.entity = entity;
        // The caller's map is changed in place, adding "id" to the requested fields.
        requires.put("id", 1);
        this.requires = requires;
        ORM orm = ORM.create();
        if (hasEntryFilter) {
            // The count is a separate query from the id DataSet, so rows that change between the
            // two calls can make getTotalCount differ from the number of reads.
            this.count = orm.count("isc_retrievedata", entity, "id", qFilters, DistinctChecker.INSTANCE);
            this.rows = orm.queryDataSet("isc_retrievedata", entity, "id", qFilters, orderBys, -1, DistinctChecker.INSTANCE);
        } else {
            this.count = orm.count("isc_retrievedata", entity, qFilters);
            this.rows = orm.queryDataSet("isc_retrievedata", entity, "id", qFilters, orderBys);
        }
    }

    /**
     * 以requires为fields读取entity中符合qFilters条件的数据
     */
    SelfObjectReader(String entity, Map<String, Object> requires, QFilter[] qFilters, String orderBys) {
        this(entity, requires, qFilters, orderBys, false);
    }

    /**
     * 获得总共数据条数
     */
    @Override
    public int getTotalCount() {
        return this.count;
    }

    /**
     * 读取单行数据
     */
    @Override
    public Map<String, Object> read() {
        if (this.rows.hasNext()) {
            // The id is normalized before loading: a number becomes a long, anything else a
            // string, and a null id throws IscBizException.
            Object id = formatPkValue(this.rows.next().get("id"));
            return innerRead(id);
        }
        return null;
    }

    public Map<String, Object> innerRead(Object id) {
    	// 系统属性 ISC_READ_NEW_TX 为 true 时, 在新事务中读取
    	if ("true".equals(System.getProperty("ISC_READ_NEW_TX"))) {
    		try (TXHandle tx = TX.requiresNew()) {
    			return executeQuery(id);
    		}
    	}

        return executeQuery(id);
    }

	private Map<String, Object> executeQuery(Object id) {
		Map<String, Object> src = DynamicObjectReader.read(this.entity, id, this.requires);

        // 如果拷贝附件, 则处理这些属性
        if (requires.containsKey("$supports_file_copy")) {
            List<Map<String, Object>> attachmentList = AttachmentUtil.getAttachmentList(entity, id);
            src.put("$file_list", attachmentList);
        }
        return src;
	}

    /**
     * 关闭读取对象，用于释放资源
     */
    @Override
    public void close() {
        rows.close();
    }

    private static Object formatPkValue(Object id) {
        if (id == null) {
            throw new IscBizException(ResManager.loadKDString("根据条件查询到主键为null！", "SelfObjectReader_0",
                    "isc-iscb-platform-core", new Object[0]));
        }
        if (id instanceof Number) {
            return D.l(id);
        } else {
            return D.s(id);
        }
    }
}
