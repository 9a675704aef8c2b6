// Stand-in for the Cosmic platform's database service: new text ids.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
	public static String genStringId() {
		return DB.genStringIds("", 1)[0];
	}
}
