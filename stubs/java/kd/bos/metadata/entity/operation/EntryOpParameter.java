// Stand-in for the Cosmic platform's metadata model: EntryOpParameter, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.operation;

public class EntryOpParameter extends OpParameter {
	private String entryId;

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}
}
