// Stand-in for the base library (kd.hdtc.hrdbs): scans packages on the class path and maps each
// interface's simple name to the class that implements it, in the same package or its ".impl".
package kd.hdtc.hrdbs.common.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ServiceFactoryUtils {

    public static Map<String, String> getServiceInfo(Map<String, String> scanPackageMap) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, String> result = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (String pkg : scanPackageMap.keySet()) {
            List<Class<?>> interfaces = new ArrayList<>();
            for (Class<?> c : classesOf(pkg, loader)) {
                if (c.isInterface()) {
                    interfaces.add(c);
                }
            }
            List<Class<?>> candidates = new ArrayList<>(classesOf(pkg, loader));
            candidates.addAll(classesOf(pkg + ".impl", loader));
            for (Class<?> itf : interfaces) {
                for (Class<?> impl : candidates) {
                    if (impl.isInterface() || Modifier.isAbstract(impl.getModifiers()) || !itf.isAssignableFrom(impl)) {
                        continue;
                    }
                    String old = result.putIfAbsent(itf.getSimpleName(), impl.getName());
                    if (old != null && !old.equals(impl.getName())) {
                        ambiguous.add(itf.getSimpleName());
                    }
                }
            }
        }
        ambiguous.forEach(result::remove);
        return result;
    }

    /** The top-level classes of one package (not its sub-packages), loaded without running initialisers. */
    private static List<Class<?>> classesOf(String pkg, ClassLoader loader) {
        String path = pkg.replace('.', '/');
        Set<String> names = new HashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                                addClassName(names, pkg, name.substring(path.length() + 1));
                            }
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            addClassName(names, pkg, f.getName());
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan " + pkg, e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable here: not a service
            }
        }
        return classes;
    }

    private static void addClassName(Set<String> names, String pkg, String fileName) {
        if (fileName.endsWith(".class") && !fileName.contains("$")) {
            names.add(pkg + "." + fileName.substring(0, fileName.length() - ".class".length()));
        }
    }
}
