// Stand-in for the Cosmic platform's metadata model: the main entity of an entity metadata, with its operations.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

public class MainEntity extends EntityItem<MainEntity> {
	private boolean template;
	private String tableName;
	private String dbRoute;
	private final List<Operation> operations = new ArrayList<Operation>();

	public MainEntity(String id, String key) {
		this.id = id;
		this.key = key;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setdbRoute(String dbRoute) {
		this.dbRoute = dbRoute;
	}

	public List<Operation> getOperations() {
		return operations;
	}
}
