/*
 * An empty class with no fields or methods.
 */
package com.gartezo.app.settings;

public class PageAbout {}
