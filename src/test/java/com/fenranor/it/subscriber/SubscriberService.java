package com.fenranor.it.subscriber;

import com.fenranor.it.api.InboxService;

/** Subscribes to the publisher's "order.placed" in binary delivery: the content comes converted. */
public class SubscriberService extends InboxService {
}
