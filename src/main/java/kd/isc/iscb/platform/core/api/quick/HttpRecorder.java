/*
 * Captures HTTP requests per thread. openRecording starts a fresh list, stub functions add items
 * while it is open, getHttpItem reads the latest item, and closeRecording removes the list.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制当前线程中脚本发出的 HTTP 请求（由录制桩函数记录，不真正发送）
 */
public class HttpRecorder {
    private static final ThreadLocal<List<HttpItem>> items = new ThreadLocal<>();

    public static void openRecording() {
        items.set(new ArrayList<>());
    }

    public static void closeRecording() {
        items.remove();
    }

    public static void addHttpItem(HttpItem item) {
        List<HttpItem> list = items.get();
        // When no recording is open on this thread, the item is dropped without error.
        if (list != null) {
            list.add(item);
        }
    }

    /**
     * 最后录制的请求，没有请求时为 null
     */
    public static HttpItem getHttpItem() {
        List<HttpItem> list = items.get();
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
