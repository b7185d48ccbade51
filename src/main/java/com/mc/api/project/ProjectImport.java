/*
 * Imports a project from a zip archive in two phases. parseProjectXML scans the archive for a
 * top-level project.xml and turns it into ProjectHelper parameters. importProject then creates the
 * project and streams the archive twice through ZipStreamProcessor subclasses: ImageProcessor
 * uploads entries under images and records old-to-new image IDs in a shared map, and FileProcessor
 * extracts the other entries into the project folder, rewriting XML so project, image, schedule
 * and test cycle IDs point to the new records. The image pass must run before the file pass
 * because the file pass reads that map. An AtomicInteger carries progress from one pass to the
 * next, and cancel() stops the registered processors and makes importProject mark the project
 * deleted.
 */
package com.mc.api.project;

import com.mc.api.project.codegen.ProjectParser;
import com.mc.api.project.helper.ProjectHelper;
import com.mc.api.project.helper.ProjectResult;
import com.mc.api.util.NameUtils;
import com.mc.api.util.NoCloseInputStream;
import com.mc.common.Compression;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.cache.ImageCache;
import com.mc.common.defines.Defines;
import com.mc.common.util.IDGenerator;
import com.mc.common.util.StringUtil;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.netobjects.ImageHeaderObject;
import com.mc.netobjects.ImageHeaderSaveRequest;
import com.mc.netobjects.ImageHeaderVerificationRequest;
import com.mc.netobjects.ImageHeaderVerificationResponse;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Project;
import com.mc.obmodel.TestSchedule;
import com.mc.obmodel.Testcycle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance serves one archive. importProject takes a ProjectHelper such as parseProjectXML
 * returns, and cancel() may be called from another thread while importProject runs.
 */
public final class ProjectImport {


    /**
     * Archive read by every processor; each pass opens its own stream on it.
     */
    private final File zipFile;
    /**
     * Entry count used as the expected iterations for progress; written by parseProjectXML and
     * importProject.
     */
    private volatile int numFiles;
    private volatile int numImages;
    private volatile int numOther;


    /**
     * Streams every entry of the archive through processZipEntry, one pass per process call;
     * subclasses decide which entries they handle and flag the ones that count toward progress.
     */
    private abstract static class ZipStreamProcessor {


        private final File zipFile;
        protected final File projectRoot;
        protected final DataAccess dataAccess;
        /**
         * Maps an archive image ID to a stored image header ID; filled by ImageProcessor and read
         * by FileProcessor, which are both given the same map.
         */
        protected final Map<String, String> imageMap;
        protected final Project newProject;
        private final int m_oldProjectID;
        private final Collection<Integer> m_projectDependentIDs;
        /**
         * Cleared by cancelReading and checked before each entry is processed.
         */
        private boolean m_keepReading = true;


        public ZipStreamProcessor(File zipFile, File projectRoot, DataAccess dataAccess, Map<String, String> imageMap, Project project, int oldProjectID, Collection<Integer> projectDependentIDs) {
            this.zipFile = zipFile;
            this.projectRoot = projectRoot;
            this.dataAccess = dataAccess;
            this.imageMap = imageMap;
            newProject = project;
            m_oldProjectID = oldProjectID;
            m_projectDependentIDs = projectDependentIDs;
        }

        /**
         * Runs a pass without progress reporting: there is no listener, and zero expected
         * iterations make the increment zero.
         */
        public Collection<File> process() {

            AtomicInteger startProgress = new AtomicInteger();
            return process(null, 0, 100, 0, startProgress);
        }

