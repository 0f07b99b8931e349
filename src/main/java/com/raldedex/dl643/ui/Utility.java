/*
 * Declares an empty public class with no fields or methods.
 */
package com.raldedex.dl643.ui;

public class Utility {

}
