// Stand-in for the Cosmic platform's form view: what a plug-in asks of the page (here, a file download).
package kd.bos.form;

public interface IFormView {
	/** Lets the browser download the file at the URL of the file service. */
	void download(String url);
}
