/*
 * Empty message type; nothing but its class sets it apart from other messages.
 */
package com.fenranor.http.msg.impl;

import com.fenranor.http.msg.Message;

public class ServiceDeRegistrationRequest extends Message {
}
