/*
 * Runs the resource file parse jobs end to end and checks what they save. Each test seeds bills
 * with Example.seed, writes attachment files under target/files/imp and links them to the bill as
 * bos_attachment rows. It then runs the job through Jobs.run and reads back the header's
 * parse_state and its entry rows. The first two tests drive FILE_RESOURCE_PARSE on isc_dts_imp
 * bills with plain .dts lines, an AES-encrypted .dat file and a .dat file that cannot be
 * decrypted. The third builds a zip in memory for PACKAGES_IMPORT_PARSE.
 */
package kd.isc.iscb.platform.core.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.job.Jobs;

class ResourceFileParseTest {
	/**
	 * A referenced resource line ($isref true) whose name is a localized map; its id 6001 matches
	 * the isc_apic_script row seeded in the first test, so the parser has a local counterpart for
	 * it.
	 */
	private static final String REF = "{\"$entityname\":\"isc_apic_script\",\"$isref\":true,\"id\":6001,\"number\":\"base\","
			+ "\"name\":{\"zh_CN\":\"基础\"},\"modifytime\":\"2026-01-01 10:00:00\"}";
	/**
	 * A main resource line ($isref false) of the same entity type as REF, with a plain string
	 * name.
	 */
	private static final String MAIN = "{\"$entityname\":\"isc_apic_script\",\"$isref\":false,\"id\":6002,\"number\":\"order\","
			+ "\"name\":\"订单\",\"modifytime\":\"2026-01-02 10:00:00\"}";

	@BeforeEach
	void login() {
		Example.login();
	}

	/** Saves the file in the file service and attaches it to the bill. */
	static void attach(String entity, long id, String name, byte[] content) throws Exception {
		// The stored file name joins entity, id and attachment name, the same string the seeded
		// url ends with, so the url and the file agree.
		Path file = Paths.get("target/files/imp", entity + id + name);
		Files.createDirectories(file.getParent());
		Files.write(file, content);
		// Links the file to the bill through a bos_attachment row keyed by formid, interid and the
		// attachmentpanel key.
		Example.seed("{\"bos_attachment\": [{\"formid\": \"" + entity + "\", \"interid\": \"" + id + "\", \"attachkey\":"
				+ " \"attachmentpanel\", \"name\": \"" + name + "\", \"url\": \"/imp/" + entity + id + name + "\"}]}");
	}

