package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

/**
 * API 的 Word 文档模板（类路径中的 WordprocessingML 文件，${info.x} 为文档数据）
 */
public interface Const {
	/** 微服务 API 的文档模板 */
	String MSERVICE_TEMPLATE = "iscb/doc/mservice_api.xml";
}
