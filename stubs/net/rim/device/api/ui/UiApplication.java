// Stand-in for the BlackBerry API class net.rim.device.api.ui.UiApplication, which no registry
// serves. Only the members GameScreen calls. On a plain MIDP host no global events arrive: the
// stand-in only keeps the listener.
package net.rim.device.api.ui;

import net.rim.device.api.system.GlobalEventListener;

public class UiApplication {

    private static UiApplication application = new UiApplication();
    private GlobalEventListener listener;

    public static UiApplication getUiApplication() {
        return application;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        // A second call here replaces the first listener. BlackBerry's UiApplication keeps every
        // listener that is added.
        this.listener = listener;
    }
}
