/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.lanvino.common.suainterface;

public class VideoData {
}