        /**
         * Progress starts from startProgress and grows by (max - min) / expectedIterations for
         * each entry that sets isProgressed; for example, 0..100 over 40 entries gives 2.5 per
         * entry. A failure on one entry is logged and the pass moves on, while a failure opening
         * or reading the archive is also reported to the listener.
         */
        public Collection<File> process(ProgressListener listener, int minProgress, int maxProgress, int expectedIterations, AtomicInteger startProgress) {

            float currentProgress = startProgress.get();
            // Zero expected iterations, for an unknown count, give no increment, so progress stays
            // where it started.
            float increment = expectedIterations > 0 ? (maxProgress - minProgress) / (float) expectedIterations : 0;
            ZipInputStream zipStream = null;
            Collection<File> files = new ArrayList<File>();

            try {
                zipStream = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry entry = null;
                AtomicBoolean isProgressed = new AtomicBoolean(false);
                // getNextEntry runs before keepReading, so a cancel is noticed after the next
                // entry header has been read but before that entry is processed.
                while ((entry = zipStream.getNextEntry()) != null && keepReading()) {

                    // If the next step would pass maxProgress, progress falls back to minProgress
                    // and stops advancing for the rest of the pass; with increment 2.5, this
                    // happens at 98.
                    if ((currentProgress + increment) > maxProgress) {
                        currentProgress = minProgress;
                        increment = 0;
                    }
                    isProgressed.set(false);
                    // Processors get the wrapper, not zipStream itself, so a close made while
                    // handling an entry, as writeStreamData does, is made on the wrapper;
                    // zipStream must stay open for the following entries.
                    final InputStream clone = new NoCloseInputStream(zipStream);
                    try {
                        Log.debug3(this.getClass(), "ImportProject", "Extracting:" + entry.getName());
                        final File file = processZipEntry(clone, entry, isProgressed);
                        if (file != null) {
                            files.add(file);
                        }
                        // Only entries the subclass marked as handled move the progress.
                        if (isProgressed.get())
                            currentProgress = currentProgress + increment;

                    } catch (Exception e) {
                        Log.error(e);
                    } finally {
                        try {
                            // Closing the entry in finally skips any bytes the processor did not
                            // read, so getNextEntry starts at the next entry header.
                            zipStream.closeEntry();
                        } catch (IOException ex) {
                            Log.error(ex);
                        }
                    }
                    // Reported after each entry, handled or not, so the listener may see the same
                    // value several times.
                    if (listener != null) listener.notifyProgress((int) currentProgress);
                }

            } catch (Exception e) {
                Log.error(e);
                if (listener != null) listener.notifyError("Project import failed: " + e.getMessage());
            } finally {
                if (zipStream != null) {

                    try {
                        zipStream.close();
                    } catch (IOException ex) {
                        Log.error(ex);
                    }
                }
            }
            // Written back so that a following pass continues from here; the cast truncates, so
            // 37.5 carries over as 37.
            startProgress.set((int) currentProgress);
            return files;
        }


        /**
         * Overridable stop condition; ProjectXMLProcessor replaces it to stop once the XML is
         * parsed.
         */
        protected boolean keepReading() {
            return m_keepReading;
        }


        protected void cancelReading() {
            m_keepReading = false;
        }


        /**
         * Handles one entry by reading from stream. It returns a file to add to the pass result,
         * or null, and sets isProgressed when the entry counts toward progress. Exceptions it
         * throws are caught and logged by process.
         */
        protected abstract File processZipEntry(InputStream stream, ZipEntry entry, AtomicBoolean isProgressed) throws Exception;


        /**
         * Project ID as it was in the archive; FileProcessor uses it to rewrite Project<id>.
         * references.
         */
        public int getOldProjectID() {
            return m_oldProjectID;
        }


        public Collection<Integer> getProjectDependentIDs() {
            return m_projectDependentIDs;
        }
    }


    /**
     * Finds project.xml at the archive's top level, with the name compared ignoring case, and
     * builds a ProjectHelper from it. It uses no other base-class field, so it passes nulls and
     * zero.
     */
    private static class ProjectXMLProcessor extends ZipStreamProcessor {


        private ProjectHelper params;
        private ProjectParser parser;


        public ProjectXMLProcessor(File zipFile) {
            super(zipFile, null, null, null, null, 0, null);
        }


        /**
         * True once a ProjectHelper has been built; a parse error leaves it false.
         */
        public boolean didParseXML() {
            return params != null;
        }


        @Override
        protected File processZipEntry(InputStream stream, ZipEntry entry, AtomicBoolean isProgressed) throws IOException {
            final String filename = entry.getName();
            // Only the first successful parse counts; after a ParserException, later entries with
            // the same name are still tried.
            if (!didParseXML()
                    && filename.equalsIgnoreCase("project.xml")) {
                isProgressed.set(true);
                try {
                    parser = new ProjectParser();
                    parser.parse(stream);
                    final boolean isCertificationProgram = parser.isCertificationProgram();
                    // The import name is the parsed name plus " import". The parser's
                    // certification flag fills two of the arguments, and the archive's project ID
                    // and dependent IDs are carried on for FileProcessor.
                    params = new ProjectHelper(parser.getName() + " import", true, isCertificationProgram,
                            isCertificationProgram, false, 0, false, 0, parser.getProjectID(), parser.getDependentProjectIDs());
                } catch (ParserException e) {
                    Log.error(e);
                }

            }
            // Returns null for every entry, so process yields an empty collection.
            return null;
        }


