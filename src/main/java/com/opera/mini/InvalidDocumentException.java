/*
 * Thrown when start-page JSON breaks the expected structure or limits.
 */
package com.opera.mini;

final class InvalidDocumentException extends Exception {}
