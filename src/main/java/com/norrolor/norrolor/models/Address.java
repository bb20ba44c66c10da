package com.norrolor.norrolor.models;

/**
 * Gson model of a customer's shipping address. The app reads none of its fields.
 */
public class Address {
}
