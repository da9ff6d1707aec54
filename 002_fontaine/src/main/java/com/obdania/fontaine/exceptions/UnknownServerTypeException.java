/*
 * Carries no message and return code 0; callers recognise it by its type alone.
 */
package com.obdania.fontaine.exceptions;

public class UnknownServerTypeException extends BGIRuntimeException {
}
