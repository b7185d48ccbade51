/*
 * Empty class in the common package; it declares no members.
 */
package com.mc.api.common;

public class Constants {
}
