/*
 * Holds the settings of a script command that pulls a piece of text into a variable, located by
 * start and end words (each optionally a regular expression with its own parameter), a character
 * count, an include-after word, an extraction expression and skip counts. It also holds up to two
 * optional helper objects. The constructor wraps a ScriptElement and, when asked, loads state
 * through the inherited fromScriptElement. fromDataNode and toDataNode read and write the same
 * keys, and the helpers travel as child nodes. containsVariable and renameVariable walk the same
 * set of fields, so the element can take part in variable lookups and renames.
 */
package com.mc.script.commands.element;

import com.mc.common.DataNode;
import com.mc.common.util.VariableUtil;
import com.mc.obmodel.ScriptElement;
import com.mc.script.commands.branch.BranchObject;

public class ExtractText extends ElementInstance {
    /**
     * Shared by every instance; getVisisbleFields hands back this same array object.
     */
    public static String[] s_visibleFields = new String[] {"Comment", "CheckPoint" };

    /**
     * Target variable name; containsVariable and renameVariable check it through VariableUtil like
     * the other parameter fields.
     */
    String m_extractVariable = "";
    int m_textExtractionType = 0;
    String m_startWord = "";
    boolean m_startWordRegEx = false;
    String m_startWordParameter = "";
    String m_endWord = "";
    boolean m_endWordRegEx = false;
    String m_endWordParameter = "";
    /**
     * Kept as text rather than a number, so it is scanned and renamed as a possible variable
     * reference.
     */
    String m_nChars = "";
    String m_includeAfterWord = "";
    boolean m_includeAfterWordRegEx = false;
    String m_extractionRegExp = "";
    String m_comment = "";
    boolean m_isCheckPoint = true;
    /**
     * Both skip counts default to zero and are persisted as integers under their own keys.
     */
    int m_skipStartWordOccurances = 0;
    int m_skipEndWordOccurances = 0;

    /**
     * Both helpers stay null until a getAlways accessor, a setter or fromDataNode creates them;
     * the null state means "absent" and leaves out the child node on save.
     */
    HelperWaitText m_helperWaitText = null;
    HelperExtractText m_helperExtractText = null;

    /**************************************************
     * Constructor
     *************************************************/
    public ExtractText(ScriptElement scriptElement, boolean parseXMLData) {
        super(scriptElement);

        // With parseXMLData false the fields keep their declared defaults, for callers that fill
        // the element through setters or fromDataNode.
        if (parseXMLData) {
            fromScriptElement();
        }
    }
    
    /**
     * Neither child elements nor a return value are supported, unlike Fail, which reports
     * supportsReturn as true.
     */
    @Override
    public boolean supportsChildren() {
        return false;
    }
    
    @Override
    public boolean supportsReturn() {
        return false;
    }

    /***************************************************
     * Getters/Setters
     ***************************************************/
    public String getVariable() {
        return m_extractVariable;
    }
    
    public void setVariable(String newValue) {
        m_extractVariable = newValue;
    }
    
    public int getTextExtractionType() {
        return m_textExtractionType;
    }

    public void setTextExtractionType(int newValue) {
        m_textExtractionType = newValue;
    }
    
    public String getStartWord() {
        return m_startWord;
    }

    public void setStartWord(String newValue) {
        m_startWord = newValue;
    }
    
    public boolean getStartWordRegularExp() {
        return m_startWordRegEx;
    }

    public void setStartWordRegularExp(boolean newValue) {
        m_startWordRegEx = newValue;
    }

    public String getStartWordParameter() {
        return m_startWordParameter;
    }

    public void setStartWordParameter(String newValue) {
        m_startWordParameter = newValue;
    }
    
    public String getEndWord() {
        return m_endWord;
    }

    public void setEndWord(String newValue) {
        m_endWord = newValue;
    }

    public boolean getEndWordRegularExp() {
        return m_endWordRegEx;
    }

    public void setEndWordRegularExp(boolean newValue) {
        m_endWordRegEx = newValue;
    }

    public String getEndWordParameter() {
        return m_endWordParameter;
    }

    public void setEndWordParameter(String newValue) {
        m_endWordParameter = newValue;
    }

    public String getnChars() {
        return m_nChars;
    }

    public void setnChars(String newValue) {
        m_nChars = newValue;
    }

    public String getIncludeAfterWord() {
        return m_includeAfterWord;
    }

    public void setIncludeAfterWord(String newValue) {
        m_includeAfterWord = newValue;
    }

    public boolean getIncludeAfterWordRegularExp() {
        return m_includeAfterWordRegEx;
    }

    public void setIncludeAfterWordRegularExp(boolean newValue) {
        m_includeAfterWordRegEx = newValue;
    }

    public String getExtractionRegExp() {
        return m_extractionRegExp;
    }

