/*
 * Declares an empty class with no fields or methods.
 */
package com.gartezo.common;

public class ControlList 
{
}
