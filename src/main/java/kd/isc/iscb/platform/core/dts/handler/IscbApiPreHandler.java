/*
 * Before an API record is processed, sets its not_publish flag to true unless the incoming data
 * already has that key.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.entity.EntityType;

public class IscbApiPreHandler implements PreHandler {
    @Override
    public void handle(Map<String, Object> data, EntityType entityType) {
        // A key that is present, even with a null or false value, is left unchanged.
        if(!data.containsKey("not_publish")){
            data.put("not_publish", true);
        }
    }
}