        @Override
        protected boolean keepReading() {
            // Stops the pass right after project.xml is parsed, so the rest of the archive is not
            // read.
            return !didParseXML();
        }


        public ProjectHelper getProjectParameters() {
            return params;
        }


        public ProjectParser getParser() {
            return parser;
        }
    }


    /**
     * Uploads each entry under a top-level images folder as an image header and records the ID
     * mapping; other entries are ignored and do not count toward progress.
     */
    private static class ImageProcessor extends ZipStreamProcessor {


        ImageProcessor(File zipFile, File projectRoot, DataAccess dataAccess, Map<String, String> imageMap, Project project) {
            super(zipFile, projectRoot, dataAccess, imageMap, project, 0, null);
        }


        @Override
        protected File processZipEntry(InputStream stream, ZipEntry entry, AtomicBoolean isProgressed) throws IOException {
            final String filename = entry.getName();
            // The folder part is looked for with "/" first and then with the platform separator,
            // so backslash-separated names also match where that is the platform separator.
            int separatorIndex = filename.indexOf("/");
            if (separatorIndex < 0)
                separatorIndex = filename.indexOf(File.separator);
            // The condition separatorIndex > 0 excludes names that start with the separator.
            if (separatorIndex > 0 && filename.substring(0, separatorIndex).equalsIgnoreCase("images")) {
                isProgressed.set(true);
                // The ID is the text between the folder and the first dot after it; for example,
                // images/ab12.png gives ab12.
                String id = filename.substring(separatorIndex + 1, filename.indexOf(".", separatorIndex + 1));
                if (!StringUtil.isBlank(id)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Reads the whole entry into memory; writeStreamData also closes the stream
                    // wrapper.
                    ProjectImport.writeStreamData(stream, baos);
                    try {
                        // An ID already stored on the server is not uploaded again and gets no map
                        // entry, so FileProcessor leaves references to it unchanged.
                        if (!isIDExists(id)) {
                            // A 36-character ID is kept as it is; an ID of any other length gets a
                            // freshly generated ID.
                            String imageHeaderID = ((id.length() == 36) ? id : IDGenerator.generateID());
                            imageMap.put(id, imageHeaderID);
                            ImageHeaderObject imageHeader = new ImageHeaderObject();
                            imageHeader.setImageFormat("DAT");
                            imageHeader.setID(imageHeaderID);
                            // The server copy is compressed, while the local cache receives the
                            // raw bytes.
                            imageHeader.setImageData(Compression.compress(baos.toByteArray()));
                            ImageHeaderSaveRequest saveRequest = new ImageHeaderSaveRequest();
                            saveRequest.setImageHeaderObject(imageHeader);
                            saveRequest.send(dataAccess.getDataNetwork());
                            ImageCache.saveImage(imageHeader, baos.toByteArray(), true);
                        }
                    } catch (Exception ex) {
                        Log.error(ex);
                    }
                }
            }
            return null;
        }


        /**
         * Asks the server synchronously whether an image header with this ID exists. Only
         * 36-character IDs are checked; others count as new. The answer is yes only if the
         * response echoes the same ID and reports that it exists.
         */
        private boolean isIDExists(final String id) {
            boolean isIDExists = false;
            if (id.length() == 36) {
                ImageHeaderVerificationRequest imageHeaderVerificationRequest = new ImageHeaderVerificationRequest();
                imageHeaderVerificationRequest.setImageHeaderID(id);
                ImageHeaderVerificationResponse imageVerificationResponse = ImageHeaderVerificationResponse.factory(imageHeaderVerificationRequest.sendSync(dataAccess.getDataNetwork()));
                isIDExists = (imageVerificationResponse != null
                        && imageVerificationResponse.getImageHeaderID() != null
                        && imageVerificationResponse.getImageHeaderID().equals(id)
                        && imageVerificationResponse.getIsExists());
            }
            return isIDExists;
        }
    }

