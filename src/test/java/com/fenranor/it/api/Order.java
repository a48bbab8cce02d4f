/*
 * Serializable item name and quantity; toString renders item "pen" with quantity 2 as "Order[pen
 * x2]".
 */
package com.fenranor.it.api;

import java.io.Serializable;

/** The payload of the publisher's notification "order.placed". */
public class Order implements Serializable {

    private String item;

    private int quantity;

    public Order() {
    }

    public Order(String item, int quantity) {
        this.item = item;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "Order[" + this.item + " x" + this.quantity + "]";
    }
}
