/*
 * Unchecked exception type that adds no fields or methods to RuntimeException.
 */
package com.zenrorio.lfm;

public class AppRuntimeException extends RuntimeException {
}
