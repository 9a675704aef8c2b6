// Stand-in for the Cosmic platform's print font mapper: every AWT font maps to a CJK TrueType font of this machine
// (Debian's fonts-wqy-zenhei, or the file named by the system property iscb.pdf.font).
package com.kingdee.bos.ctrl.print.io;

import java.io.File;

import com.lowagie.text.pdf.BaseFont;

public class KDFontMapper {
	private static final String[] FONTS = { "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc",
			"/usr/share/fonts/truetype/wqy/wqy-microhei.ttc" };

	public BaseFont awtToPdf(java.awt.Font font) {
		String path = System.getProperty("iscb.pdf.font");
		for (int i = 0; path == null && i < FONTS.length; i++) {
			path = new File(FONTS[i]).exists() ? FONTS[i] : null;
		}
		if (path == null) {
			throw new IllegalStateException("No CJK font for " + font.getName() + ": install fonts-wqy-zenhei.");
		}
		try {
			return BaseFont.createFont(path.endsWith(".ttc") ? path + ",0" : path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
