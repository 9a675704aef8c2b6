/*
 * Supplies shared helpers for building API documentation files: a lazily created PDF base font
 * converted from an AWT SimSun font, Font objects built on that base font, temporary output files
 * under an "api_doc" folder in the user's home directory, and a ready-made request-header table.
 * getBaseFont and createBaseFont together form a double-checked lazy initialisation over the
 * volatile baseFont field, so the font conversion normally runs once. The header table is
 * assembled from CellStyle and TableStyle objects, and its cells are added in three-column order.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.kingdee.bos.ctrl.print.io.KDFontMapper;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.CellStyle;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.TableStyle;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.FileUtil;

/**
 * 文档文件相关方法
 *
 */
public class DocFileUtil {

    /**
     * Read once when the class loads; every temporary file created by this class is placed beneath
     * this directory.
     */
    public static final String USER_HOME = System.getProperty("user.home");

    /**
     * Cached font shared by all callers; it is volatile so a thread reading it without the lock
     * sees the reference only after createBaseFont has fully built it.
     */
    private static volatile BaseFont baseFont;

    // 表格列宽比例
    private static final float[] TABLE_WIDTHS = new float[] { 4.0f, 18.0f, 18.0f };

    /**
     * 获取基本字体样式
     *
     * @return
     */
    public static BaseFont getBaseFont() {
        // Lock-free fast path: the field is read once into a local so the null check and the
        // return use the same value.
        BaseFont font = baseFont;
        if (font != null) {
            return font;
        }
        return createBaseFont();
    }

    /**
     * 获取字体样式
     *
     * @param size
     * @param style
     * @return
     */
    public static Font getSpecificFont(float size, int style) {
        return getSpecificFont(size, style, null);
    }

    /**
     * 获取字体样式（带颜色）
     *
     * @param size
     * @param style
     * @param color
     * @return
     */
    public static Font getSpecificFont(float size, int style, Color color) {
        // Each call creates a new Font on the shared base font; the two-argument overload passes a
        // null colour.
        return new Font(getBaseFont(), size, style, color);
    }

    /**
     * 创建字体样式
     *
     * @return 字体样式
     */
    private static synchronized BaseFont createBaseFont() {
        // Checked again under the lock because another thread may have created the font between
        // the caller's unlocked check and entering this method.
        BaseFont font = baseFont;
        if (font != null) {
            return font;
        }

        java.awt.Font kf = new java.awt.Font("SimSun", java.awt.Font.PLAIN, 12);

        KDFontMapper kdFontHelper = new KDFontMapper();

        // The field is assigned only after the conversion finishes, so other threads never pick up
        // a half-created font.
        baseFont = font = kdFontHelper.awtToPdf(kf);
        return font;
    }

    /**
     * 新建临时文件
     *
     * @return 临时文件
     */
    public static File newTempFile() {

        return newTempFileByType("pdf");
    }

    private static File newTempFileByType(String type) {
        // With user.home "/home/app", the result is "/home/app/api_doc/<random UUID>.pdf"; random
        // names keep concurrent exports apart, and only the parent folder is ensured here, not the
        // file itself.
        String parentPath = USER_HOME + File.separator + "api_doc";
        FileUtil.checkFilePath(parentPath);

        File file = new File(parentPath, UUID.randomUUID() + "." + type);

        File dir = file.getParentFile();
        // Fails with a localized error if the folder is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IscBizException(String.format(ResManager.loadKDString("无法创建临时文件夹：%s", "DocFileUtil_4",
                "isc-iscb-platform-core", new Object[0]), dir));
        }
        return file;
    }

    public static File newTempXmlFile() {

        return newTempFileByType("xml");
    }

    public static Element getRequestHeaderTable(float headerFontSize, float contentFontSize) {

        // The header style and the centre style are built with identical arguments; the content
        // style differs only in its first argument.
        CellStyle cellHeaderStyle =
            new CellStyle(1, 5, 0.25F, 3.0f, 1, 1);
        CellStyle cellContentStyle =
            new CellStyle(0, 5, 0.25F, 3.0f, 1, 1);
        CellStyle cellCenterStyle =
            new CellStyle(1, 5, 0.25F, 3.0f, 1, 1);

        // Header row of three cells, matching the three TABLE_WIDTHS entries (4:18:18), so the
        // index column is the narrow one.
        List<PdfPCell> icells = buildCells(
            new String[] {ResManager.loadKDString("序号", "DocFileUtil_2", "isc-iscb-platform-core", new Object[0]), "key",
                "value"},
            cellHeaderStyle, getSpecificFont(headerFontSize, Font.BOLD));

        TableStyle requestStyle = new TableStyle(icells, TABLE_WIDTHS, 100, 1);

        PdfPTable iTable = requestStyle.buildElement();

        Font tableContentFont = getSpecificFont(contentFontSize, Font.NORMAL);

        // Cells fill the table left to right, so each group of three addCell calls forms one row;
        // a count not divisible by three would leave a partial row.
        addCell(iTable, cellHeaderStyle, "1", tableContentFont);
        addCell(iTable, cellCenterStyle, "Content-Type", tableContentFont);
        addCell(iTable, cellContentStyle, "application/json; charset=UTF-8", tableContentFont);

        addCell(iTable, cellHeaderStyle, "2", tableContentFont);
        addCell(iTable, cellCenterStyle, "access_token", tableContentFont);
        addCell(iTable, cellCenterStyle, ResManager.loadKDString("token的值", "DocFileUtil_3", "isc-iscb-platform-core", new Object[0]),
            tableContentFont);

        return iTable;
    }

    private static List<PdfPCell> buildCells(final String[] texts, final CellStyle style, final Font font) {
        List<PdfPCell> cells = new ArrayList<PdfPCell>(texts.length);
        for (String text : texts) {
            cells.add(style.buildElement(text, font));
        }
        return cells;
    }

    private static void addCell(final PdfPTable table, final CellStyle style, final String text, final Font font) {
        table.addCell(style.buildElement(text, font));
    }
}
