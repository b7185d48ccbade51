/*
 * Builds three code-generation jobs for one project. Two of them write the project descriptor XML
 * and an Ant build file into the project's root directory. The third writes a Project.java source
 * into the directory that findDirectory returns for the project directory type. Each job is an
 * anonymous GeneratorBase whose generate method fills a DataNode and either renders it through a
 * GenFileType template or, for the XML, serializes it directly. getGenerators creates the three
 * jobs once and then returns the same cached collection. The XML job writes the package path into
 * the shared projectData, and the Java job copies projectData when it runs, so the Java output can
 * depend on which job ran first.
 */
package com.mc.api.project.codegen;

import com.mc.afsclient.AFSDirectory;
import com.mc.afsclient.AFSProject;
import com.mc.api.common.codegen.Generator;
import com.mc.api.common.codegen.GeneratorBase;
import com.mc.api.common.codegen.exception.GeneratorException;
import com.mc.api.util.NameUtils;
import com.mc.common.DataNode;
import com.mc.common.ParserException;
import com.mc.common.util.xml.DataNodeUtils;

import java.util.ArrayList;
import java.util.Collection;

public class ProjectGenerator 
{
    
    public static final String PROJECT_XML_FILE_NAME = "project.xml";
    public static final String PROJECT_CLASS_NAME = "Project";
    public static final String PROJECT_JAVA_FILE_NAME = PROJECT_CLASS_NAME + ".java";
    public static final String PROJECT_BUILD_FILE_NAME = "build.xml";
    public static final String PROJECT_CONTENT_KEY = "project.content";
    /**
     * Template types passed to generateFile: this one renders build.xml, and INTERPRETED_PROJECT
     * renders Project.java.
     */
    private static final GeneratorBase.GenFileType ANT_BUILD_FILE = new GeneratorBase.GenFileType("ant_build","ant_build.gen");
    private static final GeneratorBase.GenFileType INTERPRETED_PROJECT = new GeneratorBase.GenFileType("interpreted_project","InterpretedProject.gen");
    
    
    final AFSProject project;
    final String packagePath;
    final DataNode projectData;
    Collection<Generator> gens;

    public ProjectGenerator(final AFSProject project, final String packagePath,final DataNode projectData)
    {
        super();
        
        this.project = project;
        this.packagePath = packagePath;
        this.projectData = projectData;        
    }
    

    public Generator getProjectJavaGenerator()
    {
        return new GeneratorBase(this.project.findDirectory(AFSDirectory.AFS_DIRECTORY_TYPE.PROJECT_DIRCTORY), null
                , PROJECT_JAVA_FILE_NAME)
        {
            @Override
            public String generate() throws GeneratorException
            {
                try
                {
                    // The copy is made by an XML round trip, so a ParserException there becomes
                    // the GeneratorException below. packageName is set only on the copy and never
                    // reaches projectData.
                    String packageName = NameUtils.toPackagePath(ProjectGenerator.this.packagePath);
                    // Work on a copy of the project data
                    DataNode wrapperData = DataNode.fromXML(ProjectGenerator.this.projectData.toXML());
                    wrapperData.put("packageName", packageName);
                    return generateFile(wrapperData, INTERPRETED_PROJECT);
                } catch (ParserException e)
                {
                    throw new GeneratorException("Unexpected error parsing project XML", e);
                }

            }
        };
    }

    public Generator getBuildXMLGenerator()
    {
        return new GeneratorBase(this.project.getRootDirectory(), null, PROJECT_BUILD_FILE_NAME)
        {
            @Override
            public String generate() throws GeneratorException
            {
                // Starts from a node built by newRootDataNode rather than from projectData, so the
                // only value this method adds is the package path.
                DataNode buildData = this.newRootDataNode();
                DataNodeUtils.putValue(buildData, PROJECT_CONTENT_KEY, ProjectGenerator.this.packagePath);
                return generateFile(buildData, ANT_BUILD_FILE);
            }
        };
    }

    public Generator getProjectXMLGenerator()
    {
        return new GeneratorBase(this.project.getRootDirectory(), null, PROJECT_XML_FILE_NAME)
        {
            @Override
            public String generate() throws GeneratorException
            {
                // Writes into projectData itself, not into a copy, so the value stays in the
                // shared node after this call and appears in any later serialization of it.
                DataNodeUtils.putValue(ProjectGenerator.this.projectData, PROJECT_CONTENT_KEY, ProjectGenerator.this.packagePath);
                return ProjectGenerator.this.projectData.toXML();
            }
        };   
    }
    
    /**
     * On the first call the jobs are created in the order project.xml, build.xml, Project.java;
     * later calls return the same collection object.
     */
    public Collection<Generator> getGenerators()
    {
        if (gens == null)
        {
            gens = new ArrayList<Generator>();
            gens.add(getProjectXMLGenerator());
            gens.add(getBuildXMLGenerator());
            gens.add(getProjectJavaGenerator());
        }
        return gens;
    }
}
