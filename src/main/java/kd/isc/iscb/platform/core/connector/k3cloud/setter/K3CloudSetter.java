package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

/**
 * 给星空单据的数据模型中的一个字段赋值
 */
public interface K3CloudSetter {
	void setObjValue(Map<String, Object> model, Map.Entry<String, Object> src) throws Exception;
}
