package com.alvavex.svenbenny.serviceplus.pojos;

/** A product of the fulfilment server: an issue or a subscription. */
public interface Product {
}
