// Stand-in for the Cosmic platform's form plug-in base class.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}
