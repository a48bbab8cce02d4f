/*
 * Empty serializable base that the message types extending it share; it carries no fields.
 */
package com.fenranor.http.msg;

import java.io.Serializable;

public class Message implements Serializable {
}
