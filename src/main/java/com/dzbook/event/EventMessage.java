package com.dzbook.event;

import android.os.Bundle;

/**
 * An event on the bus: its code, the screen it is for or from, and its data.
 */
public class EventMessage {
    public final int code;
    public final String type;
    public final Bundle bundle;

    /**
     * The bundle is kept as given, so changing it afterwards changes the event.
     */
    public EventMessage(int code, String type, Bundle bundle) {
        this.code = code;
        this.type = type;
        this.bundle = bundle;
    }
}
