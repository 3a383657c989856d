/*
 * Declares an empty public class with no fields or methods.
 */
package com.jaldera.interactive;

public class Util {
}
