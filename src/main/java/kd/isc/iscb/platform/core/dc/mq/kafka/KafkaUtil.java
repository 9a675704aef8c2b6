/*
 * Builds Kafka client settings from free-form text, and fills a SASL login line from the server
 * record when only the mechanism is given.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Kafka 客户端参数
 */
public class KafkaUtil {

	/** 自定义参数：JSON 对象，或每行一个“参数=值” */
	public static void setCustomParam(Map<String, Object> conf, String customConfig) {
		// Empty text leaves conf unchanged.
		if (StringUtil.isEmpty(customConfig)) {
			return;
		}
		String text = customConfig.trim();
		if (text.startsWith("{")) {
			Map<String, Object> map = Json.toObject(text);
			conf.putAll(map);
			return;
		}
		// Each line is split at its first '=', so "a=b=c" sets a to "b=c"; values stay strings,
		// and lines with no '=' or starting with '=' are skipped. Example: "acks=all\nretries=3"
		// adds acks to all and retries to 3.
		for (String line : text.split("\\r?\\n")) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				conf.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	/**
	 * 使用 SASL 认证（sasl.mechanism）而没有 sasl.jaas.config 时，以服务的用户名、密码生成：PLAIN 用 PlainLoginModule，
	 * SCRAM-* 用 ScramLoginModule
	 */
	public static void checkSaslJaas(Map<String, Object> conf, DynamicObject cfg) {
		String mechanism = D.s(conf.get("sasl.mechanism"));
		// An explicit sasl.jaas.config always wins, and without a mechanism nothing is added.
		if (mechanism == null || conf.containsKey("sasl.jaas.config")) {
			return;
		}
		// Only names starting with SCRAM pick ScramLoginModule; any other mechanism, e.g. PLAIN,
		// gets PlainLoginModule. Result: the module name, then required username="u"
		// password="p";.
		String module = mechanism.startsWith("SCRAM") ? "org.apache.kafka.common.security.scram.ScramLoginModule"
				: "org.apache.kafka.common.security.plain.PlainLoginModule";
		conf.put("sasl.jaas.config", module + " required username=\"" + D.s(cfg.get("user")) + "\" password=\""
				+ D.s(cfg.get("password")) + "\";");
	}
}
