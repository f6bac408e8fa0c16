// Stand-in for the host platform: calls a named service's method (class kd.<cloud>.<app>.<service>).
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params)
            throws ReflectiveOperationException {
        // Unlike the platform's service call, this finds a local class by name and builds a new
        // instance.
        Class<?> service = Class.forName("kd." + cloudId + "." + appId + "." + serviceName);
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                return method.invoke(service.getDeclaredConstructor().newInstance(), params);
            }
        }
        throw new NoSuchMethodException(serviceName + "." + methodName);
    }
}
