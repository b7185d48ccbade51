/*
 * Accepts a directory entry only when its name equals the configured name ignoring case, as used
 * with File.list or File.listFiles. The parent directory argument is not used.
 */
package com.mc.api.util;

import java.io.File;
import java.io.FilenameFilter;

public class CaseInsensitiveFilenameFilter implements FilenameFilter
{
   private final String name;

   public CaseInsensitiveFilenameFilter(String name)
   {
      this.name = name;
   }

   public boolean accept(File parent, String name)
   {
      return name.equalsIgnoreCase(this.name);
   }
}
