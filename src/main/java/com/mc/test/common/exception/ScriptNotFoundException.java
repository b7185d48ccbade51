package com.mc.test.common.exception;

/**
 * The Class ScriptNotFoundException.
 */
public class ScriptNotFoundException extends RuntimeException
{
}
