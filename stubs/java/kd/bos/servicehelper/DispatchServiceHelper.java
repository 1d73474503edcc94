// Stand-in for the host platform: calls to business services registered by name.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Business services: every classpath resource kd-bizservices.properties or erp/kd-bizservices.properties maps
 * {@code <cloud>.<app>.<service>} to an implementation class; one instance per class; the public
 * method with the given name and argument count is called.
 */
public class DispatchServiceHelper {

    private static final Properties SERVICES = new Properties();
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    static {
        try {
            // The outside ERP's registration sits in erp/ so that it is not overwritten by the own one on the build.
            for (String name : new String[] {"kd-bizservices.properties", "erp/kd-bizservices.properties"}) {
                Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(name);
                while (urls.hasMoreElements()) {
                    Properties props = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        props.load(in);
                    }
                    props.forEach(SERVICES::putIfAbsent);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = SERVICES.getProperty(cloud + "." + app + "." + service);
        if (className == null) {
            throw new IllegalArgumentException("no business service " + cloud + "." + app + "." + service);
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        try {
            // This stub calls a single shared instance in this JVM by reflection and takes the
            // first public method whose name and argument count match, ignoring argument types;
            // the platform dispatches the call to the service registered for that cloud and app,
            // possibly in another process.
            Object target = instance(className);
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == callArgs.length) {
                    return m.invoke(target, callArgs);
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + method + " on " + className);
    }

    private static synchronized Object instance(String className) throws ReflectiveOperationException {
        Object target = INSTANCES.get(className);
        if (target == null) {
            target = Class.forName(className).getDeclaredConstructor().newInstance();
            INSTANCES.put(className, target);
        }
        return target;
    }
}
