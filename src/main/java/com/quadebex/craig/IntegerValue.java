/*
 * Holds one mutable int, starting at 0, shared by reference.
 */
package com.quadebex.craig;

public class IntegerValue {

    public int value = 0;

}
