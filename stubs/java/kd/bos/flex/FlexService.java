// Stand-in for the Cosmic platform's flex service: a combination of flex values is kept once in bd_flexdata (fvalue
// holds the JSON of field -> value) and new data get the id of an equal kept one, else a new one; base data use no
// flex properties.
package kd.bos.flex;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.db.tx.TX;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.id.IDService;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class FlexService {
	public static void batchSaveFlexData(int flexTypeId, List<FlexEntireData> datas) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			for (FlexEntireData data : datas) {
				if (data.getId() != 0) {
					continue;
				}
				Map<String, Object> values = new TreeMap<String, Object>();
				for (FlexEntireData.FlexData flex : data.getFlexDatas()) {
					values.put(flex.getField(), flex.getValue());
				}
				String value = Json.toString(values);
				long id = D.l(DbUtil.executeScalar(cn, "SELECT fid FROM t_bd_flexdata WHERE fvalue=?",
						Collections.<Object>singletonList(value), Collections.singletonList(Types.VARCHAR)));
				if (id == 0) {
					id = IDService.get().genLongId();
					DbUtil.executeUpdate(cn, "INSERT INTO t_bd_flexdata (fid, fvalue) VALUES (?, ?)", Arrays.<Object>asList(id,
							value), Arrays.asList(Types.BIGINT, Types.VARCHAR));
				}
				data.setId(id);
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	public static List<Long> getBaseUseFlexProperties(String entity, Object pk, String flexProperty) {
		return Collections.emptyList();
	}
}