    /**
     * Extracts every entry outside the images folder into projectRoot and returns the written
     * files. XML entries are parsed, rewritten for the new project and saved, while others are
     * copied unchanged.
     */
    private static class FileProcessor extends ZipStreamProcessor {


        /**
         * Image references are matched in both spellings of the element name, anywhere in the
         * document.
         */
        private static final String IMAGE_TAG_EXPR = "//ImageHeaderId | //ImageHeaderID";
        private static final String PROJECT_ID = "/root/project/id";
        private static final String TEST_CYLCE = "/root/testcycle";
        /**
         * Child of each test cycle node that holds its ID.
         */
        private static final String TEST_CYLCE_ID = "ob_testcycle_id";
        private static final String TEST_CYCLE_STATUS_NOT_STARTED = "NOT_STARTED";
        private static final String SCHEDULE = "/root/schedule";
        private static final String SCHEDULE_ID = "id";
        private static final String SCHEDULE_LOCATION = "location";
        private static final String IS_MONITOR_SCHEDULE = "isMonitorSchedule";
        /**
         * Document element that every rewrite starts from.
         */
        private static final String COMPLETE_NODE = "/root";
        private static final String TEST_CYCLE_XML = "TestCycle.xml";
        private static final String PROJECT_XML = "project.xml";
        private static final String PROJECT_NODE = "project";
        private static final String RECORD_PLAYBACK_NODE = "recordPlayback";
        private static final String ENABLED_NODE = "enabled";


        FileProcessor(File zipFile, File projectRoot, DataAccess dataAccess, Map<String, String> imageMap, Project project, int oldProjectID, Collection<Integer> projectDependentIDs) {
            super(zipFile, projectRoot, dataAccess, imageMap, project, oldProjectID, projectDependentIDs);
        }


        @Override
        protected File processZipEntry(InputStream stream, ZipEntry entry, AtomicBoolean isProgressed) throws Exception {
            final String filename = entry.getName();
            int separatorIndex = filename.indexOf("/");
            // Entries under images, handled by ImageProcessor, are skipped; here only "/" is taken
            // as the separator.
            if (separatorIndex >= 0) {
                if (filename.substring(0, separatorIndex).equalsIgnoreCase("images"))
                    return null;
            }
            // The target path is built from the entry name under projectRoot. The check below
            // compares canonical paths, which resolve .. segments, and adds a trailing separator
            // so that a sibling folder such as project2 beside project does not pass.
            final File file = new File(projectRoot, filename);
            // entries must not escape the project folder
            if (!file.getCanonicalPath().startsWith(projectRoot.getCanonicalPath() + File.separator)) {
                Log.error("Skipping zip entry outside of project folder: " + filename);
                return null;
            }
            // Directory entries only create folders and yield no file.
            if (entry.isDirectory()) {
                file.mkdirs();
                return null;
            }
            file.getParentFile().mkdirs();
            // An existing file is kept and overwritten below, rather than failing the entry.
            if (!file.createNewFile()) {
                Log.info("Overriding existing file: " + file);
            }
            // A name is treated as XML if it has a .xml suffix, compared ignoring case; a name of
            // exactly .xml is copied as it is.
            if (filename.length() > 4 && filename.substring(filename.length() - 4).equalsIgnoreCase(".xml")) {
                isProgressed.set(true);
                final InputSource input = new InputSource(stream);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External entities and external DTDs are not loaded, so parsing uses only the
                // entry's own bytes.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                final Document doc = builder.parse(input);
                XPath xpathProject = XPathFactory.newInstance().newXPath();
                NodeList nodeProjectID = (NodeList) xpathProject.evaluate(PROJECT_ID, doc, XPathConstants.NODESET);

                for (int projectIdx = 0; projectIdx < nodeProjectID.getLength(); projectIdx++) {

                    nodeProjectID.item(projectIdx).setTextContent(Integer.toString(newProject.getID()));
                }
                NodeList completeDocument = (NodeList) xpathProject.evaluate(COMPLETE_NODE, doc, XPathConstants.NODESET);
                if (completeDocument.getLength() > 0) {
                    // Every text and attribute under root has Project<old>. replaced with
                    // Project<new>.; for example, with old ID 12 and new ID 57, Project12.Login
                    // becomes Project57.Login.
                    replaceXMLContent(completeDocument, "Project" + getOldProjectID() + ".", "Project" + Integer.toString(newProject.getID()) + ".");
                }
                // Each step returns the latest exception it met, and that exception is passed on
                // so a later failure can log it.
                Exception lastException = replaceImageHeaderIDs(doc);
                // Schedule records store the file's path relative to projectRoot.
                lastException = replaceScheduleID(NameUtils.findRelativePath(projectRoot, file), doc, lastException);
                // contains matches the name anywhere in the path, not only in the last segment.
                if (filename.contains(TEST_CYCLE_XML)) {
                    final String[] folders = entry.getName().split("\\/");
                    // The test cycle name is the entry's parent folder with underscores turned
                    // into spaces; for example, cycles/Smoke_Test/TestCycle.xml gives Smoke Test.
                    final String testCycleName = folders[folders.length - 2].replace("_", " ");
                    lastException = replaceTestCase(testCycleName, doc, lastException);
                }
                // Any entry whose path contains project.xml gets record playback switched on.
                if (filename.contains(PROJECT_XML)) {
                    setRecordPlayback(doc, true);
                }
                // The rewritten document replaces the empty file created above, and the stream is
                // closed even if the transform fails.
                final FileOutputStream fileStream = new FileOutputStream(file);
                try {
                    Transformer xformer = TransformerFactory.newInstance().newTransformer();
                    xformer.transform(new DOMSource(doc), new StreamResult(fileStream));
                } finally {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        Log.error(e);
                    }
                }
            } else {

                // Non-XML entries are copied byte for byte; writeStreamData closes both streams.
                ProjectImport.writeStreamData(stream, new FileOutputStream(file));
            }
            // Returned for XML and non-XML files alike, so the pass result lists each extracted
            // file.
            return file;
        }


