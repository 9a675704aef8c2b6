// Stand-in for the Cosmic platform's metadata model: Operation, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.operation;

import kd.bos.dataentity.entity.LocaleString;

public class Operation implements java.io.Serializable {
	private String id;
	private String key;
	private LocaleString name;
	private String operationType;
	private OpParameter parameter;

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	public void setParameter(OpParameter parameter) {
		this.parameter = parameter;
	}
}
