// Stand-in for the Paper API (org.bukkit.Color), for building and running the plug-in here.
package org.bukkit;

public final class Color {
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        check(alpha, "alpha");
        check(red, "red");
        check(green, "green");
        check(blue, "blue");
        return new Color((alpha << 24) | (red << 16) | (green << 8) | blue);
    }

    private static void check(int value, String name) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(name + " is not between 0-255: " + value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.argb == argb;
    }

    @Override
    public int hashCode() {
        // Returns the packed ARGB value as it is, unlike Bukkit, which XORs it with the class's
        // hash code.
        return argb;
    }

    @Override
    public String toString() {
        return String.format("Color:[argb0x%08X]", argb);
    }
}
