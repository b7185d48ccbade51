/*
 * Loads a Project's classes and resources from an ordered list of JAR files or directory URLs.
 * newInstance builds that list from the project folder and its parsed code, with this class's own
 * loader as the parent. Class loading checks a cache of defined classes first. Names starting with
 * "com.mc" go to the parent first; all other names are searched in the Project URLs first.
 * findClass, findResource and the resource enumeration all probe through connectUrl, which keeps
 * every successful connection open until closeConnections releases them.
 */
package com.mc.api.project;

import com.mc.api.project.codegen.ProjectParser;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.obmodel.DataAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.jar.JarFile;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * This class loader loads Project JAR/class files from the given URLs
 * into the current Java VM and keeps the opened connections and loaded classes.
 */
public class ProjectClassLoader extends SecureClassLoader {

  /**
   * Enumerates URLs for all jars and resources in the classpath
   */
  private class URLEnumeration implements Enumeration<URL> {
    private final String name;
    private final URL[] urls;
    /**
     * Position of the next URL to probe; url holds a found match that nextElement has not yet
     * handed out.
     */
    private int index = 0;
    private URL url = null;

    private URLEnumeration(String name) {
      this.name = name;
      // Takes a snapshot of the classpath when the enumeration is created, so results follow the
      // URL order at that moment.
      this.urls = getURLs();
    }

    /**
     * Can be called repeatedly: while a match is pending it returns true without probing. On a
     * successful probe it leaves index in place, and nextElement advances it.
     */
    private boolean next() {
      if (url != null) {
        return true;
      }

      while (index < urls.length) {
        final ProjectClassLoaderUtils.URLClassConnection uConn = connectUrl(urls[index], name);
        if (uConn != null) {
          url = uConn.getURL();
          return true;
        }
        index++;
      }
      return false;
    }

    @Override
    public boolean hasMoreElements() {
      return next();
    }

    @Override
    public URL nextElement() {
      if (!next()) {
        throw new NoSuchElementException();
      }
      final URL u = url;
      // Clearing the pending match and moving past its URL makes the next call probe the following
      // classpath entry rather than return the same URL again.
      url = null;
      index++;
      return u;
    }
  }

  // fully qualified Project name
  private final String m_projectName;
  private final String m_projectContentPath;
  // list of URLs to pass to form the classpath
  private final Collection<URL> m_urls;

  /**
   * Classes already defined or resolved here, keyed by binary name and only touched inside the
   * synchronized loadClass, so each name is looked up at most once.
   */
  private final Map<String, Class<?>> m_loadedClasses = new HashMap<>();

  // store open URL connections
  private final Map<URL, ProjectClassLoaderUtils.URLClassConnection> m_openURLs = new HashMap<>();

  /**
   * Creates a new {@link ProjectClassLoader}.
   *
   * @param classpath   URLs for Project JAR/class files
   * @param parent      parent classloader
   * @param projectName the fully-qualified Project name
   */
  public ProjectClassLoader(URL[] classpath, ClassLoader parent, String projectName, ProjectParser projectParser) {
    super(parent);
    // The LinkedHashSet drops duplicate URLs but keeps their order, and that order is the search
    // order for classes and resources.
    m_urls = new LinkedHashSet<>(Arrays.asList(classpath));
    m_projectName = projectName;
    m_projectContentPath = projectParser.getContentPath();
  }

  /**
   * Gets fully qualified name of Project.
   */
  public String getProjectName() {
    return m_projectName;
  }

  /**
   * Gets relative path to content of Project.
   */
  public String getProjectContentPath() {
    return m_projectContentPath;
  }

  public URL[] getURLs() {
    return m_urls.toArray(new URL[0]);
  }

  /**
   * A JAR connection is released by closing its JarFile; any other connection by closing the
   * stream that connectUrl opened. Failures are logged and the loop goes on. Once the map is
   * cleared, later lookups open fresh connections.
   */
  public synchronized void closeConnections() {
    for (ProjectClassLoaderUtils.URLClassConnection uConn : m_openURLs.values()) {
      try {
        if (uConn.getConnection() instanceof JarURLConnection) {
          final JarFile jf = ((JarURLConnection) uConn.getConnection()).getJarFile();
          jf.close();
        } else {
          uConn.getInputStream().close();
        }
      } catch (IOException e) {
        Log.error(e);
      }
    }
    m_openURLs.clear();
  }

  @Override
  public URL findResource(String name) {
    // The first URL with a reachable entry wins, so earlier classpath entries shadow later ones.
    for (URL url : this.getURLs()) {
      final ProjectClassLoaderUtils.URLClassConnection uConn = connectUrl(url, name);
      if (uConn != null) {
        return uConn.getURL();
      }
    }

    return null;
  }

  @Override
  public Enumeration<URL> findResources(String name) throws IOException {
    return new URLEnumeration(name);
  }

