/*
 * Groups the script native functions for data-file jobs, file upload and binding, file bytes, job
 * state and attachment lookup into one toolkit. The constructor registers each of them. The
 * toolkit's own call returns null and isFor returns false, so the toolkit serves only as a
 * container for the registered functions.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;

public class DataFileToolKit extends AbstractToolKit implements NativeFunction {

	public DataFileToolKit() {
		register(new CreateDataFileJobFnc());
		register(new AttachFileFnc());
		register(new StartDataFileJobFnc());
		register(new GetFileBytesFnc());
		register(new UploadFileFnc());
		register(new UploadAndBindFile());
		register(new UploadAndBindFile2());
		register(new UploadAndBindFile3());
		register(new UploadAndBind());
		register(new UploadFile());
		register(new GetJobStateFnc());
		register(new GetIerpFileInfoByBillId());
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return null;
	}

	public boolean isFor(Object object) {
		return false;
	}

}
