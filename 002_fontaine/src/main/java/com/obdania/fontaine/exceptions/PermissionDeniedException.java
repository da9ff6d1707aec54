/*
 * BGIRuntimeException subtype with no message and code 0, told apart only by its type.
 */
package com.obdania.fontaine.exceptions;

public class PermissionDeniedException extends BGIRuntimeException {
}
