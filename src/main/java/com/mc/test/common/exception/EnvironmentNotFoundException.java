package com.mc.test.common.exception;

/**
 * The Class EnvironmentNotFoundException.
 */
public class EnvironmentNotFoundException extends RuntimeException
{
}