    public void setExtractionRegExp(String newValue) {
        m_extractionRegExp = newValue;
    }    

    public String getComment() {
        return m_comment;
    }

    public void setComment(String newValue) {
        m_comment = newValue;
    }

    /**
     * Stored flag ANDed with the global snapshot switch: with m_isCheckPoint true and snapshots
     * disabled this returns false, while toDataNode still writes true, so the saved setting
     * survives.
     */
    public boolean getCheckPoint() {
        return (!ElementInstance.isSnapshotDisabled() && m_isCheckPoint);
    }

    public void setCheckPoint(boolean newValue) {
        m_isCheckPoint = newValue;
    }

    public int getSkipStartWordOccurances() {
        return m_skipStartWordOccurances;
    }

    public void setSkipStartWordOccurances(int newValue) {
        m_skipStartWordOccurances = newValue;
    }
    
    public int getSkipEndWordOccurances() {
        return m_skipEndWordOccurances;
    }

    public void setSkipEndWordOccurances(int newValue) {
        m_skipEndWordOccurances = newValue;
    }
    
    public HelperWaitText getHelperWaitText() {
        return m_helperWaitText;
    }
    
    /**
     * Creates the helper on first use, so callers never get null here; getHelperWaitText by
     * contrast may return null.
     */
    public HelperWaitText getAlwaysHelperWaitText() {
        if (m_helperWaitText == null) {
            m_helperWaitText = new HelperWaitText();
        }
        return m_helperWaitText;
    }
    
    public void setHelperWaitText(HelperWaitText helper) {
        m_helperWaitText = helper;
    }
    
    public HelperExtractText getHelperExtractText() {
        return m_helperExtractText;
    }
    
    /**
     * Same create-on-demand rule as getAlwaysHelperWaitText, for the extraction helper.
     */
    public HelperExtractText getAlwaysHelperExtractText() {
        if (m_helperExtractText == null) {
            m_helperExtractText = new HelperExtractText();
        }
        return m_helperExtractText;
    }
    
    public void setHelperExtractText(HelperExtractText helper) {
        m_helperExtractText = helper;
    }
    
    /***************************************************
    * Abstracts
    ***************************************************/
    @Override
    public boolean containsVariable(String variable) {
        // Returns true on the first field whose VariableUtil reports the name. The fields checked
        // are the target variable, both word parameters, nChars, the extraction expression, then
        // each helper that exists. StartWord, EndWord and IncludeAfterWord are not among them.
        VariableUtil varUtil = new VariableUtil(m_extractVariable);
        if (varUtil.contains(variable)) {
            return true;
        }
        varUtil = new VariableUtil(m_startWordParameter);
        if (varUtil.contains(variable)) {
            return true;
        }
        varUtil = new VariableUtil(m_endWordParameter);
        if (varUtil.contains(variable)) {
            return true;
        }
        varUtil = new VariableUtil(m_nChars);
        if (varUtil.contains(variable)) {
            return true;
        }
        varUtil = new VariableUtil(m_extractionRegExp);
        if (varUtil.contains(variable)) {
            return true;
        }
        // The null checks let an element without helpers answer from its own fields alone.
        if ((m_helperWaitText != null) && (m_helperWaitText.containsVariable(variable))) {
            return true;
        }
        if ((m_helperExtractText != null) && (m_helperExtractText.containsVariable(variable))) {
            return true;
        }
        return false;
    }

    @Override
    public void renameVariable(String variable, String replace) {
        // Rewrites the same fields containsVariable checks, in the same order, so a name found
        // there is also the one renamed; absent helpers are skipped.
        VariableUtil varUtil = new VariableUtil(m_extractVariable);
        m_extractVariable = varUtil.rename(variable, replace);
        varUtil = new VariableUtil(m_startWordParameter);
        m_startWordParameter = varUtil.rename(variable, replace);
        varUtil = new VariableUtil(m_endWordParameter);
        m_endWordParameter = varUtil.rename(variable, replace);
        varUtil = new VariableUtil(m_nChars);
        m_nChars = varUtil.rename(variable, replace);
        varUtil = new VariableUtil(m_extractionRegExp);
        m_extractionRegExp = varUtil.rename(variable, replace);
        if (m_helperWaitText != null) {
            m_helperWaitText.renameVariable(variable, replace);
        }
        if (m_helperExtractText != null) {
            m_helperExtractText.renameVariable(variable, replace);
        }
    }
    
    @Override
    public BranchObject[] getElementBranches() {
        // An empty array, not null, so callers can loop over branches without a null check.
        return new BranchObject[0];
    }

    @Override
    public void fromDataNode(DataNode dataNode) {
        // The one-argument form always loads without recursion into helper contents.
        fromDataNode(dataNode, false);
    }

