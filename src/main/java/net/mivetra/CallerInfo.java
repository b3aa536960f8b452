/*
 * Finds the class that called into the logging package by walking the current stack trace and
 * skipping frames that belong to this package or to classes tied to it. The package name is taken
 * from Log2 when the class loads. A class counts as tied when one of its superclasses lies inside
 * that package, or when it or a superclass directly implements one of the package's interfaces.
 * The answer is cached per class name in an LRU cache of 100 entries. LogRegistry uses the
 * caller's package to choose a logger and to apply prefix filters.
 */
package net.mivetra;

import android.util.LruCache;

public final class CallerInfo {
    private static final LruCache<String, Boolean> libraryClassCache;
    /**
     * Null when no Package object is available, in which case every class counts as outside.
     */
    private static String packageName;

    static {
        Package pack = Log2.class.getPackage();
        if (pack == null) {
            packageName = null;
        } else {
            packageName = pack.getName();
        }
        libraryClassCache = new LruCache<String, Boolean>(100) {
            private boolean hasLibraryInterface(Class<?> klass) {
                Class<?>[] interfaces;
                boolean isLibraryInterface = false;
                if (!(klass == null || (interfaces = klass.getInterfaces()) == null || interfaces.length == 0)) {
                    int i = 0;
                    int length = interfaces.length;
                    while (i < length) {
                        if (!CallerInfo.isOutsidePackage(interfaces[i].getName())) {
                            isLibraryInterface = true;
                            break;
                        }
                        i++;
                    }
                }
                return isLibraryInterface;
            }

            // Any failure to load or inspect the class yields false.
            protected Boolean checkLibraryClass(String className) {
                Boolean isLibraryClass = Boolean.valueOf(false);

                try {
                    Class<?> klass = Class.forName(className);
                    // The class's own interfaces are checked first. Each superclass up to the root
                    // is then tested for package membership and for its own interfaces, stopping
                    // at the first match.
                    if (!hasLibraryInterface(klass)) {
                        while (true) {
                            klass = klass.getSuperclass();
                            if (klass == null) {
                                return Boolean.valueOf(false);
                            } else if (!CallerInfo.isOutsidePackage(klass.getName()) || hasLibraryInterface(klass)) {
                                return Boolean.valueOf(true);
                            }
                        }
                    }
                    return Boolean.valueOf(true);
                } catch (Exception e) {
                    return isLibraryClass;
                }
            }

            // LruCache calls create on a miss, so each class name is analysed once until it is
            // evicted.
            protected Boolean create(String key) {
                return checkLibraryClass(key);
            }
        };
    }

    // skips the stack frames of the thread and this class itself
    public static String getCallerClassName() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        for (int i = 3; i < ste.length; i++) {
            StackTraceElement frame = ste[i];
            String name = frame.getClassName();
            // Only names already outside the package reach isLibraryClass, which is why
            // checkLibraryClass never tests the class's own package.
            if (isOutsidePackage(name) && !isLibraryClass(name)) {
                return name;
            }
        }
        // Returned when every frame is skipped; getCallerPackage then also returns "Cat", since
        // the name has no dot.
        return "Cat";
    }

    public static boolean isOutsidePackage(String className) {
        // The trailing dot keeps a sibling such as net.mivetrax.Foo from counting as inside
        // net.mivetra.
        return packageName == null || !className.startsWith(packageName + ".");
    }

    public static String getCallerSimpleName() {
        return simpleName(getCallerClassName());
    }

    public static String simpleName(String className) {
        String[] parts = className.split("\\.");
        // split drops trailing empty strings, so only an all-dot name such as "..." gives zero
        // parts; "com.a.B" gives "B".
        if (parts.length == 0) {
            return className;
        }
        return parts[parts.length - 1];
    }

    public static String getCallerPackage() {
        String callerClass = getCallerClassName();
        String[] parts = callerClass.split("\\.");
        if (parts.length > 1) {
            // Cuts off the last segment and its dot: "com.a.B" becomes "com.a".
            return callerClass.substring(0, (callerClass.length() - parts[parts.length - 1].length()) - 1);
        }
        return callerClass;
    }

    private static boolean isLibraryClass(String className) {
        return libraryClassCache.get(className).booleanValue();
    }
}
