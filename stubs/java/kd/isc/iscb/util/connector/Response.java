// Replacement for ISC's utility module: the result of writing one row: its id and what was done, or an error.
package kd.isc.iscb.util.connector;

public class Response {
	private final String id;
	private final SaveDataType type;
	private final Object extra;
	private final String error;

	public Response(String id, SaveDataType type, Object extra) {
		this.id = id;
		this.type = type;
		this.extra = extra;
		this.error = null;
	}

	public Response(String id, String error) {
		this.id = id;
		this.type = null;
		this.extra = null;
		this.error = error;
	}

	public String getId() {
		return id;
	}

	public SaveDataType getType() {
		return type;
	}

	public String getError() {
		return error;
	}

	public boolean isSuccess() {
		return error == null;
	}
}