    @Override
    public void fromDataNode(DataNode dataNode, boolean recursive) {
        // Every key is read unconditionally; these names must match the ones toDataNode writes or
        // a save and load round trip will drop values.
        m_id = dataNode.getInt("ID");
        m_desc = dataNode.get("desc");
        m_xPos = dataNode.getInt("X");
        m_yPos = dataNode.getInt("Y");
        m_extractVariable = dataNode.getString("Variable");
        m_textExtractionType = dataNode.getInt("TextExtractionType");
        m_startWord = dataNode.getString("StartWord");
        m_startWordRegEx = dataNode.getBool("StartWordRegularExp");
        m_startWordParameter = dataNode.getString("StartWordParameter");
        m_endWord = dataNode.getString("EndWord");
        m_endWordRegEx = dataNode.getBool("EndWordRegularExp");
        m_endWordParameter = dataNode.getString("EndWordParameter");
        m_nChars = dataNode.getString("nChars");
        m_includeAfterWord = dataNode.getString("IncludeAfterWord");
        m_includeAfterWordRegEx = dataNode.getBool("IncludeAfterWordRegularExp");
        m_extractionRegExp = dataNode.getString("ExtractionRegExp");
        m_comment = dataNode.getString("Comment");
        m_isCheckPoint = dataNode.getBool("CheckPoint");
        m_skipStartWordOccurances = dataNode.getInt("SkipStartWordOccurances");
        m_skipEndWordOccurances = dataNode.getInt("SkipEndWordOccurances");

        // Helpers are found as children tagged "helper" with the helper's class name as the node
        // name.
        DataNode helpHelperWaitText = dataNode.findChild("helper", "HelperWaitText");
        if (helpHelperWaitText != null) {
            // Called for its side effect of creating the helper if needed, so the next line can
            // use the field directly.
            getAlwaysHelperWaitText();
            m_helperWaitText.fromDataNode(helpHelperWaitText, recursive);
        } else {
            // Clearing here makes a reload drop a helper left over from earlier state when the new
            // data has none.
            m_helperWaitText = null;
        }
        
        DataNode helpHelperExtractText = dataNode.findChild("helper", "HelperExtractText");
        if (helpHelperExtractText != null) {
            getAlwaysHelperExtractText();
            m_helperExtractText.fromDataNode(helpHelperExtractText, recursive);
        } else {
            m_helperExtractText = null;
        }
    }

    @Override
    public DataNode toDataNode(boolean recursive) {
        // Root node is tagged "command" and named after this class.
        DataNode dataNode = new DataNode("command");
        dataNode.setName(ExtractText.class.getSimpleName());
        return toDataNode(dataNode, recursive);
    }

    /**
     * Fills a node the caller supplies; recursive is passed only to the helpers' own toDataNode.
     */
    public DataNode toDataNode(DataNode dataNode, boolean recursive) {
        dataNode.putInt("ID", m_id);
        dataNode.put("desc", m_desc);
        dataNode.putInt("X", m_xPos);
        dataNode.putInt("Y", m_yPos);
        dataNode.putString("Variable", m_extractVariable);
        dataNode.putInt("TextExtractionType", m_textExtractionType);
        dataNode.putString("StartWord", m_startWord);
        dataNode.putBool("StartWordRegularExp", m_startWordRegEx);
        dataNode.putString("StartWordParameter", m_startWordParameter);
        dataNode.putString("EndWord", m_endWord);
        dataNode.putBool("EndWordRegularExp", m_endWordRegEx);
        dataNode.putString("EndWordParameter", m_endWordParameter);
        dataNode.putString("nChars", m_nChars);
        dataNode.putString("IncludeAfterWord", m_includeAfterWord);
        dataNode.putBool("IncludeAfterWordRegularExp", m_includeAfterWordRegEx);
        dataNode.putString("ExtractionRegExp", m_extractionRegExp);
        dataNode.putString("Comment", m_comment);
        // Writes the raw flag, not getCheckPoint, so the snapshot switch does not change saved
        // data.
        dataNode.putBool("CheckPoint", m_isCheckPoint);
        dataNode.putInt("SkipStartWordOccurances", m_skipStartWordOccurances);
        dataNode.putInt("SkipEndWordOccurances", m_skipEndWordOccurances);

        // A helper is written only when present, matching fromDataNode, which nulls it when the
        // child is missing.
        if (m_helperWaitText != null) {
            dataNode.addChild(m_helperWaitText.toDataNode(recursive));
        }
        if (m_helperExtractText != null) {
            dataNode.addChild(m_helperExtractText.toDataNode(recursive));
        }

        return dataNode;
    }

    @Override
    public String[] getVisisbleFields() {
        // Returns the shared static array without copying it.
        return s_visibleFields;
    }
}
