/*
 * Wraps a code, a type and a Bundle in an EventMessage and posts it on the default bus, through
 * one shared, stateless instance.
 */
package com.dzbook.event;

import android.os.Bundle;

/**
 * Posts EventMessages on the app's event bus.
 */
public class EventBusUtils {
    private static final EventBusUtils INSTANCE = new EventBusUtils();

    public static EventBusUtils getInstance() {
        return INSTANCE;
    }

    public void sendMessage(int code, String type, Bundle bundle) {
        EventBus.getDefault().post(new EventMessage(code, type, bundle));
    }
}
