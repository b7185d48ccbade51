package com.mc.test.common;

import java.util.List;

/**
 * The outcome of waiting for watches on a device: one match per watch waited for, and a message about
 * the wait.
 */
public class WatchResult
{
  private WatchMatch[] matches = new WatchMatch[0];
  private String message;

  public WatchMatch[] getMatches()
  { return matches; }

  public void setMatches(List<WatchMatch> matches)
  { this.matches = matches.toArray(new WatchMatch[matches.size()]); }

  public String getMessage()
  { return message; }

  public void setMessage(String message)
  { this.message = message; }
}
