// Stand-in for the Cosmic platform's id generator.
package kd.bos.id;

public class ID {
	public static long genLongId() {
		return IDService.get().genLongId();
	}
}
