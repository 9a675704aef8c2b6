/*
 * Maps a design's upper-cased resource category to the Resource subclass that serves it: data
 * sources, web APIs, data flow triggers and custom functions. create is called once per imported
 * resource while a flow is parsed.
 */
package kd.isc.iscb.platform.core.sf.parser;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.res.IscxDataFlowTriggerResource;
import kd.isc.iscb.platform.core.sf.res.WebApiResource;

/**
 * 资源的类别（res_category 的大写），按类别创建资源
 */
public enum ResourceCategory {
	ISC_DATA_SOURCE {
		@Override
		public Resource create(long id, String number, String name) {
			return new DataSourceResource(this, id, number, name);
		}
	},
	ISC_APIC_WEBAPI {
		@Override
		public Resource create(long id, String number, String name) {
			return new WebApiResource(this, id, number, name);
		}
	},
	/** 数据流 */
	ISCX_RESOURCE {
		@Override
		public Resource create(long id, String number, String name) {
			return new IscxDataFlowTriggerResource(this, id, number, name);
		}
	},
	ISC_CUSTOM_FUNCTION {
		@Override
		public Resource create(long id, String number, String name) {
			// Custom functions have no class of their own. eval looks the function up by id each
			// time a script asks for it.
			return new Resource(this, id, number, name) {
				@Override
				public Object eval(ScriptContext ctx) {
					return ScriptFunctionManager.getFunction(getId());
				}
			};
		}
	};

	public abstract Resource create(long id, String number, String name);
}
