/*
 * Supplies the five-column header used for query input parameters: index, name, title, data type
 * and primary key. The localized labels are paired with fixed relative widths, and one shared
 * instance is used.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import com.lowagie.text.pdf.PdfPTable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class QueryInputParamFormatter extends AbstractPdfTableFormatter {

	/**
	 * LinkedHashMap keeps insertion order, so the columns appear exactly in the order of the put
	 * calls below.
	 */
	private Map<String,Float> header = new LinkedHashMap<>();

	/**
	 * Private constructor, so INSTANCE is the only object. Its map is filled once and reused by
	 * every table built from it.
	 */
	private QueryInputParamFormatter() {
		// Keys are the localized labels. If two labels translated to the same text, the map would
		// hold fewer entries and the table fewer columns.
		header.put(ResManager.loadKDString("序号","QueryInputParamFormatter_0", "isc-iscb-platform-core"),5F);
		header.put(ResManager.loadKDString("名称","QueryInputParamFormatter_1", "isc-iscb-platform-core"),30F);
		header.put(ResManager.loadKDString("标题","QueryInputParamFormatter_2", "isc-iscb-platform-core"),14F);
		header.put(ResManager.loadKDString("数据类型","QueryInputParamFormatter_3", "isc-iscb-platform-core"),20F);
		header.put(ResManager.loadKDString("主键","QueryInputParamFormatter_4", "isc-iscb-platform-core"),5F);

	}

	@Override
	protected Map<String ,Float> getHeaderInfo() {
		return this.header;
	}

	/**
	 * Each call builds a fresh table, so callers can add rows without affecting one another.
	 */
	@Override
	public PdfPTable getTableWithHeader() {
		return this.createTableWithHeader();
	}

	public static final QueryInputParamFormatter INSTANCE = new QueryInputParamFormatter();

}
