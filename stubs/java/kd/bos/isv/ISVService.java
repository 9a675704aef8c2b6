// Stand-in for the Cosmic platform's developer service: the registered developer is the system property iscb.isv
// (none when unset).
package kd.bos.isv;

public class ISVService {
	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("iscb.isv"));
	}
}
