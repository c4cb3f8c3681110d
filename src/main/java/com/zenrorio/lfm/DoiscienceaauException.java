/*
 * Unchecked exception type that adds no fields or constructors.
 */
package com.zenrorio.lfm;

public class DoiscienceaauException extends RuntimeException {
}
