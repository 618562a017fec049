/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenmeza.app;

public class FenmezaDatabaseHelper {
}
