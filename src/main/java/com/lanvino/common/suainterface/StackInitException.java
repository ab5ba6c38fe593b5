package com.lanvino.common.suainterface;

/**
 * Thrown when the sua stack cannot be initialised
 */
public class StackInitException extends Exception {

}
