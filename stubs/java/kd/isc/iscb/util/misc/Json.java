// Replacement for ISC's utility module: JSON text to and from maps and lists, over fastjson; registered
// serializers write objects of their types.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ObjectSerializer;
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

	/** Objects of the serializer's type are written as the data it gives. */
	public static <T> void register(final JsonSerializer<T> serializer) {
		ObjectSerializer writer = (out, object, fieldName, fieldType, features) -> out.write(serializer.toJson(serializer.getType().cast(object)));
		SerializeConfig.getGlobalInstance().put(serializer.getType(), writer);
	}

	@SuppressWarnings("unchecked")
	public static <T> T toObject(String json) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return (T) JSON.parse(json, Feature.OrderedField);
	}
}