  @Override
  protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // For example, "com.mc.api.Foo" is tried in the parent and then in the Project URLs, while
    // "org.example.Bar" is tried in the Project URLs and then in the parent. In the second order a
    // parent ClassNotFoundException reaches the caller.
    Class<?> c = m_loadedClasses.get(name);
    if (c == null) {
      boolean parentFirst = this.loadFromParent(name);
      if (parentFirst) {
        try {
          c = this.getParent().loadClass(name);
        } catch (ClassNotFoundException e) {
          c = this.findClass(name);
        }
      } else {
        try {
          c = this.findClass(name);
        } catch (ClassNotFoundException e) {
          c = this.getParent().loadClass(name);
        }
      }
      if (c != null) {
        m_loadedClasses.put(name, c);
      }
    }
    // Resolution also runs for a class taken from the cache.
    if (resolve) {
      this.resolveClass(c);
    }

    return c;
  }

  private boolean loadFromParent(String name) {
    // A plain prefix test, so any name beginning with these characters counts, such as
    // "com.mcx.Foo".
    return (name.startsWith("com.mc"));
  }

  @Override
  protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
    ProjectClassLoaderUtils.URLClassConnection conn = null;
    // Turns a binary name into a resource path, for example "a.b.C" becomes "a/b/C.class".
    final String path = name.replace('.', '/').concat(".class");
    for (URL url : this.getURLs()) {
      conn = this.connectUrl(url, path);
      if (conn != null) {
        break;
      }
    }

    if (conn != null) {
      try {
        return this.defineClass(name, conn);
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }

    throw new ClassNotFoundException(name);
  }

  private synchronized Class<?> defineClass(String name, ProjectClassLoaderUtils.URLClassConnection conn) throws IOException {
    final int i = name.lastIndexOf('.');
    final URL url = conn.getBase();
    // The package is defined before its first class, and getPackage also looks in ancestor
    // loaders, so a package known to the parent is not redefined. Classes in the default package
    // skip this step.
    if (i != -1) {
      final String pkgname = name.substring(0, i);
      final Package pkg = getPackage(pkgname);
      if (pkg == null) {
        definePackage(pkgname, null, null, null, null, null, null, null);
      }
    }

    final byte[] classBytes = this.getBytes(conn.getInputStream()).toByteArray();
    // The CodeSource records the classpath entry (JAR or directory) the class came from, with no
    // signers.
    return this.defineClass(name, classBytes, 0, classBytes.length, new CodeSource(url, (CodeSigner[]) null));
  }

  public static ProjectClassLoader newInstance(DataAccess dataAccess, String projectName) throws IOException, ParserException {
    if (projectName == null) {
      throw new IllegalArgumentException("No project name specified");
    }

    final File projectFolder = ProjectClassLoaderUtils.getProjectFolder(dataAccess, projectName);
    final ProjectParser projectParser = ProjectClassLoaderUtils.getParsedProject(projectFolder);
    final List<URL> classpath = ProjectClassLoaderUtils.retrieveClasspath(dataAccess, projectFolder, projectParser);

    // The parent is the loader that loaded this class, so the "com.mc" classes resolve to the host
    // application's copies.
    return new ProjectClassLoader(classpath.toArray(new URL[0]), ProjectClassLoader.class.getClassLoader(), projectName, projectParser);
  }

  private synchronized ProjectClassLoaderUtils.URLClassConnection connectUrl(URL base, String name) {
    try {
      final URL url;
      // A JAR base is wrapped as "jar:<base>!/" and the encoded name is resolved inside it. For
      // example, base file:/p/lib.jar and name a/B.class give jar:file:/p/lib.jar!/a/B.class. Any
      // other base resolves the name relative to itself.
      if ("jar".equals(base.getProtocol()) ||
              ("file".equals(base.getProtocol()) && base.toString().endsWith(".jar"))) {
        url = new URL(new URL("jar", "", -1, base + "!/", null), ProjectClassLoaderUtils.encodePath(name, false));
      } else {
        url = new URL(base, ProjectClassLoaderUtils.encodePath(name, false));
      }

      // Returning the cached connection keeps repeated probes of the same entry from opening new
      // connections.
      if (m_openURLs.containsKey(url)) {
        return m_openURLs.get(url);
      }

      final URLConnection uc = url.openConnection();
      uc.setUseCaches(false);
      if (uc instanceof HttpURLConnection) {
        final HttpURLConnection hconn = (HttpURLConnection) uc;
        // HTTP entries are checked with a HEAD request, and status 400 or above counts as absent.
        // Other protocols open the input stream, which throws when the entry is missing.
        hconn.setRequestMethod("HEAD");
        if (hconn.getResponseCode() >= 400) {
          return null;
        }
      } else {
        uc.getInputStream();
      }

      final ProjectClassLoaderUtils.URLClassConnection conn = new ProjectClassLoaderUtils.URLClassConnection(base, uc);
      m_openURLs.put(url, conn);

      return conn;
    } catch (Exception e) {
      return null;
    }
  }

  private synchronized ByteArrayOutputStream getBytes(InputStream stream) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final byte[] buf = new byte[1024];
    int read = 0;

    // Copies the stream in 1 KB chunks until read returns no more bytes.
    while ((read = stream.read(buf)) > 0) {
      bytes.write(buf, 0, read);
    }

    return bytes;
  }

}
