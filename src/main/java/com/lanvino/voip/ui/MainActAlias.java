/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvino.voip.ui;

public class MainActAlias {

}
