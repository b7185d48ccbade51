/*
 * Wraps an existing WaitMatch by passing it to the parent constructor.
 */
package com.mc.test.common;

import com.mc.api.device.helper.WaitMatch;

public class WatchMatch extends WaitMatch
{
  public WatchMatch(WaitMatch match)
  { super(match); }
}
