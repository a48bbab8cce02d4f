/*
 * Serializable class with no fields or behaviour of its own.
 */
package com.fenranor.service.boundary;

import java.io.Serializable;

public class ServiceAccessGroupRule implements Serializable {
}
