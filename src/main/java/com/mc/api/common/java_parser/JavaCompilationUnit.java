/*
 * Wraps a parsed Java compilation unit together with the field, constructor, method and comment
 * lists that a visitor gathered from it, and answers questions about the class or interface
 * declarations it holds. The constructor copies the import list and builds a map from simple type
 * name to package, which getParentClass uses to qualify the superclass name. The name, superclass
 * and annotation lookups scan the unit's top-level types in order and skip enum and annotation
 * declarations. The visitor must have walked the unit before construction, because its lists are
 * stored as given rather than copied.
 */
package com.mc.api.common.java_parser;

import japa.parser.ast.Comment;
import japa.parser.ast.CompilationUnit;
import japa.parser.ast.ImportDeclaration;
import japa.parser.ast.body.ClassOrInterfaceDeclaration;
import japa.parser.ast.body.ConstructorDeclaration;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.TypeDeclaration;
import japa.parser.ast.expr.AnnotationExpr;
import japa.parser.ast.expr.SingleMemberAnnotationExpr;
import japa.parser.ast.type.ClassOrInterfaceType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaCompilationUnit
{
	private final CompilationUnit m_compilationUnit;
	private final List<ImportDeclaration> m_imports;
	private final List<FieldDeclaration> m_fields;
	private final List<ConstructorDeclaration> m_constructors;
	private final List<MethodDeclaration> m_methods;
	private final List<Comment> m_comments;

	// simple type name -> package name, built from the imports
	private final Map<String, String> m_typePackageMap = new HashMap<>();

	/**
	 * Only the imports are copied, so later changes to the visitor's lists show through the
	 * getters of this object.
	 */
	JavaCompilationUnit(final CompilationUnit compilationUnit, final JavaVisitor visitor)
	{
		m_compilationUnit = compilationUnit;
		m_fields = visitor.getFields();
		m_constructors = visitor.getConstructors();
		m_methods = visitor.getMethods();
		m_comments = visitor.getComments();

		final List<ImportDeclaration> imports = m_compilationUnit.getImports();

		if (imports != null)
		{
			// The copy is separate from the parser's list, so changes to either one do not reach
			// the other.
			m_imports = new CopyOnWriteArrayList<>(imports);

			for (final ImportDeclaration importDeclaration : imports)
			{
				final String importStr = importDeclaration.getName().toString();
				final int lastDotIndex = importStr.lastIndexOf('.');

				String className;
				String packageName;

				// For "java.util.List" the dot is at index 9, giving class "List" and package
				// "java.util"; a name with no dot maps to an empty package.
				if (lastDotIndex > 0)
				{
					className = importStr.substring(lastDotIndex + 1);
					packageName = importStr.substring(0, lastDotIndex);
				}
				else
				{
					className = importStr;
					packageName = "";
				}

				// If two imports share a simple name, the later one replaces the earlier in the
				// map.
				m_typePackageMap.put(className, packageName);
			}
		}
		else
			m_imports = Collections.emptyList();
	}

	/**
	 * Returns the simple name of the first class or interface declaration, or null if there is
	 * none.
	 */
	public String getClassName()
	{
		for (final TypeDeclaration td : m_compilationUnit.getTypes())
		{
			if (td instanceof ClassOrInterfaceDeclaration)
			{
				final ClassOrInterfaceDeclaration classDeclaration = (ClassOrInterfaceDeclaration) td;
				return classDeclaration.getName();
			}
		}

		return null;
	}

	/**
	 * Builds "package.Name" for the first class or interface declaration, so package a.b with
	 * class C gives "a.b.C"; with no package declaration the loop finds no match and null is
	 * returned.
	 */
	public String getFullClassName()
	{
		for (final TypeDeclaration td : m_compilationUnit.getTypes())
		{
			if (td instanceof ClassOrInterfaceDeclaration)
			{
				final ClassOrInterfaceDeclaration classDeclaration = (ClassOrInterfaceDeclaration) td;

				if (m_compilationUnit.getPackage() != null)
				{
					final String packageName = m_compilationUnit.getPackage().getName().toString();
					return (packageName != null ? packageName : "") + "." + classDeclaration.getName();
				}
			}
		}

		return null;
	}

	public List<ImportDeclaration> getImports()
	{
		return m_imports;
	}

	public List<TypeDeclaration> getTypes()
	{
		return m_compilationUnit.getTypes();
	}

	public List<FieldDeclaration> getFields()
	{
		return m_fields;
	}

	public List<ConstructorDeclaration> getConstructors()
	{
		return m_constructors;
	}

	public List<MethodDeclaration> getMethods()
	{
		return m_methods;
	}

	public List<Comment> getComments()
	{
		return m_comments;
	}

	/**
	 * Takes only the first entry of the first extends clause found; "extends Base" with "import
	 * x.y.Base" gives "x.y.Base", while a superclass with no matching import comes back
	 * unqualified.
	 */
	public String getParentClass()
	{
		final List<TypeDeclaration> types = m_compilationUnit.getTypes();

		if (types != null)
		{
			for (final TypeDeclaration td : types)
			{
				if (td instanceof ClassOrInterfaceDeclaration)
				{
					final ClassOrInterfaceDeclaration classDeclaration = (ClassOrInterfaceDeclaration) td;

					if (classDeclaration.getExtends() != null)
					{
						final Iterator<ClassOrInterfaceType> iterator = classDeclaration.getExtends().iterator();

						if (iterator.hasNext())
						{
							final ClassOrInterfaceType extendedType = iterator.next();
							return resolveType(extendedType.getName());
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the member value printed back as source text, or null when no matching single-member
	 * annotation exists.
	 */
	public String getAnnotationValue(final String annotationName)
	{
		final SingleMemberAnnotationExpr annotation = findAnnotaion(annotationName);
		return annotation != null ? annotation.getMemberValue().toString() : null;
	}

	/**
	 * The text is regenerated from the syntax tree, so its layout can differ from the input.
	 */
	public String getJavaCode()
	{
		return m_compilationUnit.toString();
	}

	/**
	 * Names are compared as written in the source, so a fully qualified usage will not match a
	 * simple name. Marker and normal annotations are never matched, and an empty name always
	 * yields null.
	 */
	private SingleMemberAnnotationExpr findAnnotaion(final String annotationName)
	{
		for (final TypeDeclaration td : m_compilationUnit.getTypes())
		{
			if (td instanceof ClassOrInterfaceDeclaration)
			{
				final ClassOrInterfaceDeclaration classDeclaration = (ClassOrInterfaceDeclaration) td;
				final List<AnnotationExpr> annotations = classDeclaration.getAnnotations();

				if (annotations != null && annotationName.length() > 0)
				{
					for (final AnnotationExpr annotaion : annotations)
					{
						if (annotaion instanceof SingleMemberAnnotationExpr)
						{
							final SingleMemberAnnotationExpr singleMemberAnnotation = (SingleMemberAnnotationExpr) annotaion;

							if (annotationName.equals(singleMemberAnnotation.getName().toString()))
								return singleMemberAnnotation;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Names with no matching import are returned unchanged.
	 */
	private final String resolveType(final String name)
	{
		if (m_typePackageMap.containsKey(name))
			return m_typePackageMap.get(name) + '.' + name;

		return name;
	}
}
