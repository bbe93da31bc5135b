/*
 * Hands out one shared instance per requested type. The instance is created on the first request
 * through the no-argument constructor of the registered implementation or, when nothing is
 * registered, of the type itself.
 */
package kd.fi.arapcommon.dev;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象工厂：按类型交回程序自己的实例（接口交回登记的实现类实例），每个类型一个实例
 */
public class BeanFactory {

    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    /** 登记接口的实现类 */
    public static <T> void register(Class<T> type, Class<? extends T> implementation) {
        IMPLEMENTATIONS.put(type, implementation);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> type) {
        // Registering after the first getBean for a type has no effect, because the cached
        // instance is returned. Reflection failures are rethrown as IllegalStateException.
        return (T) BEANS.computeIfAbsent(type, t -> {
            try {
                return IMPLEMENTATIONS.getOrDefault(t, t).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create bean " + t.getName(), e);
            }
        });
    }
}
