// Stand-in for the Cosmic platform's flex service: flex data get ids; base data use no flex properties.
package kd.bos.flex;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.flex.FlexEntireData;
import kd.bos.id.IDService;

public class FlexService {
	public static void batchSaveFlexData(int flexTypeId, List<FlexEntireData> datas) {
		for (FlexEntireData data : datas) {
			if (data.getId() == 0) {
				data.setId(IDService.get().genLongId());
			}
		}
	}

	public static List<Long> getBaseUseFlexProperties(String entity, Object pk, String flexProperty) {
		return Collections.emptyList();
	}
}
