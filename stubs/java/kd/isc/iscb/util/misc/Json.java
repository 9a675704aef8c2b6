// Replacement for ISC's utility module: JSON text to and from maps and lists, over fastjson.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class Json {
	private Json() {
	}

	public static String toString(Object value) {
		return toString(value, false);
	}

	public static String toString(Object value, boolean pretty) {
		return pretty
				? JSON.toJSONString(value, SerializeConfig.getGlobalInstance(), SerializerFeature.PrettyFormat,
						SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect)
				: JSON.toJSONString(value, SerializeConfig.getGlobalInstance(), SerializerFeature.WriteMapNullValue,
						SerializerFeature.DisableCircularReferenceDetect);
	}

	@SuppressWarnings("unchecked")
	public static <T> T toObject(String json) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return (T) JSON.parse(json, Feature.OrderedField);
	}
}
