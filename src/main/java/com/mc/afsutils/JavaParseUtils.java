package com.mc.afsutils;

import com.mc.afsclient.AFSException;
import com.mc.afsclient.AFSFile;
import com.mc.api.common.java_parser.JavaCompilationUnit;
import com.mc.api.common.java_parser.JavaParser;
import com.mc.common.Config;
import com.mc.common.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.filters.StringInputStream;

/**
 * Provides access to read java code and parse files. <br>
 * Keeps a small cache of the most recently read and parsed java files.<br>
 * 
 */
public class JavaParseUtils
{
    /**
     * Read once when the class loads, so later changes to "Cache.IsEnabled" have no effect.
     * Caching is on unless the setting says otherwise.
     */
    private static final boolean        CACHE_ENABLED        = Config.get("Cache.IsEnabled", true);

    private static int                  s_lastUsedIndex      = 0;
    /**
     * Five-slot ring cache. The three arrays are parallel and indexed by s_lastUsedIndex, and
     * s_lastUsedFiles is also the lock guarding all of them and the index.
     */
    private static JavaCompilationUnit[] s_lastUsedFiles      = new JavaCompilationUnit[5];
    private static String[]             s_lastUsedFileContents = new String[5];
    private static String[]             s_lastUsedFileKeys   = new String[5];

    private static final JavaParser s_javaParser = new JavaParser();

    /**
     * Get the content of a java file
     * 
     * @param javaFile The java file
     * @return String The contents of the java file
     */
    public static String readJavaCode(final AFSFile javaFile)
    {
        // Returns null when the file cannot be read, with or without the cache.
        if (CACHE_ENABLED)
        {
            return retrieveJavaCode(javaFile);
        }
        return readFileObject(javaFile);
    }

    /**
     * Parse a java file
     * 
     * @param javaFile The java file
     * @return JavaCompilationUnit The compilation unit that was parsed
     */
    public static JavaCompilationUnit parseJavaFile(AFSFile javaFile)
    {
        if (CACHE_ENABLED)
        {
            return retrieveCompilationUnit(javaFile);
        }
        return parseJavaCode(readFileObject(javaFile));
    }

    /**
     * Parses java content - will not cache
     * 
     * @param content The content to parse
     * @return JavaCompilationUnit The compilation unit that was parsed or null
     */
    public static JavaCompilationUnit parseJavaContent(final String content)
    {
        // A null content is rejected, but content that fails to parse returns null. This path
        // never touches the cache.
        if (content == null)
        {
            throw new IllegalArgumentException("No content specified");
        }
        try
        {
            // getBytes() uses the platform default charset here, whereas cached parsing decodes
            // the text as UTF-8.
            return s_javaParser.parse(new ByteArrayInputStream(content
		    .getBytes()));
        }
        catch (Exception e)
        {
            // Unparseable content yields null
        }
        return null;
    }

    private static String retrieveJavaCode(AFSFile javaFile)
    {
        // The lock is held across both steps so no other thread can move s_lastUsedIndex between
        // the lookup and the read. The nested lock in retrieveCompilationUnit is reentrant and
        // does not block. This relies on that method leaving the index on the slot it used, on a
        // hit or a miss.
        synchronized(s_lastUsedFiles)
        {
            retrieveCompilationUnit(javaFile);
            return s_lastUsedFileContents[s_lastUsedIndex];
        }
    }

    private static JavaCompilationUnit retrieveCompilationUnit(AFSFile javaFile)
    {
        // The key joins the path and the local timestamp, so a file whose timestamp changed misses
        // the cache and is read again.
        String keyToSearchFor = javaFile.getFullPath() + ":"
                + javaFile.getLocalTimestamp();

        synchronized(s_lastUsedFiles)
        {
            int i = s_lastUsedIndex;
            // The scan starts at the most recent slot and wraps around. For example, with index 0
            // and length 5 it visits slots 0, 1, 2 and 3, then stops on reaching 4.
            int maxIndex = (i - 1) >= 0 ? (i - 1) : s_lastUsedFileKeys.length - 1;

            while (i != maxIndex)
            {
                if (keyToSearchFor.equals(s_lastUsedFileKeys[i]))
                {
                    // A matching key whose unit is null (unreadable or unparseable) does not count
                    // as a hit, so the file is read and parsed again into a new slot.
                    if (s_lastUsedFiles[i] != null)
                    {
                        s_lastUsedIndex = i;
                        return s_lastUsedFiles[i];
                    }
                }
                i = (i + 1) % s_lastUsedFileKeys.length;
            }

            // No cached entry matched - reuse the next slot (increment the
            // index up one)
            s_lastUsedIndex = (s_lastUsedIndex + 1) % s_lastUsedFileKeys.length;

            // On a miss the slot after the current one is overwritten. A failed read still stores
            // the key, with null content and a null unit.
            s_lastUsedFileKeys[s_lastUsedIndex] = keyToSearchFor;
            s_lastUsedFileContents[s_lastUsedIndex] = readFileObject(javaFile);
            s_lastUsedFiles[s_lastUsedIndex] = parseJavaCode(s_lastUsedFileContents[s_lastUsedIndex]);
            return s_lastUsedFiles[s_lastUsedIndex];
        }
    }

    private static String readFileObject(final AFSFile javaFile)
    {
        final String file;
        try
        {
            file = javaFile.readAsString();
        }
        catch (AFSException e)
        {
            Log.error("Unable to read \"" + javaFile.getFullPath() + "\"", e);
            // Callers pass this null on; parseJavaCode turns it into a null unit.
            return null;
        }
        return file;
    }

    private static JavaCompilationUnit parseJavaCode(String javaCode)
    {
        if (javaCode == null)
        {
            return null;
        }
        InputStream fileStream = new StringInputStream(javaCode, "UTF-8");
        try
        {
            return s_javaParser.parse(fileStream);
        }
        catch (final Throwable e)
        {
            // Any Throwable from the parser, including an Error, becomes a null unit.
            return null;
        }
        finally
        {
            if (fileStream != null)
            {
                try
                {
                    fileStream.close();
                }
                catch (IOException e)
                {
                    Log.error("Unable to close stream", e);
                }
            }
        }
    }
}
