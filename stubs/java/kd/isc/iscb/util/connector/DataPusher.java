// Replacement for ISC's utility module: receives the rows of an event of a connection for a trigger.
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

public interface DataPusher {
	void push(Connection cn, String isc_hub, String trigger_type, String trigger_id, Collection<Map<String, Object>> values);
}
