package com.fenranor.it.jsonsubscriber;

import com.fenranor.it.api.InboxService;

/** Subscribes to the publisher's "order.placed" asking for json: the content comes as JSON text. */
public class JsonSubscriberService extends InboxService {
}
