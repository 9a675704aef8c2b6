package kd.isc.iscb.platform.core.license;

/**
 * 白名单状态
 */
public enum IscWhiteListState {
	/** 正常 */
	NORMAL,
	/** 签名无效 */
	INVALID,
	/** 资源已被修改 */
	CORRUPT,
	/** 资源未部署 */
	UNDEPLOYED,
	/** 没有业务许可 */
	WITHOUT_BIZ_LIC
}
