package com.mc.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads classes from the class files under a folder; other classes come from the parent loader
 */
public class MCFileClassLoader extends ClassLoader {

	private final File baseDir;

	public MCFileClassLoader(ClassLoader parent, String baseDir) {
		super(parent);
		this.baseDir = new File(baseDir);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		File classFile = new File(baseDir, name.replace('.', File.separatorChar) + ".class");
		if (!classFile.isFile())
			throw new ClassNotFoundException(name);
		try {
			byte[] bytes = Files.readAllBytes(classFile.toPath());
			return defineClass(name, bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// classes of the folder come first, so that a newly compiled class replaces one loaded before
		Class<?> loaded = findLoadedClass(name);
		if (loaded == null) {
			try {
				loaded = findClass(name);
			} catch (ClassNotFoundException e) {
				loaded = getParent() != null ? getParent().loadClass(name) : findSystemClass(name);
			}
		}
		if (resolve)
			resolveClass(loaded);
		return loaded;
	}
}
