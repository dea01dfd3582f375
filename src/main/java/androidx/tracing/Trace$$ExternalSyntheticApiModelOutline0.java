/*
 * Static factories that each build one Android platform object with a single constructor call,
 * keeping no state and needing no call order.
 */
package androidx.tracing;

import android.content.res.loader.ResourcesLoader;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inspector.InspectionCompanion;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static ResourcesLoader createResourcesLoader() {
        return new ResourcesLoader();
    }

    public static WindowInsets.Builder createWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    /**
     * The builder starts from the values of the given insets rather than empty ones.
     */
    public static WindowInsets.Builder createWindowInsetsBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    /**
     * The raw map goes to the constructor as given, with no checks here.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * The exception is only created and returned, so the caller must throw it.
     */
    public static InspectionCompanion.UninitializedPropertyMapException createUninitializedPropertyMapException() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }
}
