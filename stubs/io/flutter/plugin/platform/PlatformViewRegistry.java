// Stand-in for Flutter's PlatformViewRegistry (Flutter's Android embedding): the engine keeps the factories that
// plug-ins register and looks them up by view type when Dart creates a view.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /**
     * False, and nothing changes, when the view type is already taken.
     */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
