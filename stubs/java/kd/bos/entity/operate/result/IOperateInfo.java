// Stand-in for the Cosmic platform's operation message of one data row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
	Object getPkValue();

	String getMessage();
}
