/*
 * Writes the PDF description of one microservice API into a given Document. generatePdf appends,
 * in order, a centred title, the call URL, the HTTP method, a request-header table, service
 * details and open-platform settings. It then appends an input table and an output table, each
 * built only when the service has rows in its "inputs" or "outputs" collection. Every block is
 * added straight to the shared pdf field, so their order on the page follows the call order. The
 * input and output tables share one four-column layout: index, field, translated data type and
 * description.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.microservice;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PdfGenerator;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;

public class MicroServiceApiDocGenerator implements PdfGenerator {
    /**
     * Relative widths for the four columns. They sum to 157, so the index column gets 12/157,
     * about 7.6% of the width.
     */
    private static final float[] TABLEWIDTH = new float[]{12, 50, 50, 45};
    private final DynamicObject microService;
    private final ApiInfo apiInfo;

    /**
     * Receives every paragraph and table, so the document must be open before generatePdf is
     * called.
     */
    protected Document pdf;

    public MicroServiceApiDocGenerator(Document pdf, DynamicObject microService, ApiInfo apiInfo) {
        this.pdf = pdf;
        this.microService = microService;
        this.apiInfo = apiInfo;
    }

    /**
     * A DocumentException from any step is rethrown as the PDF writer error, and whatever was
     * added before the failure stays in the document.
     */
    public void generatePdf() {
        try {
            addBasic();
            addInput();
            addOutput();
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }

    }

    /**
     * With no output rows, neither the heading nor the table is written.
     */
    private void addOutput() throws DocumentException {
        DynamicObjectCollection dynamicObjects = microService.getDynamicObjectCollection("outputs");
        if (dynamicObjects.isEmpty()) {
            return;
        }
        addInputAndOutputTitle(ResManager.loadKDString("输出:", "MicroServiceApiDocGenerator_0", "isc-iscb-platform-core"));
        PdfPTable pdfPTable = this.getOutputPdfPTable(dynamicObjects);
        pdf.add(pdfPTable);
    }

    private PdfPTable getOutputPdfPTable(DynamicObjectCollection dynamicObjects) throws DocumentException {
        PdfPTable pdfPTable = createHeader();
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        // Running row number. Each setOutputTable call returns the incremented value, so rows are
        // numbered 1, 2, 3 and so on.
        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            i = this.setOutputTable(pdfPTable, i, font, dynamicObject);
        }
        return pdfPTable;
    }

    private void addInputAndOutputTitle(String title) throws DocumentException {
        addNormalText(title);
    }

    /**
     * Body text is 14-point and left-aligned, with the same spacing as every other paragraph.
     */
    private void addNormalText(String text) throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font textFont = new Font(baseFont, 14, Font.NORMAL);
        addText(text, textFont, Element.ALIGN_LEFT);
    }

    /**
     * Same shape as addOutput but reads the input_* fields. An empty collection skips the heading
     * and the table.
     */
    private void addInput() throws DocumentException {
        DynamicObjectCollection dynamicObjects = microService.getDynamicObjectCollection("inputs");
        if (dynamicObjects.isEmpty()) {
            return;
        }
        addInputAndOutputTitle(ResManager.loadKDString("输入：", "MicroServiceApiDocGenerator_1", "isc-iscb-platform-core"));
        PdfPTable pdfPTable = createHeader();
        int i = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        for (DynamicObject dynamicObject : dynamicObjects) {
            i = this.setInputTable(pdfPTable, i, font, dynamicObject);
        }
        pdf.add(pdfPTable);
    }

    /**
     * Adds one row of four cells and returns the new count. With i = 0 the index cell reads "1"
     * and 1 is returned for the next row. Four cells per call keep the rows aligned with the four
     * columns.
     */
    private int setInputTable(PdfPTable pdfPTable, int i, Font font, DynamicObject dynamicObject) {
        i++;
        this.addCell(pdfPTable, font, String.valueOf(i), Element.ALIGN_CENTER);
        this.addCell(pdfPTable, font, D.s(dynamicObject.get("input_field")), Element.ALIGN_LEFT);
        this.addCell(pdfPTable, font, ApiToXmlUtil.translateType(D.s(dynamicObject.get("input_data_type"))), Element.ALIGN_LEFT);
        this.addCell(pdfPTable, font, D.s(dynamicObject.get("input_description")), Element.ALIGN_LEFT);
        return i;
    }

    private int setOutputTable(PdfPTable pdfPTable, int i, Font font, DynamicObject dynamicObject) {
        i++;
        this.addCell(pdfPTable, font, String.valueOf(i), Element.ALIGN_CENTER);
        this.addCell(pdfPTable, font, D.s(dynamicObject.get("output_field")), Element.ALIGN_LEFT);
        this.addCell(pdfPTable, font, ApiToXmlUtil.translateType(D.s(dynamicObject.get("output_data_type"))), Element.ALIGN_LEFT);
        this.addCell(pdfPTable, font, D.s(dynamicObject.get("output_description")), Element.ALIGN_LEFT);
        return i;
    }

    /**
     * The widths array must have exactly four entries to match the column count, or setWidths
     * throws DocumentException.
     */
    private PdfPTable createHeader() throws DocumentException {
        PdfPTable pdfPTable = new PdfPTable(4);
        pdfPTable.setWidths(MicroServiceApiDocGenerator.TABLEWIDTH);
        pdfPTable.setWidthPercentage(100); // 宽度100%填充
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(pdfPTable, font, ResManager.loadKDString("序号", "MicroServiceApiDocGenerator_2", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
        addCell(pdfPTable, font, ResManager.loadKDString("字段", "MicroServiceApiDocGenerator_3", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
        addCell(pdfPTable, font, ResManager.loadKDString("数据类型", "MicroServiceApiDocGenerator_4", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
        addCell(pdfPTable, font, ResManager.loadKDString("描述", "MicroServiceApiDocGenerator_5", "isc-iscb-platform-core"), Element.ALIGN_CENTER);
        // The label row repeats at the top of each page the table spans.
        pdfPTable.setHeaderRows(1);
        return pdfPTable;
    }

    /**
     * The index column is centred and the text columns are left-aligned, all vertically centred. A
     * null value leaves the cell empty.
     */
    private void addCell(PdfPTable pdfPTable, Font font, String s, int horizontalAlignment) {
        PdfPCell cell = new PdfPCell();
        cell.setBorderWidth(0.25f); // 边框宽度0.25
        cell.setPadding(3f); // 填充3
        cell.setRowspan(1); // 占行数
        cell.setColspan(1); // 占列数
        cell.setHorizontalAlignment(horizontalAlignment); // 水平对齐方式
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE); // 垂直居中对齐
        Phrase phrase = new Phrase();
        phrase.setFont(font);
        if (s != null) {
            phrase.add(new Chunk(s, font));
        }
        cell.setPhrase(phrase);
        pdfPTable.addCell(cell);

    }

    /**
     * The call order here is the order in which the blocks appear in the PDF.
     */
    private void addBasic() throws DocumentException {
        addTitle();
        addurl();
        addMethod();
        addContentType();
        addInfo();
    }


    /**
     * Services flagged auth_required get a caller query parameter. For example, ".../svc" becomes
     * ".../svc?caller={{caller}}".
     */
    private void addurl() throws DocumentException {
        String text = String.format(ResManager.loadKDString("API调用:%s", "MicroServiceApiDocGenerator_22", "isc-iscb-platform-core"), apiInfo.getNewUrl(microService));
        if (microService.getBoolean("auth_required")) {
            text += "?caller={{caller}}";
        }
        addNormalText(text);
    }

    private void addMethod() throws DocumentException {
        addNormalText(apiInfo.getMethod());
    }


    /**
     * Adds a label, a request-header table from DocFileUtil, and then a line on how to obtain a
     * token.
     */
    private void addContentType() throws DocumentException {
        addNormalText(ResManager.loadKDString("请求头部：", "MicroServiceApiDocGenerator_7", "isc-iscb-platform-core"));
        Element PdfPTable = DocFileUtil.getRequestHeaderTable(12, 12);
        pdf.add(PdfPTable);
        addNormalText(ResManager.loadKDString("获取token详见：https://docs.example/token", "CommonApiDocBuilder_22", "isc-iscb-platform-core"));
    }

    /**
     * serviceType must not be null, since switching on a null String throws NullPointerException.
     * Codes other than the three listed are returned unchanged.
     */
    private String getServiceType(String serviceType) {
        switch (serviceType) {
            case "bos":
                return ResManager.loadKDString("平台", "MicroServiceApiDocGenerator_8", "isc-iscb-platform-core");
            case "biz":
                return ResManager.loadKDString("业务", "MicroServiceApiDocGenerator_9", "isc-iscb-platform-core");
            case "isv":
                return ResManager.loadKDString("二开", "MicroServiceApiDocGenerator_10", "isc-iscb-platform-core");
            default: return serviceType;
        }
    }

    /**
     * Each value is inserted with %s, so a missing field prints as "null".
     */
    private void addInfo() throws DocumentException {
        addNormalText(String.format(ResManager.loadKDString("微服务类型：%s", "MicroServiceApiDocGenerator_23", "isc-iscb-platform-core"), getServiceType(microService.getString("service_type"))));
        addNormalText(String.format(ResManager.loadKDString("云ID或工厂类前缀（cloudId）：%s", "MicroServiceApiDocGenerator_24", "isc-iscb-platform-core"), microService.get("cloudid")));
        addNormalText(String.format(ResManager.loadKDString("应用ID（appId）：%s", "MicroServiceApiDocGenerator_25", "isc-iscb-platform-core"), microService.get("appid")));
        addNormalText(String.format(ResManager.loadKDString("服务名称（serviceName）：%s", "MicroServiceApiDocGenerator_26", "isc-iscb-platform-core"), microService.get("service_name")));
        addNormalText(String.format(ResManager.loadKDString("方法名（method）：%s", "MicroServiceApiDocGenerator_27", "isc-iscb-platform-core"), microService.get("method")));
        addNormalText(String.format(ResManager.loadKDString("服务描述：%s", "MicroServiceApiDocGenerator_28", "isc-iscb-platform-core"), microService.get("remark")));
        String version = microService.getString("openapi_version");
        // When this check on not_publish holds, the open-platform lines are left out entirely.
        if (D.x(microService.get("not_publish"))) {
            return;
        }
        // Only the exact string "2" selects the 2.0 block. Any other value, including null, prints
        // version 1.0.
        if ("2".equals(version)) {
            addNormalText(ResManager.loadKDString("开放平台版本：2.0", "MicroServiceApiDocGenerator_17", "isc-iscb-platform-core"));
            addNormalText(String.format(ResManager.loadKDString("命名空间：%s", "MicroServiceApiDocGenerator_29", "isc-iscb-platform-core"), microService.get("namespace")));
            addNormalText(String.format(ResManager.loadKDString("输入参数名：%s", "MicroServiceApiDocGenerator_30", "isc-iscb-platform-core"), microService.get("wsinputparam")));
            addNormalText(String.format(ResManager.loadKDString("输出参数名：%s", "MicroServiceApiDocGenerator_31", "isc-iscb-platform-core"), microService.get("wsoutputparam")));
        }   else {
            addNormalText(ResManager.loadKDString("开放平台版本：1.0", "MicroServiceApiDocGenerator_21", "isc-iscb-platform-core"));
        }

    }

    /**
     * The service name is the title, 16-point and centred. A null name gives an empty paragraph.
     */
    private void addTitle() throws DocumentException {
        BaseFont baseFont = DocFileUtil.getBaseFont();
        Font textFont = new Font(baseFont, 16, Font.NORMAL);
        addText(microService.getString("name"), textFont, Element.ALIGN_CENTER);
    }

    /**
     * Every text block gets 10 points of spacing after it. Null text still adds an empty
     * paragraph.
     */
    private void addText(String text, Font textFont, int align) throws DocumentException {
        Paragraph paragraph = new Paragraph();
        paragraph.setFont(textFont);
        if (text != null) {
            paragraph.add(new Chunk(text, textFont));
        }
        paragraph.setSpacingAfter(10);
        paragraph.setAlignment(align);
        pdf.add(paragraph);
    }
}