        /**
         * For each project element under root, sets recordPlayback/enabled to value, creating
         * enabled, or the whole recordPlayback element, when absent. Only the first recordPlayback
         * and the first enabled of a project are looked at.
         */
        private void setRecordPlayback(Document doc, boolean value) throws XPathExpressionException {
            XPath xpathRecordPlayBack = XPathFactory.newInstance().newXPath();
            NodeList nodeRoot = (NodeList) xpathRecordPlayBack.evaluate(FileProcessor.COMPLETE_NODE, doc, XPathConstants.NODESET);
            if (nodeRoot != null && nodeRoot.getLength() > 0) {
                NodeList nodeProject = (NodeList) xpathRecordPlayBack.evaluate(PROJECT_NODE, nodeRoot.item(0), XPathConstants.NODESET);
                if (nodeProject != null && nodeProject.getLength() > 0) {
                    for (int nodeIndex = 0; nodeIndex < nodeProject.getLength(); nodeIndex++) {
                        NodeList nodeRecordPlayback = (NodeList) xpathRecordPlayBack.evaluate(RECORD_PLAYBACK_NODE, nodeProject.item(nodeIndex),
                                XPathConstants.NODESET);
                        // Built ahead of time for every project, but attached only when something
                        // is missing.
                        Element recordPlayBack = doc.createElement(RECORD_PLAYBACK_NODE);
                        Element enabled = doc.createElement(ENABLED_NODE);
                        enabled.setTextContent(String.valueOf(value));
                        if (nodeRecordPlayback != null && nodeRecordPlayback.getLength() >= 1) {
                            NodeList nodeEnabled = (NodeList) xpathRecordPlayBack.evaluate(ENABLED_NODE, nodeRecordPlayback.item(0),
                                    XPathConstants.NODESET);
                            if (nodeEnabled != null && nodeEnabled.getLength() > 0) {
                                nodeEnabled.item(0).setTextContent(String.valueOf(value));
                            } else {
                                nodeRecordPlayback.item(0).appendChild(enabled);
                            }
                        } else {
                            recordPlayBack.appendChild(enabled);
                            nodeProject.item(nodeIndex).appendChild(recordPlayBack);
                        }
                    }
                }
            }
        }


