/*
 * Maps each API kind to the entity that stores its definitions and to the dispatcher that runs it.
 * A caller holding a kind can call handle without knowing which dispatcher applies. Most kinds
 * route to a static dispatcher method, while EX and SCRIPT go through shared dispatcher instances.
 * Prefixes come from the constant name, and getPrefix(String) reverses the entity lookup by
 * scanning all constants in declaration order.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;

/**
 *  
 * 类名 : ApiClassify.java <br>
 * 描述 : 存放API种类与entity的映射。新加接口时需要增加枚举值 <br>
 *
 */
public enum ApiClassify {

	// 当有新的API时，需要新加枚举值
	TRIGGER {

		@Override
		public String getEntityName() {
			return "isc_apic_by_dc_trigger";
		}
		
		@Override
		public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
			
			// apiNumber, caller and data are passed through unchanged; the dispatcher does its own
			// permission and enable checks.
			return DcTriggerApiDispatcher.handle(apiNumber, caller, data);
		};
		
	},META {

		@Override
		public String getEntityName() {
			return "isc_apic_by_meta_schema";
		}
		
		@Override
		public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            
            return IntegrateObjectApiDispatcher.handle(apiNumber, caller, data);
		};
		
	},DC {

		@Override
		public String getEntityName() {
			return "isc_apic_by_dc_schema";
		}
		
		@Override
		public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            
            return IntegrateSchemaApiDispatcher.handle(apiNumber, caller, data);
        };
		
	},EX {
		
		@Override
		public String getEntityName () {
			
			return "isc_apic_for_external_api";
		}
		
		@Override
		public ApiResult handle (String apiNumber, String caller, Map<String, Object> data) {
			
			// The shared instance's handleRequest runs the base-class flow: permission, record
			// load, subclass validation, then dispatch.
			return ExternalApiDispatcher.INSTANCE.handleRequest(apiNumber, caller, data);
		}
	},SCRIPT {
		
		@Override
		public String getEntityName () {
			
			return "isc_apic_script";
		}
		
		@Override
		public ApiResult handle (String apiNumber, String caller, Map<String, Object> data) {
			
			return ScriptApiDispatcher.INSTANCE.handleRequest(apiNumber, caller, data);
		}
	},VC {
		
		@Override
		public String getEntityName () {
			
			return "isc_apic_by_vc";
		}
		
		@Override
		public ApiResult handle (String apiNumber, String caller, Map<String, Object> data) {
			
			return IntegrateVcApiDispatcher.handle(apiNumber, caller, data);
		}
	},SF {
        
        @Override
        public String getEntityName() {
            
            return "isc_apic_by_sf";
        }
        
        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            
            return ServiceFlowApiDispatcher.handle(apiNumber, caller, data);
        }
    },MSERVICE {
        
        @Override
        public String getEntityName() {
            
            return "isc_apic_mservice";
        }
        
        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            
            // This dispatcher is entered through execute rather than handle; the arguments are
            // forwarded unchanged.
            return MicroServiceApiDispatcher.execute(apiNumber, caller, data);
        }
    }, WEBAPI {
        @Override
        public String getEntityName() {
            return "isc_apic_webapi";
        }
    
        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return WebApiDispatcher.execute(apiNumber, caller, data);
        }
    };
	/**
	 * 获取该API的API前缀，根据不同的API种类而定
	 * 
	 * @return
	 */
	public String getPrefix(){
		// The prefix is built from the constant name, so renaming a constant changes it: TRIGGER
		// gives "trigger_" and MSERVICE gives "mservice_".
		return this.name().toLowerCase()+"_";
	}

	/**
	 * 根据不同的API种类，获取对应实体的标识
	 * 
	 * @return
	 */
	public abstract String getEntityName();

	/**
	 * 执行API调用
	 *
	 * @param apiNumber
	 * @param caller
	 * @param param
	 * @return
	 */
	public abstract ApiResult handle(String apiNumber, String caller, Map<String, Object> param);

    /**
     * 根据实体号，获取API前缀
     * 
     * @param entityName
     * @return
     */
    public static String getPrefix(String entityName) {
        // Linear scan over all constants; the entity names here are distinct, so at most one
        // matches, e.g. "isc_apic_by_vc" yields "vc_".
        for (ApiClassify apiPrefix : ApiClassify.values()) {
            if (apiPrefix.getEntityName().equals(entityName))
                return apiPrefix.getPrefix();
        }
        // Unknown entity names, including null, fail here instead of returning null.
        throw new KDBizException(String
                .format(ResManager.loadKDString("不支持的参数：%s", "ApiClassify_1", "isc-iscb-platform-core"), entityName));
    }
}
