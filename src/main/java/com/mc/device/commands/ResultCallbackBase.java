package com.mc.device.commands;

/* Flags this as a valid result callback */
public interface ResultCallbackBase
{
}
