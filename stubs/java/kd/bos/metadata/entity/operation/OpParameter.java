// Stand-in for the Cosmic platform's metadata model: the parameter of an operation.
package kd.bos.metadata.entity.operation;

public abstract class OpParameter implements java.io.Serializable {
}
