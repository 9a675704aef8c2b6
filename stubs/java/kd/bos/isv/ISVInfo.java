// Stand-in for the Cosmic platform's developer (ISV) of this data centre.
package kd.bos.isv;

public class ISVInfo {
	private final String id;

	ISVInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
