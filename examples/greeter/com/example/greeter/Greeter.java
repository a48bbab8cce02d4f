/*
 * Declares the one greeting call that clients invoke on the greeter service.
 */
package com.example.greeter;

public interface Greeter {

    String greet(String name);
}
