package com.nokia.mid.appl.mupe;

/**
 * The class that stands for a class name of the client's screens and items (the name itself:
 * every class is built under its own name).
 */
public class ClassMapper {
    public static String getClass(String name) {
        return name;
    }
}
