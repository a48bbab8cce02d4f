package com.fenranor.it.api;

import java.util.concurrent.Future;

public interface Calculator {

    int add(int a, int b);

    int divide(int a, int b);

    int length(byte[] data);

    Future<Integer> addLater(int a, int b);

    /** user, project and tenant of the caller's session, as the service sees them */
    String whoAmI();
}
