/*
 * Base class for an integration API's runtime definition. It wraps the configuration record, reads
 * the input and output parameter schemas once at construction, and reads flags from the record.
 * Subclasses supply invoke.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

/**
 * 集成 API 的运行时定义：配置单据、输入输出参数及调用
 */
public abstract class IscApiMeta {
	private final DynamicObject cfg;
	private final IscApiParam inputs;
	private final IscApiParam outputs;

	protected IscApiMeta(DynamicObject cfg) {
		this.cfg = cfg;
		// Both schemas are read here, once; getInputs and getOutputs return these stored results.
		this.inputs = IscApicUtil.getInputSchema(cfg);
		this.outputs = IscApicUtil.getOutputSchema(cfg);
	}

	/** 按输入参数调用 API，返回结果 */
	public abstract Object invoke(Map<String, Object> params);

	public DynamicObject getDynamicObject() {
		return cfg;
	}

	public IscApiParam getInputs() {
		return inputs;
	}

	public IscApiParam getOutputs() {
		return outputs;
	}

	/** API 的类型：配置单据的实体 */
	public String getType() {
		return cfg.getDataEntityType().getName();
	}

	public long getId() {
		return cfg.getLong("id");
	}

	public String getNumber() {
		return cfg.getString("number");
	}

	public boolean isEnabled() {
		// Each flag is read from the record through D.x on every call, so a change to the record
		// shows up on the next read.
		return D.x(cfg.get("enable"));
	}

	public boolean isAuthRequired() {
		return D.x(cfg.get("auth_required"));
	}

	public boolean isRecordLog() {
		return D.x(cfg.get("record_log"));
	}

	public boolean isDisableTrace() {
		return D.x(cfg.get("disable_trace"));
	}

	public boolean shouldOmitEmptyParams() {
		return D.x(cfg.get("omit_empty_params"));
	}
}
