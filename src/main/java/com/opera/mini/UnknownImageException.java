/*
 * Thrown when an item names an image that was never defined.
 */
package com.opera.mini;

final class UnknownImageException extends Exception {}
