package kd.isc.iscb.platform.core.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Import hooks on API records and on data copy schemas.
 */
class ImportHooksTest {
	@BeforeEach
	void login() {
		Example.login();
	}

	@Test
	void importedApisAreUnpublishedUnlessTheRecordSaysOtherwise() {
		// A record without not_publish is imported with it set to true. An explicit false is kept.
		ImportDynamicObject.innerImport("{\"$entityname\":\"isc_apic_script\",\"$id\":8901,\"number\":\"imported\"}");
		ImportDynamicObject.innerImport("{\"$entityname\":\"isc_apic_script\",\"$id\":8902,\"number\":\"published\","
				+ "\"not_publish\":false}");
		ImportDynamicObject.innerImport("{\"$entityname\":\"isc_apic_webapi\",\"$id\":8903,\"number\":\"web\"}");

		assertTrue(BusinessDataServiceHelper.loadSingle(8901L, "isc_apic_script").getBoolean("not_publish"));
		assertFalse(BusinessDataServiceHelper.loadSingle(8902L, "isc_apic_script").getBoolean("not_publish"));
		assertTrue(BusinessDataServiceHelper.loadSingle(8903L, "isc_apic_webapi").getBoolean("not_publish"));
	}

	@Test
	void importedDataCopySchemaReattachesTheEventsOfItsEnabledEventTriggers() throws Exception {
		// All three triggers point at data copy 8701. Only T1 is both enabled and event-driven. T1
		// also has an existing "delete" subscription.
		Example.seed("{\"isc_data_copy_trigger\": ["
				+ " {\"id\": 8801, \"number\": \"T1\", \"enable\": \"1\", \"trigger_type\": \"event\", \"events\": \"save,audit\","
				+ "  \"data_copy\": 8701, \"full_name\": \"bd_material\", \"data_source\": 11},"
				+ " {\"id\": 8802, \"number\": \"T2\", \"enable\": \"0\", \"trigger_type\": \"event\", \"events\": \"save\","
				+ "  \"data_copy\": 8701},"
				+ " {\"id\": 8803, \"number\": \"T3\", \"enable\": \"1\", \"trigger_type\": \"timer\", \"data_copy\": 8701}],"
				+ "\"isc_dc_event_subscription\": [{\"id\": 8811, \"trigger\": 8801, \"event\": \"delete\"}]}");

		// Importing the data copy rebuilds its trigger subscriptions.
		ImportDynamicObject.innerImport("{\"$entityname\":\"isc_data_copy\",\"$id\":8701,\"number\":\"DC\",\"name\":\"物料同步\"}");

		List<String> events = new ArrayList<String>();
		// Loaded in event order, so "audit" comes before "save".
		for (DynamicObject s : BusinessDataServiceHelper.load("isc_dc_event_subscription", "trigger,event,full_name",
				new QFilter[] { new QFilter("trigger", "in", new Object[] { 8801L, 8802L, 8803L }) }, "event")) {
			events.add(s.getLong("trigger_id") + ":" + s.getString("event") + "@" + s.getString("full_name") + "/"
					+ s.getLong("data_source"));
		}
		// Only T1's configured events remain, and its old "delete" subscription is gone. full_name
		// and data_source are taken from the trigger.
		assertEquals(List.of("8801:audit@bd_material/11", "8801:save@bd_material/11"), events);
		// The hook leaves the imported fields themselves in place.
		assertEquals("物料同步", BusinessDataServiceHelper.loadSingle(8701L, "isc_data_copy").getString("name"));
	}
}
