/*
 * Turns OCR output into the piece of text a script asked for, and builds the helper that
 * configures recognition. createTextHelper decodes a packed color and threshold code into one of
 * four helper kinds. The processExtractedText overloads read the extraction mode from a command or
 * a helper and substitute script variables into the start and end words. They then dispatch to
 * getTextFirstCase (text between two words), getTextThirdCase (a count of characters after a word)
 * or extractMatchedText (the first regex match). getTextFirstCase builds on getTextThirdCase,
 * literal words are escaped before compiling, and each search is case-insensitive and multiline.
 */
package com.mc.api.util;

import com.mc.api.device.helper.TextAdjustContrastHelper;
import com.mc.api.device.helper.TextBackgroundHelper;
import com.mc.api.device.helper.TextBlackWhiteHelper;
import com.mc.api.device.helper.TextForegroundHelper;
import com.mc.api.device.helper.TextHelper;
import com.mc.api.script.DatasetVariable;
import com.mc.api.script.IScriptContext;
import com.mc.common.Log;
import com.mc.common.resource.Messages;
import com.mc.common.util.StringUtil;
import com.mc.common.util.product.StaticCustomerModel;
import com.mc.script.commands.element.ExtractText;
import com.mc.script.commands.element.HelperExtractText;
import com.mc.script.commands.element.HelperWaitText;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {

	private static final String TAG = "TextUtils";

	/**
	 * Extraction modes, where id is the numeric code stored by commands and differs from the
	 * ordinal: TEXT_AFTER has id 3 but ordinal 2, and TEXT_REGEXP has id 5 but ordinal 3.
	 */
	public static enum TextExtractionType{
		NONE(0),
		TEXT_BETWEEN(1),
		TEXT_AFTER(3),
		TEXT_REGEXP(5);
		public final int id;
		private TextExtractionType(int id) {
			this.id = id;
		}
	}
	
	/** Extract Text : Select text between */
	public static final int SELECT_TEXT_BETWEEN = TextExtractionType.TEXT_BETWEEN.id;
	/** Extract Text : n characters after the text */
	public static final int SELECT_NCHARS_AFTER_TEXT = TextExtractionType.TEXT_AFTER.id;
	/** Extract Text : Text matched by the regular expression*/
	public static final int SELECT_TEXT_MATCHED_BY_REGEXP = TextExtractionType.TEXT_REGEXP.id;

	/**
	 * Picks the helper kind and threshold from the selected color code, whose meaning depends on
	 * ABBYY availability, then applies the language, the fail threshold and the optional canvas
	 * region.
	 */
	public static TextHelper createTextHelper(HelperWaitText helper) {
		TextHelper textHelper;
		int selectedColor = helper.getSelectedColor();
		if(StaticCustomerModel.isABBYYAvailable()) {
			//with ABBYY the value range selects the helper type, the remainder is the threshold
			if(selectedColor > 4000) {
				// Example: 4250 gives a background helper with threshold 250, 3150 a foreground
				// helper with 150, 2500 contrast adjustment with 500, and 1200 black-and-white
				// with 200.
				textHelper = new TextBackgroundHelper(getColor(helper.getTextBackground()),selectedColor - 4000);
			} else if (selectedColor > 3000){
				textHelper = new TextForegroundHelper(getColor(helper.getTextForeground()),selectedColor - 3000);
			} else if (selectedColor > 2000){
				textHelper = new TextAdjustContrastHelper(getColor(helper.getTextForeground()),selectedColor - 2000);
			} else {
				// Codes of 1000 or less reach this branch with a zero or negative threshold.
				textHelper = new TextBlackWhiteHelper(getColor(helper.getTextForeground()),selectedColor - 1000);
			}
		} else {
			// Without ABBYY the sign selects the helper: a positive code means background, zero or
			// negative means foreground.
			if(selectedColor > 0)						//Text background
			{
				// Background codes above 1 carry an offset of 10, so 25 becomes threshold 15,
				// while a code of exactly 1 maps to 0 and codes 2 to 9 end up negative.
				if(selectedColor > 1)
					selectedColor = selectedColor - 10;
				else
					selectedColor =0;
				textHelper = new TextBackgroundHelper(getColor(helper.getTextBackground()),selectedColor);
				Log.info("Running Text Extraction without ABBYY!");
			}

			else									//Text foreground
			{
				// Foreground codes are stored negated, so -40 becomes threshold 40 and 0 stays 0.
				selectedColor = selectedColor * -1;
				textHelper = new TextForegroundHelper(getColor(helper.getTextForeground()),selectedColor);
			}
		}
		
		// A missing language falls back to English before it is passed to the helper.
		String language = helper.getTextToWaitLanguage();
		if(language == null){
			language = "English";
		}
		textHelper.setTextToWatchLanguage(language);
    	textHelper.setFailThreshold(helper.getFailThreshold());
		if(helper.getIncludeSelection()){						//Check to see if we need to set canvas limits
			textHelper.setCanvasRegion(helper.getSelectX(),helper.getSelectY(),helper.getSelectW(),helper.getSelectH());					//Set the canvas coordinates to the region selected
		}
		return textHelper;
	}

	/**
	 * Variant for ExtractText commands. NONE returns the OCR text untouched, the after-word mode
	 * goes straight to getTextThirdCase, and the regex mode uses the start word as the pattern.
	 * Any other code falls through to the between-words or character-count logic below, chosen by
	 * whether nChars is set.
	 */
	public static String processExtractedText(String ocrText, ExtractText command, IScriptContext context) {
		Log.debug2("Extracted Text", ocrText);
		String tempStr = "";
		// NONE has ordinal and id both 0, so this matches code 0.
		if(command.getTextExtractionType() == TextExtractionType.NONE.ordinal())
			return ocrText;//output text itself.
		String startWord = command.getStartWord();
		
		if(command.getTextExtractionType() == SELECT_NCHARS_AFTER_TEXT)
		{
			// Variables are substituted unless the start word is flagged as a regex and a context
			// exists.
			if(!command.getIncludeAfterWordRegularExp() || context == null) {
				startWord = replaceVariables(startWord, context); 
			}
			
			String message = "Extracting " + command.getnChars() + " characters after start word " +
					"\"" + startWord + "\". Skip " + 
					command.getSkipStartWordOccurances() + " occurrences of the first word.";
			Log.debug2(TAG, message);
			
			tempStr = getTextThirdCase(ocrText, startWord, command.getnChars(),
					command.getSkipStartWordOccurances(), command.getIncludeAfterWordRegularExp());
			return tempStr;
		}
		else
		{
			//Process start word and end word to check whether its mapped column name
			if(!StringUtil.isBlank(command.getStartWordParameter()) && context!=null){
				// A non-blank start word parameter replaces the plain start word, but only when a
				// context exists to resolve its variables.
				startWord = command.getStartWordParameter();
				startWord = replaceVariables(startWord, context);
			}

			if(command.getTextExtractionType() == SELECT_TEXT_MATCHED_BY_REGEXP) {
				// In this mode startWord holds the regular expression itself.
				tempStr = extractMatchedText(ocrText, startWord);
				return tempStr;
			}	
		}
		String endWord = command.getEndWord();
		String nChars = command.getnChars();
		
		//Process start word and end word to check whether its mapped column name
		if(!StringUtil.isBlank(command.getEndWordParameter()) && context!=null){
			// Same rule as the start word: the parameter wins only with a context.
			endWord = command.getEndWordParameter();
			endWord = replaceVariables(endWord, context);
		}
		
		// Null, empty or "0" nChars means extract between the start and end words; any other value
		// takes that many characters after the start word. Null or empty OCR text skips both and
		// returns an empty string.
		if (((ocrText != null) && (ocrText.length() > 0)) &&
				((nChars == null) || (nChars.length() == 0) || nChars.equals("0")))
		{
			Log.debug2("Start word", startWord);
			Log.debug2("end word", endWord);
			Log.debug2("Skip Start word", Integer.toString(command.getSkipStartWordOccurances()));
			Log.debug2("Skip end word ",Integer.toString(command.getSkipEndWordOccurances()));
			tempStr = getTextFirstCase(ocrText, startWord, command.getStartWordRegularExp(),endWord, command.getEndWordRegularExp(),
					command.getSkipStartWordOccurances(),command.getSkipEndWordOccurances());
			Log.debug2("Result from Extract text 1",tempStr);
		}
		else if (((ocrText != null) && (ocrText.length() > 0)) &&
				((nChars != null) && (nChars.length() > 0)))
		{
			Log.debug2("Start word", startWord);
			Log.debug2("number of chars ",nChars);
			Log.debug2("Skip Start word", Integer.toString(command.getSkipStartWordOccurances()));
			tempStr = getTextThirdCase(ocrText, startWord, nChars,
					command.getSkipStartWordOccurances(),command.getStartWordRegularExp());
			Log.debug2("Result from Extract text 2",tempStr);
		}
		return tempStr;
	
	}
	
	/**
	 * Extracts text based on the rules described by the helper
	 * @param extractedText text to extract from
	 * @param helper helper describing the extraction rules
	 * @return resulting text or empty string if nothing matched
	 */
	public static String processExtractedText(String extractedText, HelperExtractText helper) {
		// Without a context, dataset references stay as written and %key% placeholders are not
		// replaced.
		return processExtractedText(extractedText, helper, null);
	}
	
	/**
	 * Extracts text based on the rules described by the helper.<br>
	 * @param extractedText text to extract from
	 * @param helper helper describing the extraction rules
	 * @param scriptContext current script context (used for variable replacements)
	 * @return resulting text or empty string if nothing matched
	 */
	public static String processExtractedText(String extractedText, HelperExtractText helper, IScriptContext scriptContext) {
		// The helper stores the mode by constant name, and valueOf throws IllegalArgumentException
		// for a name that is not one of the four constants.
		TextExtractionType extractionType = TextUtils.TextExtractionType.valueOf(helper.getTextExtractionType());
		Log.debug2(TAG, "Processing extracted text \"" + extractedText + "\" using " + extractionType);
		String result = extractedText;
		if (extractionType == TextUtils.TextExtractionType.TEXT_REGEXP) {
			// The extraction pattern always goes through variable substitution, whatever the regex
			// flags say.
			result = extractMatchedText(extractedText, TextUtils.replaceVariables(helper.getExtractionRegExp(), scriptContext));
		} else if (extractionType == TextUtils.TextExtractionType.TEXT_BETWEEN) {
			String startWord = helper.getStartWord();
			// Substitution is skipped only for a word flagged as a regex while a context exists.
			if(!helper.getStartWordRegularExp() || scriptContext == null) {
				startWord = replaceVariables(startWord, scriptContext); 
			}
			String endWord = helper.getEndWord();
			if(!helper.getEndWordRegularExp() || scriptContext == null){
				endWord = replaceVariables(endWord, scriptContext); 
			}
			String message = "Extracting text between start word " +
					"\"" + startWord + "\" and " + 
					"end word " + "\"" + endWord + "\". Skip " + 
					helper.getStartSkipWordOccurances() + " occurrences of the first word and " +
					helper.getEndSkipWordOccurances() + " occurrences of the last word.";
			Log.debug2(TAG, message);
			result = getTextFirstCase(extractedText, startWord, helper.getStartWordRegularExp(), 
					endWord, helper.getEndWordRegularExp(),
					helper.getStartSkipWordOccurances(), helper.getEndSkipWordOccurances());
		} else if (extractionType == TextUtils.TextExtractionType.TEXT_AFTER) {
			String startWord = helper.getIncludeAfterWord();
			if(!helper.getIncludeAfterWordRegularExp() || scriptContext == null){
				startWord = replaceVariables(startWord, scriptContext); 
			}
			
			String message = "Extracting " + helper.getIncludeAfterCharactersCount() + 
					" characters after start word " + 
					"\"" + startWord + "\". Skip " + 
					helper.getIncludeAfterSkipWordOccurances() +
					" occurrences of the first word.";
			Log.debug2(TAG, message);
			
			result = getTextThirdCase(extractedText, startWord, helper.getIncludeAfterCharactersCount(),
					helper.getIncludeAfterSkipWordOccurances(), helper.getIncludeAfterWordRegularExp());
		} else if (extractionType == TextUtils.TextExtractionType.NONE) {
			//Do nothing - return extracted text
		} else {
			throw new RuntimeException("Programming error: unknown extraction type: " + extractionType);
		}
		return result;
	}
	
	/*
     * Extract between the Start word and end word 
     * */
	public static String getTextFirstCase(String ocrText, String strStartword, boolean isStartregExp,
			String strEndWord, boolean isEndWordRegExp, int StartWordSkip, int EndWordSkip){
		String strText ="";
		int nChars =0;
		int nEndWord = 0;
		try{
			nChars =ocrText.length();
			// First takes everything after the chosen start-word occurrence, by asking
			// getTextThirdCase for as many characters as the whole text has. A null text or any
			// exception leaves strText empty.
			strText=getTextThirdCase(ocrText, strStartword, Integer.toString(nChars,10), StartWordSkip,isStartregExp);
		}
		catch(Exception ex)
		{
			Log.error(ex);
		}
		
		//If there is no End word it is assumed that the selected text should be extracted
		if(strEndWord == null || strEndWord.length()==0)
			return strText;
		
		/*After finding the start word, the end word has to be found in the remaining text,
		considering the skip words count, so its position is searched with a regular expression */
		if(!isEndWordRegExp)
			strEndWord = escapeForRegExp(strEndWord);
		
		StringBuffer sb;
		// The end word is searched only in the text that follows the start word, and a literal end
		// word has already been escaped.
		Pattern pattern = Pattern.compile(strEndWord,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(strText);
		sb = new StringBuffer();			
		boolean QFound=false;
		int indexStart=0;
		// Each pass appends from the previous cut to the next one, and EndWordSkip n stops before
		// occurrence n+1. With 0 the loop ends after the first match and keeps the text before it;
		// with 1 it keeps the text up to the second match, first end word included. Matches found
		// while the counter is still above 0 are cut at their end. If the end word never matches,
		// nothing is appended and the result is empty.
		do
		{
			QFound = matcher.find();
			EndWordSkip--;
			if(QFound)
			{		
				if(EndWordSkip >0)
					indexStart = matcher.end();						
				else
					indexStart = matcher.start();

				sb.append(strText.substring(nEndWord, indexStart));
				nEndWord = indexStart;
			}
		}while(QFound && EndWordSkip >= 0);
		strText = sb.toString();
		// Trimming drops the spaces left around the cut points.
		strText = strText.trim();
		return strText;
	}

    //Extract between the specified start word with number of chars
    public static String getTextThirdCase(String OCRExtractsample,String StartWord, String numberOfChars,
    		                                                                      int WordSkip, boolean isRegExp)
    {
    	String strRet = "";
    	
    	int nChars = 0;
    	try
    	{
    		// nChars arrives as a string, and anything that does not parse as a base-10 int
    		// returns an empty string.
    		nChars  = Integer.parseInt(numberOfChars,10);
    	}
    	catch(Exception e)
    	{
    		Log.debug2("ExtractText", "Invalid strings passed " + OCRExtractsample + " " + 
    				                                      StartWord + " " + numberOfChars);
    		strRet = "";
    		return strRet;
    		
    	}
    	
		// Literal start words are escaped; a null word becomes empty here and takes the
		// no-start-word path.
		if(!isRegExp)
			StartWord = escapeForRegExp(StartWord);
		
		if(StartWord == null || StartWord.length() ==0)
		{
			// Without a start word the count applies from the beginning. A count of 0 returns the
			// whole text, and a positive count no longer than the text returns that prefix. A
			// longer or negative count returns an empty string.
			if ((OCRExtractsample.length() >= nChars) && (nChars  > 0))
			{
				strRet = OCRExtractsample.substring(0, nChars);
			}
			else if(nChars == 0)
			{
				strRet = OCRExtractsample;
			}
			else
			{
				strRet ="";
			}	   	    
			return strRet;	 
		}
		

		StringBuffer sb = null;
		Pattern pattern = Pattern.compile(StartWord,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(OCRExtractsample);
		sb = new StringBuffer();

				boolean QFound=false;
				int indexStart=0;
				// WordSkip n selects occurrence n+1: with 0 the first find ends the loop, and with
				// 2 the third find does. If there are fewer occurrences, QFound ends false and the
				// result is empty.
				do
				{
					QFound = matcher.find();
					WordSkip--;
				}while(QFound && WordSkip >= 0);

				if(WordSkip <= 0 && QFound)
				{		
					indexStart = matcher.end();
					// A zero end means an empty match at the very start, so nothing is appended
					// and the result is empty.
					if(indexStart >0)
					{
						sb.append(OCRExtractsample.substring(indexStart, OCRExtractsample.length()));
					}
				  // The count includes leading spaces and is applied before trimming. For "Total:
				  // 42 EUR" with start word "Total:" and count 3, the remainder " 42 EUR" is cut
				  // to " 42" and returned as "42". A count of 0 yields an empty string here.
				  if(sb.length() >= nChars)
				  {
					strRet = sb.substring(0, nChars);
	                strRet =strRet.trim();
	    		  }
		         else
				  {
					// A remainder shorter than the count is returned whole, trimmed.
					if (sb.length() > 0)
					strRet = sb.toString();
	    	        int len = strRet.length();
	    	        strRet = strRet.substring(0,len);
				    strRet = strRet.trim();
				  }
				}
				return strRet;
    }
    
    /** escapes special characters so it can be used as string in regular expression
     * at the moment only $[]*+.?()^|\\{} are checked */
    private static String escapeForRegExp(String input) {
    	// Puts a backslash before each listed metacharacter and copies all other characters as
    	// they are, so "a.b(1)" becomes "a\.b\(1\)". A null input gives an empty string.
    	StringBuffer runningString = new StringBuffer();
    	char[] SPECIAL_CHARACTERS = new char[] {'$','[',']','*','+','.','?','(',')','^','|','\\','{','}'};
		if(input == null) {return runningString.toString();}
    	for(int i = 0; i<input.length();i++) {
    		//isRegExp's special characters
    		for(int j = 0; j<SPECIAL_CHARACTERS.length; j++) {
    			if(input.charAt(i) == SPECIAL_CHARACTERS[j]) {
    				runningString.append('\\');
    				break;
    			}
    		}
    		runningString.append(input.charAt(i));
    	}
    	return runningString.toString();
    }
    
    private static Color getColor(int rgb) {
    	// Unpacks a 0xRRGGBB int and ignores the top byte: 0x12AB34 gives red 18, green 171, blue
    	// 52.
    	int red = (rgb >> 16) & 0xff;
    	int green = (rgb >> 8) & 0xff;
    	int blue = rgb & 0xff;
    	return new Color(red, green, blue);
    }
    
    
	/**
	 * Replaces dataset references and %variable% placeholders with their values from the script context
	 */
	public static String replaceVariables(String string, IScriptContext scriptContext) {
		// Matches a project-qualified dataset reference between percent signs; the greedy .* parts
		// let one match run on to a later percent sign and cover several references.
		String _regEx = "%" + Messages.MSG_COMPONENT_PROJECT + ".*\\." + Messages.MSG_COMPONENT_DATASET + "\\..*\\..*%";
		Pattern pattern = Pattern.compile(_regEx);
		Matcher matcher = pattern.matcher(string);
		if (matcher.find()) {
			final String group = matcher.group();
			// Splitting the match on % yields each reference, and each non-blank piece is
			// replaced, with its percent signs, by its resolved value.
			final String[] data = group.split("%");	
			if(data != null) {
				for(int i = 0; i < data.length; i++) {
					if(data[i].trim().length() != 0) {
						string = string.replace("%" + data[i] + "%", getDatasetValue(data[i],scriptContext));
					}
				}
			}
		}
		
		// Second pass for references without a project prefix, handled the same way.
		_regEx = "%" + Messages.MSG_COMPONENT_DATASET + "\\..*\\..*%";
		pattern = Pattern.compile(_regEx);
		matcher = pattern.matcher(string);
		if (matcher.find()) {
			final String group = matcher.group();
			final String[] data = group.split("%");	
			if(data != null) {
				for(int i = 0; i < data.length; i++) {
					if(data[i].trim().length() != 0) {
						string = string.replace("%" + data[i] + "%", getDatasetValue(data[i],scriptContext));
					}
				}
			}
		}
		
		// Finally each context key is tried as a %key% placeholder, and replace swaps all of its
		// occurrences at once.
		if(string != null && scriptContext != null){
			for(String key : scriptContext.keySet()){
				String placeHolder = '%' + key + '%';
				while(string.contains(placeHolder)) {
					String value = scriptContext.get(key);
					string = string.replace(placeHolder, value);
				}
			}
		}
		return string;
	}
	
	/**
	 * Resolves a dataset reference of the form [project.]dataset.variable.column to its current value
	 */
	private static String getDatasetValue(String string, IScriptContext scriptContext) {
		int datasetIndex = 0;
        StringBuffer rVal = new StringBuffer();
        DatasetVariable dataSetVar = null;
        String dataSetVariable = null;
        String dataSetHeader =  null;
        
        // Without a context the reference comes back wrapped in percent signs, so the caller's
        // replace leaves the text unchanged.
        if (scriptContext == null) {
            return "%" + string + "%";
        }
        DatasetVariable dataSet = scriptContext.getCurrentDatasetVariable();
        // For "P.D.v.c", where D is the dataset keyword, the variable is "P.v" and the column "c";
        // for "D.v.c" they are "v" and "c".
        String[] parts = string.split("\\.");

        for (int i = 0; i < parts.length; i++) {
            dataSetHeader =  null;
            dataSetVariable = null;
            if (parts[i].equals(Messages.MSG_COMPONENT_DATASET)) {
                if (parts.length > (i + 1)) {
                    dataSetVariable = parts[i + 1];
                    if (i > 0) {
                        dataSetVariable = parts[0] + "." + dataSetVariable;
                    }
                    if (parts.length > (i + 2)) {
                        dataSetHeader = parts[i + 2];
                    }
                    // A variable other than the current dataset is rebuilt from its context value
                    // and read at row 0. The current dataset is read at the row held in the
                    // DatasetIndex key; if that key is absent the row is 0, and if it does not
                    // parse the error is logged and the row is left unchanged.
                    if ((dataSetVariable != null) && (!dataSetVariable.equals(scriptContext.getCurrentDatasetVariableName()))) {
                        String val = scriptContext.get(dataSetVariable);

                        if (val != null) {
                            dataSetVar = DatasetVariable.createDatasetVariable(val);
                        }

                        datasetIndex = 0;
                    } else if(dataSetVariable != null) {
                    	dataSetVar = dataSet;
                        if(scriptContext.containsKey("DatasetIndex")) {
                    		String dataSetIndex = scriptContext.get("DatasetIndex");
                            try {
                            	datasetIndex = Integer.parseInt(dataSetIndex,10);
                            } catch(Exception e) {
                            	Log.error(e);
                            }
                        }
                    }
                }
                // A row at or beyond the record count, or a variable with no context value,
                // appends nothing, so the reference resolves to an empty string.
                if ((dataSetVar != null) && (dataSetVariable != null) && (datasetIndex < dataSetVar.getNumberOfRecords())) {
                    rVal.append(dataSetVar.getColumnValue(dataSetHeader, datasetIndex));
                }
            }
        }
        return rVal.toString();
	}
	
	/** returns the first text matched by the regular expression, trimmed, or an empty string */
    public static String extractMatchedText(String OCRExtractsample,String searchStr)
    {  
    	String strRet ="";     
    	try
    	{
    		// Returns the first match, trimmed, so "\\d+" on "Order 123 shipped" gives "123". An
    		// empty match gives an empty string; an invalid pattern or null input is logged and
    		// also gives an empty string.
    		Pattern pattern = Pattern.compile(searchStr,Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    		Matcher matcher = pattern.matcher(OCRExtractsample);
    		boolean QFound = matcher.find();
    		if(QFound)
    		{
    			int endText = matcher.end();
    			int startText = matcher.start();
    			
    			if(endText > 0 && startText >= 0 && endText > startText && endText <= OCRExtractsample.length()) 
    				strRet = OCRExtractsample.substring(startText, endText);

    			strRet = strRet.trim();
    		}
		return strRet;	
    	}
    	
    	catch(Exception ex)
    	{
    
       	    Log.error(ex);
       	    strRet = "";
       	    return strRet;
    	}
    } 
}
