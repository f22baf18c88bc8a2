/*
 * Thrown when an item names a font that was never defined.
 */
package com.opera.mini;

final class UnknownFontException extends Exception {}