        /**
         * For each test cycle node that has an ID child, creates a test cycle record in the new
         * project with the given name and status NOT_STARTED, waits for its ID and writes it into
         * the first ID child. Nodes without an ID child are left alone and create nothing.
         */
        private Exception replaceTestCase(final String testCycleName, final Document doc, Exception lastException) throws XPathExpressionException, DOMException {
            XPath xpathTestCycle = XPathFactory.newInstance().newXPath();
            NodeList nodesTestCycle = (NodeList) xpathTestCycle.evaluate(TEST_CYLCE, doc, XPathConstants.NODESET);
            for (int idx = 0; idx < nodesTestCycle.getLength(); idx++) {
                NodeList nodesTestCycleID = (NodeList) xpathTestCycle.evaluate(TEST_CYLCE_ID, nodesTestCycle.item(idx), XPathConstants.NODESET);
                if (nodesTestCycleID.getLength() > 0) {
                    dataAccess.beginTransaction(new StringBuilder().append("create test cycle for project ").append(newProject.getName()).toString());
                    Testcycle testcycle = new Testcycle(dataAccess, newProject, true);
                    testcycle.setProject(newProject);
                    testcycle.setCreatedByCustomer(newProject.getCustomer());
                    testcycle.setName(testCycleName);
                    testcycle.setDescription(new StringBuilder().append("application run ").append(testCycleName).toString());
                    testcycle.setStatus(TEST_CYCLE_STATUS_NOT_STARTED);
                    // The ID is assigned through the commit; until then, getID is zero or
                    // negative.
                    dataAccess.commit();
                    boolean isIDCommited = false;
                    // Waits in steps of DATA_COMMIT_TIMEOUT while the ID is not positive, and
                    // gives up once dataAccess has no ready transactions left. A wait that throws
                    // is kept as lastException, and the loop goes on.
                    while (!isIDCommited) {
                        if (testcycle.getID() <= 0) {
                            try {
                                testcycle.waitAvailable(Defines.DATA_COMMIT_TIMEOUT);
                            } catch (Exception e) {
                                lastException = e;
                            }
                        } else {
                            isIDCommited = true;
                        }
                        if (!isIDCommited && !dataAccess.hasReadyXacts()) {
                            break;
                        }
                    }
                    if (testcycle.getID() > 0) {
                        nodesTestCycleID.item(0).setTextContent(Integer.toString(testcycle.getID()));
                    } else {
                        Log.error(lastException);
                    }
                }
            }
            return lastException;
        }


        /**
         * Creates one TestSchedule record for each schedule node under root that has an id child.
         * It uses the node's location, or empty if absent, and isMonitorSchedule, which is false
         * if absent or not "true". The new record ID is written into that id child, and waiting
         * for the ID works as in replaceTestCase.
         */
        private Exception replaceScheduleID(final String scheduleFileRelativePath, final Document doc, Exception lastException) throws XPathExpressionException, DOMException {
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPath xpathSchedule = XPathFactory.newInstance().newXPath();
            NodeList scheduleNodes = (NodeList) xpath.evaluate(SCHEDULE, doc, XPathConstants.NODESET);
            for (int idx = 0; idx < scheduleNodes.getLength(); idx++) {
                NodeList nodesScheduleID = (NodeList) xpathSchedule.evaluate(SCHEDULE_ID, scheduleNodes.item(idx), XPathConstants.NODESET);
                if (nodesScheduleID.getLength() > 0) {
                    final NodeList nodeScheduleLocation = (NodeList) xpathSchedule.evaluate(SCHEDULE_LOCATION, scheduleNodes.item(idx), XPathConstants.NODESET);
                    final String scheduleLocation;
                    if (nodeScheduleLocation.getLength() > 0)
                        scheduleLocation = nodeScheduleLocation.item(0).getTextContent();
                    else
                        scheduleLocation = "";
                    final NodeList nodeScheduleIsMonitor = (NodeList) xpathSchedule.evaluate(IS_MONITOR_SCHEDULE, scheduleNodes.item(idx), XPathConstants.NODESET);
                    final boolean isMonitorSchedule;
                    if (nodeScheduleIsMonitor.getLength() > 0)
                        isMonitorSchedule = Boolean.parseBoolean(nodeScheduleIsMonitor.item(0).getTextContent());
                    else
                        isMonitorSchedule = false;
                    dataAccess.beginTransaction(new StringBuilder().append("create scehdule for project ").append(newProject.getName()).toString());
                    TestSchedule schedule = new TestSchedule(dataAccess, newProject, true);
                    schedule.setFilePath(scheduleFileRelativePath);
                    schedule.setProject(newProject);
                    schedule.setCustomer(newProject.getCustomer());
                    schedule.setIsMonitorSchedule(isMonitorSchedule);
                    schedule.setLocation(scheduleLocation);
                    dataAccess.commit();
                    boolean isIDCommited = false;
                    while (!isIDCommited) {
                        if (schedule.getID() <= 0) {
                            try {
                                schedule.waitAvailable(Defines.DATA_COMMIT_TIMEOUT);
                            } catch (Exception e) {
                                lastException = e;
                            }
                        } else {
                            isIDCommited = true;
                        }
                        if (!isIDCommited && !dataAccess.hasReadyXacts()) {
                            break;
                        }
                    }
                    if (schedule.getID() > 0) {
                        nodesScheduleID.item(0).setTextContent(Integer.toString(schedule.getID()));
                    } else {
                        Log.error(lastException);
                    }
                } else
                    Log.error("Project Import : wrong schedule formate found in xml " + scheduleFileRelativePath + ". Missing ID field");
            }
            return lastException;
        }


