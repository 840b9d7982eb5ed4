package com.dzbook.event;

/**
 * The app's event bus: greenrobot's, whose getDefault() it hands on.
 */
public class EventBus extends org.greenrobot.eventbus.EventBus {
}
