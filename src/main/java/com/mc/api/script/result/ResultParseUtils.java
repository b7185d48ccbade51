/*
 * Holds the XML tag and attribute names for script, device, step, proof, transaction and incident
 * results, along with small DOM helpers that read them. The helpers never throw on bad input. A
 * missing or malformed value turns into a default (0, 0L, Position(0), an empty string or
 * NO_RESULT), and only malformed numbers and unknown return codes are logged. Lookups search only
 * direct children, so the same tag name, such as name or status, can appear at different levels
 * without clashing.
 */
package com.mc.api.script.result;

import com.mc.api.script.ScriptReturn;
import com.mc.api.util.Position;
import com.mc.common.Log;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ResultParseUtils
{
    //Static XML tag names at various levels
    static final String SCRIPT_KEY                 = "script";
    static final String SCRIPT_RESULT_ID_KEY       = "result_id";
    static final String SCRIPT_RESULT_URL_KEY      = "result_url";
    static final String SCRIPT_RESULT_TYPE_KEY     = "test_type";
    static final String SCRIPT_SCHEDULE_ID_KEY     = "schedule_id";
    static final String SCRIPT_PROJECT_ID_KEY      = "project_id";
    static final String SCRIPT_PROJECT_VERSION_KEY = "project_version";
    static final String SCRIPT_NAME_KEY            = "name";
    static final String SCRIPT_PATH_KEY            = "path";
    static final String SCRIPT_DESCRIPTION_KEY     = "description";
    static final String SCRIPT_STATUS_KEY          = "status";
    static final String SCRIPT_ERROR_CATEGORY_KEY  = "error_category";
    static final String SCRIPT_ERROR_CODE_KEY      = "error_code";
    static final String SCRIPT_LOCATION_KEY        = "location";
    static final String SCRIPT_START_TIME_KEY      = "start";
    static final String SCRIPT_STOP_TIME_KEY       = "stop";
    static final String SCRIPT_TESTCASE_GUID = "testcase_guid";
    
    /**
     * Device entries are direct children of their parent element and are told apart by the slot
     * attribute.
     */
    static final String DEVICE_KEY       = "device";
    static final String DEVICE_ID_KEY    = "id";
    static final String DEVICE_NAME_KEY  = "name";
    static final String DEVICE_SLOT_KEY  = "slot";
    
    /**
     * parseMCD compares the slot attribute against this exact, case-sensitive text.
     */
    static final String DEVICE_SLOT_PRIMARY = "PRIMARY";
    
    static final String STEP_KEY              = "step";
    static final String STEP_RESULT_ID_KEY    = "step_id";
    static final String STEP_NAME_KEY         = "name";
    static final String STEP_PATH_KEY         = "path";
    static final String STEP_DESCRIPTION_KEY  = "description";
    static final String STEP_INSTRUCTIONS_KEY = "instructions";
    static final String STEP_NOTE_KEY         = "note";
    static final String STEP_COMMENTS_KEY     = "comments";
    static final String STEP_STATUS_KEY       = "status";
    static final String STEP_TYPE_KEY         = "type";
    static final String STEP_LINE_NUMBER_KEY  = "line_number";
    static final String STEP_START_TIME_KEY   = "start";
    static final String STEP_STOP_TIME_KEY    = "stop";
        
    static final String PROOF_KEY             = "proof";
    static final String PROOF_ID_KEY          = "proof_id";
    static final String PROOF_TYPE_KEY        = "type";
    static final String PROOF_FORMAT_KEY      = "format";
    static final String PROOF_DESCRIPTION_KEY = "description";
    static final String PROOF_TIMESTAMP_KEY   = "timestamp";
    
    static final String TRANSACTION_KEY = "transaction";
    
    static final String TRANSACTION_GROUP_KEY     = "transaction_group";
    static final String TRANSACTION_GROUP_PATH    = "path";
    static final String TRANSACTION_GROUP_SUCCESS = "success";
    
    static final String INCIDENT_KEY       = "incident";
    static final String POLICY_PATH_KEY    = "policy_path";
    static final String INCIDENT_ID_KEY    = "incident_id";
    static final String INCIDENT_LEVEL_KEY = "incident_level";
    
    /**
     * Unlike DOM getElementsByTagName, this returns only direct children, in document order, and
     * skips text, comment and other non-element nodes.
     */
    static List<Element> findChildElementsByTagName( Element parent, String childTagName )
    {
        List<Element> children = new LinkedList<Element>();
        // A null parent or null tag name gives an empty list, never null.
        if( parent != null && childTagName != null )
        {
            NodeList childList = parent.getChildNodes();
            for( int i = 0; i < childList.getLength(); i++ )
            {
                Node child = childList.item( i );
                Element childElement = null;
                if( child instanceof Element )
                {
                    childElement = (Element)child;
                }
                if( childElement != null && childTagName.equals( childElement.getTagName() ) )
                {
                    children.add( childElement );
                }
            }
        }
        return children;
    }
    
    /**
     * Null or empty input returns 0 without logging; for example, "12a" is logged and also returns
     * 0.
     */
    static int parseInt( String s )
    {
        if( s != null && s.length() > 0 )
        {
            try
            {
                return Integer.parseInt( s );
            }
            catch( Exception e )
            {
                Log.error( "Invalid int format", e );
            }
        }
        return 0;
    }
    
    /**
     * Follows the same rules as parseInt but for long values, so "" or "x" gives 0L.
     */
    static long parseLong( String s )
    {
        if( s != null && s.length() > 0 )
        {
            try
            {
                return Long.parseLong( s );
            }
            catch( Exception e )
            {
                Log.error( "Invalid long format", e );
            }
        }
        return 0L;
    }
    
    static Position parsePosition( String s )
    {
        if( s != null && s.length() > 0 )
        {
            return Position.fromString( s );
        }
        // Null or empty text gives a position built from 0 instead of calling Position.fromString.
        return new Position( 0 );
    }
    
    /**
     * Parses the result's MCD from a step
     * result Element
     * 
     * @param stepElement Input DOM Element tree
     * @return the ID of the primary device, or 0 if none was found
     */
    static int parseMCD( Element stepElement )
    {
        int mcd = 0;
        // Every device child is checked and each match overwrites mcd, so if two devices are
        // marked PRIMARY, the one that comes later wins.
        for( Element device : findChildElementsByTagName( stepElement, DEVICE_KEY ) )
        {
            String slot = device.getAttribute( DEVICE_SLOT_KEY );
            if( slot == null || DEVICE_SLOT_PRIMARY.equals( slot ) )
            {
                mcd = parseInt( device.getAttribute( DEVICE_ID_KEY ) );
            }
        }
        return mcd;
    }

    /**
     * Returns the text of the first direct child with the given name, including the text of its
     * descendants, or "" when there is no such child.
     */
    static String parseTextNode( Element parent, String childName )
    {
        List<Element> children = ResultParseUtils.findChildElementsByTagName( parent, childName );
        if (children.size() > 0) {
        Element child = children.get( 0 );
        if( child != null )
        {
            return child.getTextContent();
        }
      }
      return "";
    }
    
    /**
     * Uses enum valueOf, so the text must match a constant name exactly, case included; an empty
     * or unknown code gives NO_RESULT, and only an unknown one is logged.
     */
    static ScriptReturn.ScriptReturnCode parseReturnCode( String returnCode )
    {
        if( returnCode != null && returnCode.length() > 0 )
        {
            try
            {
                return ScriptReturn.ScriptReturnCode.valueOf( returnCode );
            }
            catch( Exception e )
            {
                Log.error( "Invalid ScriptReturnCode: "+returnCode );
            }
        }
        return ScriptReturn.ScriptReturnCode.NO_RESULT;
    }

    /**
     * Returns <code>string</code> if it is non-empty, otherwise <code>defaultString</code>.
     * @param string The preferred value
     * @param defaultString The value used when <code>string</code> is null or empty
     * @return <code>string</code> if non-empty, otherwise <code>defaultString</code>
     */
    static String defaultString( String string, String defaultString )
    {
        if( string != null && string.length() > 0 )
        {
            return string;
        }
        return defaultString;
    }

}
