// Stand-in for the Cosmic platform's flex data: one combination of flex field values.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntireData {
	private long id;
	private List<FlexData> flexDatas = new ArrayList<FlexData>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<FlexData> getFlexDatas() {
		return flexDatas;
	}

	public void setFlexDatas(List<FlexData> flexDatas) {
		this.flexDatas = flexDatas;
	}

	public enum FlexFieldDataType {
		STRING, LONG
	}

	public class FlexData {
		private final String field;
		private final Object value;
		private long id;
		private FlexFieldDataType dbType;

		public FlexData(String field, Object value) {
			this.field = field;
			this.value = value;
		}

		public String getField() {
			return field;
		}

		public Object getValue() {
			return value;
		}

		public void setId(long id) {
			this.id = id;
		}

		public void setDbType(FlexFieldDataType dbType) {
			this.dbType = dbType;
		}
	}
}
