// Stand-in for the Cosmic platform's base-data entity type: no flex property, no master id.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public String getFlexProperty() {
		return null;
	}

	public String getMasteridPropName() {
		return null;
	}
}
