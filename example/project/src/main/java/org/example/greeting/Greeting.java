package org.example.greeting;

/** Greets someone by name. */
public final class Greeting {
    private Greeting() {
    }

    /**
     * Returns the greeting for {@code name}.
     *
     * @param name who is greeted
     * @return "Hello, name!"
     */
    public static String hello(String name) {
        return "Hello, " + name + "!";
    }
}
