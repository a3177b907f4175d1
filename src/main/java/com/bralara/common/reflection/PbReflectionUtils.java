package com.bralara.common.reflection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class and interface checks.
 */
public final class PbReflectionUtils {

    private PbReflectionUtils() {
    }

    /**
     * True when candidate is the class cls, a subclass of it or an implementation of it; false when either is null.
     */
    public static boolean isAssignableFrom(Class<?> cls, Class<?> candidate) {
        return cls != null && candidate != null && cls.isAssignableFrom(candidate);
    }

    /**
     * True when candidate implements every interface that prototype's class implements (e.g. prototype is a dummy
     * implementation of a callbacks interface); false when candidate is null.
     */
    public static boolean isAssignableFrom(Object prototype, Object candidate) {
        if (candidate == null) {
            return false;
        }
        for (Class<?> anInterface : getInterfaces(prototype.getClass())) {
            if (!anInterface.isInstance(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Describes the type of an instance, e.g. "extends Base implements com.example.Callbacks".
     */
    public static String getInstanceSignature(Object instance) {
        final Class<?> cls = instance.getClass();
        final StringBuilder sb = new StringBuilder();
        final Class<?> superclass = cls.getSuperclass();
        if (superclass != null && superclass != Object.class) {
            sb.append("extends ").append(superclass.getName());
        }
        String separator = (sb.length() == 0) ? "implements " : " implements ";
        for (Class<?> anInterface : cls.getInterfaces()) {
            sb.append(separator).append(anInterface.getName());
            separator = ", ";
        }
        return sb.toString();
    }

    /**
     * The canonical name (e.g. "a.b.Outer.Inner"), or null for null or a class that has none.
     */
    public static String getCanonicalName(Class<?> cls) {
        return (cls == null) ? null : cls.getCanonicalName();
    }

    /**
     * The runtime class of instance, or instance itself when it is a Class (BralaraRestApiUtils passes model
     * classes), typed by the static type of instance; null for null.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> getClass(T instance) {
        return (instance == null) ? null : (Class<? extends T>) ((instance instanceof Class) ? instance : instance.getClass());
    }

    private static Set<Class<?>> getInterfaces(Class<?> cls) {
        final Set<Class<?>> interfaces = new HashSet<Class<?>>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        return interfaces;
    }
}
