/*
 * Routes data-flow trigger work to one starter implementation that is loaded by reflection when
 * the class is initialized. If loading fails with any Throwable, the failure is logged as a
 * warning and a fallback starter is installed whose methods all throw
 * UnsupportedOperationException. dataFlowReady records which case occurred. The instance methods
 * and the static helpers all delegate to the same shared static starter, so callers can check
 * isDataFlowReady first to avoid the exception.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.bean.EachTriggerInfo;

@SuppressWarnings("unchecked")
public class DataFlowHandler implements TriggerHandler {

	private static DataFlowEventStarter dataFlowEventStarter;

	private static Log logger = LogFactory.getLog(DataFlowHandler.class);
	
	private static boolean dataFlowReady;
	
	static {
		try {
			// The class is looked up by its string name, so this code compiles without the
			// implementing module. newInstance needs an accessible no-argument constructor.
			Class<?> clazz = Class.forName("kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl");
			dataFlowEventStarter = (DataFlowEventStarter)clazz.newInstance();
			dataFlowReady = true;
		} catch (Throwable ex) {
			logger.warn("数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl实例化异常：", ex);
			// Installing the fallback keeps the field non-null, so later delegations fail with a
			// clear UnsupportedOperationException rather than a NullPointerException.
			dataFlowEventStarter = defaultStarter();
			dataFlowReady = false;
		}

	}

	private static DataFlowEventStarter defaultStarter() {
		// The fallback overrides only the two abstract methods. The interface defaults already
		// throw for the other four.
		return new DataFlowEventStarter() {

			@Override
			public long[] start(long streamId, List<Map<String, Object>> args) {
				throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core"));
			}

			@Override
			public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long streamId) {
				throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core"));
			}
		};
	}

	public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long entityId) {
		return dataFlowEventStarter.findEventTriggerInfo(dbLinkId, entityId);
	}
	
	public static List<IscApiParam.Field> getDataFlowParam(long id){
		// On the fallback starter, getParam throws before getFields is reached.
		return dataFlowEventStarter.getParam(id).getFields();
	}
	
	public static DynamicObject createDataStream(long dataFlowId, Map<String, Object> apiParams) {
		return dataFlowEventStarter.createDataStream(dataFlowId, apiParams);
	}

	@Override
	public Object handle(long configId, List<?> args) {
		// The unchecked cast is not verified element by element; a wrong element type surfaces
		// only when the starter reads it. The long[] from start is returned as Object.
		return dataFlowEventStarter.start(configId, (List<Map<String, Object>>) args);
	}

	/**
	 * The flag is assigned only in the static initializer, so its value is fixed after class
	 * initialization.
	 */
	public static boolean isDataFlowReady() {
		return dataFlowReady;
	}
	
	public static DataFlowEventStarter getDataFlowEventStarter() {
		return dataFlowEventStarter;
	}
	
	public static Map<String, Object> getDataFlowState(DynamicObject dynamicObject) {
		return dataFlowEventStarter.getDataFlowState(dynamicObject);
	}
	
	public static Map<String, Object> executeDataStream(DynamicObject dynamicObject) {
		return dataFlowEventStarter.executeDataStream(dynamicObject);
	}
}
