/*
 * Exposes the declarations and comments gathered by a tree walk; JavaCompilationUnit reads all
 * four lists from an implementation when it is constructed.
 */
package com.mc.api.common.java_parser;

import japa.parser.ast.Comment;
import japa.parser.ast.body.ConstructorDeclaration;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.MethodDeclaration;

import java.util.List;

public interface JavaVisitor
{
	public List<MethodDeclaration> getMethods();
	public List<FieldDeclaration> getFields();
	public List<Comment> getComments();
	public List<ConstructorDeclaration> getConstructors();
}