        /**
         * Replaces each trimmed image header ID with its stored ID from imageMap; IDs with no
         * mapping, such as images already on the server, are left as written.
         */
        private Exception replaceImageHeaderIDs(final Document doc) throws XPathExpressionException, DOMException {
            Exception lastException = null;
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodes = (NodeList) xpath.evaluate(IMAGE_TAG_EXPR, doc, XPathConstants.NODESET);
            for (int idx = 0; idx < nodes.getLength(); idx++) {
                final String newImageHeaderID;
                String id = null;
                id = nodes.item(idx).getTextContent().trim();
                newImageHeaderID = imageMap.get(id);
                if (!StringUtil.isBlank(newImageHeaderID)) {
                    nodes.item(idx).setTextContent(newImageHeaderID);
                } else if (lastException != null) {
                    Log.error(lastException);
                }
            }
            return lastException;
        }


        /**
         * Walks the tree depth first. Nodes with children are descended into, leaf nodes such as
         * text get srcRegExp replaced in their text, and the attributes of every visited node are
         * rewritten too. Text is written back only when it differs ignoring case.
         */
        private void replaceXMLContent(NodeList nodes, String srcRegExp, String replaceString) {
            for (int nodeIndex = 0; nodeIndex < nodes.getLength(); nodeIndex++) {
                if (nodes.item(nodeIndex).getChildNodes().getLength() > 0)
                    replaceXMLContent(nodes.item(nodeIndex).getChildNodes(), srcRegExp, replaceString);
                else {
                    String oldValue = nodes.item(nodeIndex).getTextContent();
                    String newValue = nodes.item(nodeIndex).getTextContent().replaceAll(srcRegExp, replaceString);
                    if (!newValue.equalsIgnoreCase(oldValue))
                        nodes.item(nodeIndex).setTextContent(newValue);
                }
                replaceXMLAttributes(nodes.item(nodeIndex).getAttributes(), srcRegExp, replaceString);
            }
        }


