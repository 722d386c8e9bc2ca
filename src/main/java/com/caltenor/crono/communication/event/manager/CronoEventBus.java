/*
 * Static wrappers over the default greenrobot EventBus: publish posts to every registered
 * subscriber's matching methods, and the isRegistered checks avoid the exception EventBus throws
 * on a second register and make repeated calls harmless.
 */
package com.caltenor.crono.communication.event.manager;

import org.greenrobot.eventbus.EventBus;

/** Bus de eventos de la librería (EventBus por defecto). */
public class CronoEventBus {

    // Sin efecto si ya estaba suscrito
    public static void subscribe(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unsubscribe(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void publish(Object event) {
        EventBus.getDefault().post(event);
    }
}
