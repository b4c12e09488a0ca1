/*
 * Declares an empty class with no fields or methods.
 */
package com.daltaria.htpocesb.file;

public class CallableJsonExcl {
}
