package com.mc.obmodel;

/**
 * A group of users of a customer.
 */
public class UserGroup extends DataObject {
}
