// Stand-in for the host platform: gives an instance of a platform service.
package kd.bos.service;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
