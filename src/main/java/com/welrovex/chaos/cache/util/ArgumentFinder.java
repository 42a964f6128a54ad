package com.welrovex.chaos.cache.util;

public class ArgumentFinder {

    /** Index of the first argument that is an instance of the type, or -1. */
    public static int indexOfType(Object[] args, Class<?> type) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (type.isInstance(args[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