	/**
	 * Produces the .dat form of a resource text: AES in ECB mode with PKCS5 padding, keyed with
	 * the UTF-8 bytes of kd.isc.iscb.util.misc.Cipher.DEFAULT_KEY, the same key the parse job is
	 * expected to read it with.
	 */
	static byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kd.isc.iscb.util.misc.Cipher.DEFAULT_KEY.getBytes(
				StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reloads the bill from the service and returns one entry collection, so assertions see what
	 * the job saved.
	 */
	static List<DynamicObject> rows(String entity, long id, String entry) {
		return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection(entry);
	}

	@Test
	void dtsAndDatFilesOfTheTargetTypeAreParsedIntoMainAndReferencedRows() throws Exception {
		// res_type limits the parse to isc_apic_script; the seeded script 6001 carries an older
		// modify time than the REF line in the file.
		Example.seed("{\"isc_dts_imp\": [{\"id\": 6101, \"number\": \"IMP-1\", \"res_type\": \"集成API(isc_apic_script)\"}],"
				+ "\"isc_apic_script\": [{\"id\": 6001, \"number\": \"base\", \"modifytime\": \"2025-12-01 10:00:00\"}]}");
		// REF appears twice, and the single ref row expected below shows that duplicate referenced
		// lines collapse into one.
		attach("isc_dts_imp", 6101, "order.dts", (REF + "\n" + MAIN + "\n" + REF + "\n").getBytes(StandardCharsets.UTF_8));
		// A line of another entity type, isc_data_copy; it yields no row, and its file name
		// appears in parse_summary instead.
		attach("isc_dts_imp", 6101, "copy.dts", "{\"$entityname\":\"isc_data_copy\",\"id\":6003,\"number\":\"dc\"}"
				.getBytes(StandardCharsets.UTF_8));
		// Encrypted main line with id 6004 and number secret, which becomes the second main row.
		attach("isc_dts_imp", 6101, "secret.dat", encrypt(MAIN.replace("6002", "6004").replace("order", "secret")));

		Job.Progress progress = Jobs.run("FILE_RESOURCE_PARSE", "parse", "6101");

		// The job description is passed as the failure message so a failing run shows its reason.
		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		DynamicObject header = BusinessDataServiceHelper.loadSingle(6101L, "isc_dts_imp");
		assertEquals(FileResourceUtil.PARSED, header.getString("parse_state"));
		assertTrue(header.getString("parse_summary").contains("copy.dts"), header.getString("parse_summary"));
		List<DynamicObject> main = rows("isc_dts_imp", 6101, "main_resources");
		// Two main rows: 6002 from order.dts and 6004 from secret.dat; the isc_data_copy line is
		// not counted.
		assertEquals(2, main.size());
		assertEquals("6002", main.get(0).getString("res_pk"));
		assertEquals("UPDATE", main.get(0).getString("operation"));
		assertEquals("集成API(isc_apic_script)", main.get(0).getString("type"));
		assertEquals("secret", main.get(1).getString("number"));
		List<DynamicObject> refs = rows("isc_dts_imp", 6101, "ref_resources");
		assertEquals(1, refs.size());
		assertEquals("基础", refs.get(0).getString("name"));
		assertEquals("INSERT", refs.get(0).getString("operation"));
		// local_time comes from the seeded local row, not from the file's modifytime, and prints
		// as a Timestamp with a trailing fraction.
		assertEquals("2025-12-01 10:00:00.0", String.valueOf(refs.get(0).get("local_time")));
	}

	@Test
	void unreadableDatFileFailsTheHeader() throws Exception {
		Example.seed("{\"isc_dts_imp\": [{\"id\": 6102, \"number\": \"IMP-2\", \"res_type\": \"集成API(isc_apic_script)\"}]}");
		// The .dat file holds plain JSON rather than ciphertext, so reading it fails and the job,
		// the description and the header all report the failure.
		attach("isc_dts_imp", 6102, "broken.dat", MAIN.getBytes(StandardCharsets.UTF_8));

		Job.Progress progress = Jobs.run("FILE_RESOURCE_PARSE", "parse", "6102");

		assertEquals(JobState.FAILED, progress.getState());
		assertTrue(progress.getDescription().contains("broken"), progress.getDescription());
		assertEquals(FileResourceUtil.FAILED, BusinessDataServiceHelper.loadSingle(6102L, "isc_dts_imp").getString("parse_state"));
	}

	@Test
	void packageZipIsParsedWithPackagesAsReferencedRows() throws Exception {
		Example.seed("{\"isc_dts_imp_packages\": [{\"id\": 6201, \"number\": \"PKG-IMP\"}]}");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// try-with-resources closes the ZipOutputStream, which writes the zip's central directory
		// before zip.toByteArray reads the bytes.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Entry in a folder named after the resource entity, holding one referenced and one
			// main line.
			out.putNextEntry(new ZipEntry("isc_apic_script/order.dts"));
			out.write((REF + "\n" + MAIN).getBytes(StandardCharsets.UTF_8));
			// A non-resource entry; the count of three in the description shows it is not parsed
			// as a resource.
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("not a resource".getBytes(StandardCharsets.UTF_8));
			// packages.dts holds an isc_res_packages line, which this job counts as a referenced
			// resource.
			out.putNextEntry(new ZipEntry("packages.dts"));
			out.write("{\"$entityname\":\"isc_res_packages\",\"id\":6301,\"number\":\"P\"}".getBytes(StandardCharsets.UTF_8));
		}
		attach("isc_dts_imp_packages", 6201, "all.zip", zip.toByteArray());

		Job.Progress progress = Jobs.run("PACKAGES_IMPORT_PARSE", "packages", "6201");

		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		// Three resources: the main order line, plus the REF line and the packages line as the two
		// referenced ones.
		assertEquals("共解析资源3个。主资源1，依赖资源2个", progress.getDescription());
		assertEquals(FileResourceUtil.PARSED,
				BusinessDataServiceHelper.loadSingle(6201L, "isc_dts_imp_packages").getString("parse_state"));
	}
}
