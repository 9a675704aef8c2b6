/*
 * Builds bare phrases, or phrases holding one text chunk in a given font, with no spacing or
 * alignment of their own.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external.style;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;

public class PhraseStyle implements Style {

	public Phrase buildElement() {
		return new Phrase();
	}

	public Element buildElement(String content, Font font) {
		Phrase phrase = buildElement();
		phrase.setFont(font);
		if(content != null) {
		    phrase.add(new Chunk(content, font));
        }

		return phrase;
	}

	/**
	 * Calling this always throws UnsupportedOperationException.
	 */
	public Element buildElement(Element element) {
		throw new UnsupportedOperationException();
	}

}
