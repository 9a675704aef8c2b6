// Stand-in for the Cosmic platform's metadata model: MetaBuildContext, a plain bean of the members the designer code sets.
package kd.bos.metadata;

public class MetaBuildContext implements java.io.Serializable {
}
