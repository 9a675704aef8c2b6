/*
 * Buffers search results and inserts them into the result table in batches, writing whenever the
 * buffer reaches batchSize. Callers must call flush at the end to write the rest.
 */
package kd.isc.iscb.platform.core.content;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 批量保存检索结果（isc_content_search_result）
 */
public class MatchItemBatchWriter {
	private static final String SQL = "INSERT INTO t_isc_content_search_result(fid, fres_type, fres_id, fstate, flocation_desc, flocation_tag, fkeyword, fcreator) VALUES(?,?,?,?,?,?,?,?)";
	/**
	 * The SQL types follow the eight placeholders in order, and item.values() must return its
	 * values in that same order.
	 */
	private static final List<Integer> TYPES = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR,
			Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);

	private final int batchSize;
	private final List<List<Object>> buffer = new ArrayList<List<Object>>();

	public MatchItemBatchWriter(int batchSize) {
		this.batchSize = batchSize;
	}

	public void write(SearchItem item) {
		buffer.add(item.values());
		// A batchSize of zero or less writes each item as soon as it arrives.
		if (buffer.size() >= batchSize) {
			flush();
		}
	}

	public void flush() {
		if (buffer.isEmpty()) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeBatch(cn, SQL, buffer, TYPES);
		} finally {
			DbUtil.close(cn, true);
		}
		// The buffer is cleared only after the batch succeeds; if the batch throws, the rows stay
		// and are sent again on the next flush.
		buffer.clear();
	}
}
