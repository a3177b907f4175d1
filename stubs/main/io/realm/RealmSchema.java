// Stand-in for Realm Java (io.realm), whose native library links Android's libc and cannot load on a desktop JVM.
// Replaces io.realm.RealmSchema: bookkeeping of the class names and fields of a Realm's data. It starts from the
// model classes of the configured module and then follows the changes a migration makes; stored objects are not
// reshaped.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> mClasses = new LinkedHashMap<>();

    RealmSchema(Object module) {
        for (Class<?> clazz : modelClasses(module)) {
            mClasses.put(clazz.getSimpleName(), new RealmObjectSchema(clazz));
        }
    }

    public boolean contains(String className) {
        return mClasses.containsKey(className);
    }

    /** Null for a class not in the schema. */
    public RealmObjectSchema get(String className) {
        return mClasses.get(className);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema(className);
        mClasses.put(className, schema);
        return schema;
    }

    public void remove(String className) {
        mClasses.remove(className);
    }

    public RealmObjectSchema rename(String oldClassName, String newClassName) {
        RealmObjectSchema schema = mClasses.remove(oldClassName);
        schema.mClassName = newClassName;
        mClasses.put(newClassName, schema);
        return schema;
    }

    /**
     * The classes of a module with allClasses (all the project's modules are): the model classes in the class-path
     * directories of the module's package and its subpackages, less those under the package of a deeper module.
     */
    private static List<Class<?>> modelClasses(Object module) {
        List<Class<?>> models = new ArrayList<>();
        if (module == null) {
            return models;
        }
        ClassLoader loader = module.getClass().getClassLoader();
        String modulePackage = packageOf(module.getClass().getName());
        List<Class<?>> found = new ArrayList<>();
        List<String> modulePackages = new ArrayList<>();
        for (String name : classNames(loader, modulePackage)) {
            try {
                Class<?> clazz = Class.forName(name, false, loader);
                if (clazz.isAnnotationPresent(RealmModule.class)) {
                    modulePackages.add(packageOf(name));
                } else if (RealmModel.class.isAssignableFrom(clazz) && !clazz.isInterface()
                        && !Modifier.isAbstract(clazz.getModifiers())) {
                    found.add(clazz);
                }
            } catch (Throwable e) {
                // A class whose dependencies cannot load is no model class.
            }
        }
        for (Class<?> clazz : found) {
            String owner = "";
            String classPackage = packageOf(clazz.getName());
            for (String candidate : modulePackages) {
                if ((classPackage.equals(candidate) || classPackage.startsWith(candidate + "."))
                        && candidate.length() > owner.length()) {
                    owner = candidate;
                }
            }
            if (owner.equals(modulePackage)) {
                models.add(clazz);
            }
        }
        return models;
    }

    private static List<String> classNames(ClassLoader loader, String packageName) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources(packageName.replace('.', '/'));
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) {
                    continue;
                }
                Path directory = Paths.get(root.toURI());
                try (Stream<Path> files = Files.walk(directory)) {
                    files.map(file -> directory.relativize(file).toString())
                            .filter(file -> file.endsWith(".class") && !file.contains("$"))
                            .forEach(file -> names.add(packageName + "." + file.substring(0, file.length() - 6).replace(File.separatorChar, '.')));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static String packageOf(String className) {
        int dot = className.lastIndexOf('.');
        return dot < 0 ? "" : className.substring(0, dot);
    }
}