        /**
         * Applies the same replacement to each attribute value; attributes is null for nodes such
         * as text, which are skipped.
         */
        private void replaceXMLAttributes(NamedNodeMap attributes, String srcRegExp, String replaceString) {
            if (attributes != null) {
                for (int attributeIndex = 0; attributeIndex < attributes.getLength(); attributeIndex++) {
                    final Node attribute = attributes.item(attributeIndex);
                    String oldValue = attribute.getTextContent();
                    String newValue = attribute.getTextContent().replaceAll(srcRegExp, replaceString);
                    if (!newValue.equalsIgnoreCase(oldValue))
                        attribute.setTextContent(newValue);
                }
            }
        }
    }


    /**
     * Set by cancel and read by importProject; the registration of processors checks it under
     * cancelLock.
     */
    private volatile Boolean cancelImport = false;
    private final Object cancelLock = new Object();
    /**
     * Processors of the running import, kept so that cancel can stop them; added under cancelLock.
     */
    private ArrayList<ZipStreamProcessor> m_ZipStreamProcessors = new ArrayList<ProjectImport.ZipStreamProcessor>();
    public ProjectImport(File zipFile) {
        this.zipFile = zipFile;
    }


    /**
     * Reads project.xml from the archive into a ProjectHelper, and throws IllegalStateException
     * when none could be parsed.
     */
    public ProjectHelper parseProjectXML() {
        final ProjectXMLProcessor projectXMLProcessor = new ProjectXMLProcessor(zipFile);
        numFiles = projectXMLProcessor.process().size();
        final ProjectHelper params = projectXMLProcessor.getProjectParameters();
        if (params == null) {
            throw new IllegalStateException(new StringBuilder().append("Project XML not found in file: ").append(zipFile).toString());
        }
        return params;
    }


    /**
     * Creates the project from params, then extracts the archive into a workspace folder named
     * after the project in lowercase package form. It returns the creation result with the
     * extracted files on success, and the creation result itself when creation fails. It returns
     * an error result when cancelled or when an exception is thrown.
     */
    public ProjectResult importProject(DataAccess dataAccess, ProjectHelper params, ProgressListener listener) {
        final File workspaceRoot = NameUtils.getWorkspaceFolder(dataAccess);
        final ProjectCreate createProject = new ProjectCreate(params);
        final ProjectResult result = createProject.createProject(dataAccess, listener);
        if (result.isSuccess()) {
            final Project project = result.getProject();
            final String projectFolderName = NameUtils.toPackageName(project.getName()).toLowerCase();
            final File projectRoot = new File(workspaceRoot, projectFolderName);
            final Map<String, String> imageMap = new HashMap<String, String>();
            ImageProcessor imageProcessor = null;
            FileProcessor fileProcessor = null;
            try {
                projectRoot.mkdirs();
                // Checking the flag and registering processors under the same lock as cancel means
                // that either cancel sees the processors and stops them, or this block sees the
                // flag and creates none.
                synchronized (cancelLock) {
                    if (!cancelImport) {
                        // The total number of entries, directories included, is the expected
                        // iteration count for both passes, whose handled entries share one
                        // progress range.
                        numFiles = findTotalZipEntries();
                        imageProcessor = new ImageProcessor(zipFile, projectRoot, dataAccess, imageMap, project);
                        m_ZipStreamProcessors.add(imageProcessor);
                        fileProcessor = new FileProcessor(zipFile, projectRoot, dataAccess, imageMap, project, params.getOldProjectID(), params.getProjectDependentProjectIDs());
                        m_ZipStreamProcessors.add(fileProcessor);
                    }
                }

                AtomicInteger startProgress = new AtomicInteger(0);
                // Images go first because the file pass reads imageMap to rewrite image
                // references.
                if (imageProcessor != null)
                    imageProcessor.process(listener, 0, 100, numFiles, startProgress);
                if (fileProcessor != null)
                    result.addProjectFiles(fileProcessor.process(listener, 0, 100, numFiles, startProgress));
                // After cancellation, the created project is marked deleted rather than removed,
                // and extracted files stay on disk.
                if (cancelImport) {
                    dataAccess.beginTransaction("create project");
                    project.setIsDeleted(true);
                    dataAccess.commit();
                    return new ProjectResult("Project import cancelled");
                }
            } catch (Exception ex) {
                Log.error(ex);
                if (listener != null)
                    listener.notifyError(ex.getMessage());
                return new ProjectResult(ex.getMessage());
            }
        } else
            return result;

        return result;
    }


    /**
     * Sets the flag and stops every registered processor; a processor in the middle of an entry
     * finishes that entry first.
     */
    public void cancel() {
        synchronized (cancelLock) {
            this.cancelImport = true;
            for (ZipStreamProcessor processer : m_ZipStreamProcessors) {
                processer.cancelReading();
            }
        }
    }


    /**
     * Counts the archive's entries and returns 0 on failure, which keeps progress at its start.
     */
    private int findTotalZipEntries() {
        int totalZipFiles = 0;
        try (ZipFile file = new ZipFile(zipFile)) {
            totalZipFiles = file.size();
        } catch (Exception e) {
            Log.error("Unable to determin the zip file entries.", e);
        }
        return totalZipFiles;
    }


    /**
     * Copies in 1024-byte chunks until read returns 0 or less, logging errors instead of throwing
     * them, and closes both streams in either case.
     */
    private static void writeStreamData(InputStream inputStream, OutputStream outputStream) {
        try {
            final byte[] data = new byte[1024];
            int read;
            while ((read = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, read);
            }
        } catch (IOException ioe) {
            Log.error(ioe);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Log.error(ex);
            }
            try {
                outputStream.close();
            } catch (IOException ex) {
                Log.error(ex);
            }
        }
    }
}
