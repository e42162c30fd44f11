package io.openim.android.ouicore.base.vm.injection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of shared view models, one instance per class. installVM puts a new instance in place;
 * find returns the installed one, creating it on first use; delete removes it and frees it.
 */
public class Easy {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    public static <T> T installVM(Class<T> type) {
        T instance = create(type);
        INSTANCES.put(type, instance);
        return instance;
    }

    public static <T> T find(Class<T> type) {
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            synchronized (INSTANCES) {
                instance = INSTANCES.get(type);
                if (instance == null) {
                    instance = create(type);
                    INSTANCES.put(type, instance);
                }
            }
        }
        return type.cast(instance);
    }

    public static void delete(Class<?> type) {
        Object instance = INSTANCES.remove(type);
        if (instance instanceof BaseVM) ((BaseVM<?>) instance).onDelete();
    }

    private static <T> T create(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a constructor without arguments", e);
        }
    }
}
