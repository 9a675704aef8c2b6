// Stand-in for the Cosmic platform's metadata model: the main entity of a base-data form.
package kd.bos.metadata.entity;

public class BaseEntity extends MainEntity {
	private String defaultPageSetting;

	public BaseEntity(String id, String key) {
		super(id, key);
	}

	public void setDefaultPageSetting(String defaultPageSetting) {
		this.defaultPageSetting = defaultPageSetting;
	}
}
