/*
 * Collects the fields, constructors, methods and comments reached while walking a parsed
 * compilation unit. The constructor seeds the comment list from the unit's own comments, and each
 * comment visit adds a comment only if the list does not already contain it, so one seen both ways
 * is kept once. Declarations are appended in visit order with no duplicate check. Each visit calls
 * the superclass so that nested declarations, such as members of inner classes, are also reached.
 * Walking the same instance a second time appends every declaration again.
 */
package com.mc.api.common.java_parser;

import japa.parser.ast.BlockComment;
import japa.parser.ast.Comment;
import japa.parser.ast.CompilationUnit;
import japa.parser.ast.LineComment;
import japa.parser.ast.body.ConstructorDeclaration;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.JavadocComment;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.visitor.VoidVisitorAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JavaVisitorBase extends VoidVisitorAdapter<Void> implements JavaVisitor
{
	private final List<Comment> comments = new CopyOnWriteArrayList<>();
	private final List<FieldDeclaration> fields = new CopyOnWriteArrayList<>();
	private final List<ConstructorDeclaration> constructors = new CopyOnWriteArrayList<>();
	private final List<MethodDeclaration> methods = new CopyOnWriteArrayList<>();

	public JavaVisitorBase(final CompilationUnit unit)
	{
		final List<Comment> unitComments = unit.getComments();

		if (unitComments != null)
			comments.addAll(unitComments);
	}

	@Override
	public List<Comment> getComments()
	{
		return comments;
	}

	@Override
	public List<FieldDeclaration> getFields()
	{
		return fields;
	}

	@Override
	public List<ConstructorDeclaration> getConstructors()
	{
		return constructors;
	}

	@Override
	public List<MethodDeclaration> getMethods()
	{
		return methods;
	}

	@Override
	public void visit(BlockComment comment, Void arg)
	{
		// The contains check relies on the comment's equals and scans the whole list, so each new
		// comment costs time linear in the list length.
		if (!comments.contains(comment))
			comments.add(comment);

		super.visit(comment, arg);
	}

	@Override
	public void visit(LineComment comment, Void arg)
	{
		if (!comments.contains(comment))
			comments.add(comment);

		super.visit(comment, arg);
	}

	@Override
	public void visit(JavadocComment comment, Void arg)
	{
		if (!comments.contains(comment))
			comments.add(comment);

		super.visit(comment, arg);
	}

	@Override
	public void visit(FieldDeclaration fieldDecl, Void arg)
	{
		fields.add(fieldDecl);

		super.visit(fieldDecl, arg);
	}

	@Override
	public void visit(ConstructorDeclaration constructorDecl, Void arg)
	{
		constructors.add(constructorDecl);

		super.visit(constructorDecl, arg);
	}

	@Override
	public void visit(MethodDeclaration methodDecl, Void arg)
	{
		methods.add(methodDecl);

		super.visit(methodDecl, arg);
	}
}
