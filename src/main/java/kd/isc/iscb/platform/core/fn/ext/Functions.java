/*
 * Configures the script runtime once, in a static initializer that puts platform implementations
 * into the script utilities' shared hooks: debug coordinator, logger factory, distributed lock
 * factory, JSON serializers, property accessors, native functions, error serializer, cancel signal
 * and memory-size control. Callers use init() only to force class loading, which runs this setup
 * once per class loader. If any step throws, the error is logged and rethrown, so class
 * initialization fails. Hooks set before the failing step stay installed, and later ones are not
 * set.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.beans.PropertyChangeSupport;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ftp.script.FtpToolKit;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.BusinessEventInvoke;
import kd.isc.iscb.platform.core.dc.IscScriptLogger;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.ThisURL;
import kd.isc.iscb.platform.core.dc.f.script.DataFileToolKit;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.ReadXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteCSVFnc;
import kd.isc.iscb.platform.core.dc.f.script.a.WriteXLSXFnc;
import kd.isc.iscb.platform.core.dc.f.script.attachment.field.AttachFieldServiceToolkit;
import kd.isc.iscb.platform.core.dc.f.script.attachment.panel.AttachPanelServiceToolkit;
import kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator;
import kd.isc.iscb.platform.core.env.EnvironmentVariable;
import kd.isc.iscb.platform.core.fn.ext.apachehttp.ApacheHttpPatch;
import kd.isc.iscb.platform.core.fn.ext.http.HttpToolKit;
import kd.isc.iscb.platform.core.fn.json.ApiResultSerializer;
import kd.isc.iscb.platform.core.fn.json.DynamicObjectSerializer;
import kd.isc.iscb.platform.core.fn.json.OperationResultSerializer;
import kd.isc.iscb.platform.core.fn.wf.GetWorkflowState;
import kd.isc.iscb.platform.core.fn.wf.InitiateWorkflow;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.wf.QueryWorkflowState;
import kd.isc.iscb.platform.core.sf.runtime.ServiceFlowProcess;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.ErrorSerializer;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.LockFactory;
import kd.isc.iscb.util.misc.mem.ClassFilter;
import kd.isc.iscb.util.misc.mem.ObjectSizeCalculator;
import kd.isc.iscb.util.script.CancelSignal;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class Functions {
	
	static {
		try {
            DebugCoordinator.REF.set(new ScriptDebugCoordinator());
            initScriptLogger();
            initScriptLockFactory();

            registerJsonSerializers();
            registerPropertyAccessors();

            registerFunctions();

            ErrorSerializer.REF.set(newErrorSerializer());

            CancelSignal.REF.set(newCancelSignal());

            initMemoryControl();
        } catch (Throwable e) {
            Log logger = LogFactory.getLog(Functions.class);
            logger.error("Functions_init_failed.", e);
            throw e;
        }
	}
	
	/**
	 * The body is empty because calling it only forces the static initializer above to run. Later
	 * calls do nothing.
	 */
	public static void init() {
		// init static code
	}

    private static void initMemoryControl() {
        DefaultMemoryControl.REF.set(new DefaultMemoryControl());
        ObjectSizeCalculator.registerFilter(new ClassFilter() {
            @Override
            public boolean isIgnored(Class<?> clazz) {
                // Instances of these types and their subclasses are skipped when object sizes are
                // measured. This leaves entity type metadata, property-change support and property
                // collections out of every measured size.
                return DynamicObjectType.class.isAssignableFrom(clazz)
                        || PropertyChangeSupport.class.isAssignableFrom(clazz)
                        || DataEntityPropertyCollection.class.isAssignableFrom(clazz)
                        ;
            }
        });
    }

    /**
     * check() passes straight to SignalManager.checkCancelSignal, and any TaskCancelException it
     * throws propagates into the running script.
     */
    private static CancelSignal newCancelSignal() {
        return new CancelSignal() {
            @Override
            public void check()
                    throws TaskCancelException {
                SignalManager.checkCancelSignal();
            }
        };
    }

    /**
     * Scripts get error text from ShowStackTraceUtil.getErrorMsg rather than from
     * Throwable.toString.
     */
    private static ErrorSerializer newErrorSerializer() {
        return new ErrorSerializer() {

            @Override
            public String toString(Throwable e) {
                return ShowStackTraceUtil.getErrorMsg(e);
            }

        };
    }

    private static void registerJsonSerializers() {
        Json.register(new ApiResultSerializer());
        Json.register(new DynamicObjectSerializer());
        Json.register(new OperationResultSerializer());
    }

    private static void registerPropertyAccessors() {
        LifeScriptEngine.register(new DynamicObjectPropertyAccessor());
        LifeScriptEngine.register(new WebApiContextPropertyAccessor());
        LifeScriptEngine.register(new OpenApiRequestPropertyAccessor());
    }

    /**
     * Both overloads ignore the requested name or class and build a new IscScriptLogger on every
     * call, so every script logger behaves the same way.
     */
    private static void initScriptLogger() {
        LoggerFactory.REF.set(new LoggerFactory() {
            @Override
            public Logger getLogger(String name) {
                return new IscScriptLogger();
            }

            @Override
            public Logger getLogger(Class<?> cls) {
                return new IscScriptLogger();
            }
        });
    }

    /**
     * Each getLock call creates a new DLock at the path "/isc/script/sync/" plus the key, with
     * fastMode set. Scripts that use the same key therefore contend for the same distributed lock.
     * The returned wrapper passes tryLock, unLock and close straight to that DLock.
     */
    private static void initScriptLockFactory() {
        LockFactory.INSTANCE.set(new LockFactory() {
            @Override
            public Lock getLock(String key) {
                DLock lock = DLock.create("/isc/script/sync/" + key).fastMode();
                return new Lock() {
                    @Override
                    public boolean tryLock(int timeout) {
                        // The timeout is passed unchanged to DLock.tryLock.
                        return lock.tryLock(timeout);
                    }

                    @Override
                    public void unLock() {
                        lock.unlock();
                    }

                    @Override
                    public void close() {
                        lock.close();
                    }
                };
            }

        });
    }

    /**
     * Registers the native functions that scripts can call. Most are registered under the name
     * they report themselves, such as "parseCron" for ParseCron. EnvironmentVariable is the
     * exception and is bound under the explicit name ISC_ENV.
     */
    private static void registerFunctions() {
        Script.register(new NewIntegerId());
        Script.register(new CheckCancelSignal());
        Script.register(new NewUUID());
        Script.register(new NewBOID());
        Script.register(new ThisURL());
        Script.register(new GetContext());
        // GetContext is also given to the simple engine, as a second, separate instance.
        Script.registerSimpleEngine(new GetContext());
        Script.register(new WithContext());
        Script.register(ServiceFlowProcess.SERVICE_FLOW_PROCESS);
        // The service flow process is one shared constant, so the same object is registered with
        // both engines.
        Script.registerSimpleEngine(ServiceFlowProcess.SERVICE_FLOW_PROCESS);
        Script.register(new FtpToolKit());
        Script.register(new InitiateWorkflow());
        Script.register(new QueryWorkflowState());
        Script.register(new GetWorkflowState());
        Script.register(new FastJsonFormat());
        Script.register(new FastJsonParse());
        Script.register(new DataFileToolKit());
        Script.register(new AttachPanelServiceToolkit());
        Script.register(new AttachFieldServiceToolkit());
        Script.register(new FlatObjectToMapOrList());
        Script.register(new ReadXLSXFnc());
        Script.register(new WriteXLSXFnc());
        Script.register(new ReadCSVFnc());
        Script.register(new WriteCSVFnc());
        Script.register(new RSA_Decrypt());
        Script.register(new RSA_Encrypt());

        Script.register(new SM4Decrypt());
        Script.register(new SM4Encrypt());
        Script.register("ISC_ENV", new EnvironmentVariable());
        Script.register(new GetCreateTimeByCosmicId());
        Script.register(new GetCosmicIDRangeByDate());

        Script.register(new ParseJsoup());
        Script.register(new ParseCron());
        Script.register(new MapToURLEncodeString());
        Script.register(new ConvertToUrlEncodeString());
        Script.register(new BusinessEventInvoke());
        Script.register(new ApacheHttpPatch());
        Script.register(new HttpToolKit());
        Script.register(new OpenAPIToolKit());
    }

}
