/*
 * Returned by the locateServiceInvoker methods of ServiceLocator; declares no methods.
 */
package com.fenranor.service.client.api;

public interface ServiceInvoker {
}
