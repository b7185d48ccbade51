/*
 * Declares an empty class with no members.
 */
package com.mc.afsclient;

public class AFSExternalScanner
{
}
