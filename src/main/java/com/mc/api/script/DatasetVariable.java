package com.mc.api.script;

import com.mc.common.Log;
import com.mc.common.util.file.CSVFileReader;
import com.mc.common.util.file.CSVFileWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Holds a CSV table in memory that is read by column name and row index. The constructor is
 * private, so instances come only from the static factories.
 */
public class DatasetVariable
{

    public static final String LAST_ELEMENT = "LastElement";       // Constant representing that we want the last row in the CSV

    /**
     * Parse errors are logged, not thrown. If the reader could not be created, this field stays
     * null.
     */
    CSVFileReader allData;
    
    /**
     * This method will create and return a DatasetVariable Object built from the data represented
     * by the dataset.
     * NOTE: The dataset data is stored differently in the XML format so we need to decode it differently
     * @param data
     * @return the DatasetVariable object built from the dataset data
     */
    public static DatasetVariable createDatasetVariableFromXML(String data)
    {
        // The XML form holds escaped characters, so it is decoded before CSV parsing.
        DatasetVariable datasetVariable = new DatasetVariable();
        datasetVariable.parseXMLDataset(data);
        return datasetVariable;
    } // createDatasetVariableFromXML

    /**
     * This method will create and return a DatasetVariable Object built from the data represented
     * by the dataset.
     * @param data
     * @return the DatasetVariable object built from the dataset data
     */
    public static DatasetVariable createDatasetVariable(String data)
    {
        DatasetVariable datasetVariable = new DatasetVariable();
        datasetVariable.parseCSVDataset(data);
        return datasetVariable;
    } // createDatasetVariable

    /**
     * This method will return the value of the DatasetVariable Object built from the data
     * represented by the dataset.
     * @param data
     * @return the DatasetVariable object value
     */
    public static String valueOf(String data)
    {
        // The result is the data as rewritten by CSVFileWriter, not the input string itself. It is
        // "" if writing fails.
        DatasetVariable datasetVariable = createDatasetVariable(data);
        return datasetVariable.getCSVData();
    } // valueOf
    
    private DatasetVariable()
    {

    } // DatasetVariable

    /**
     * Parses xml data for a dataset. The data is expected to be in the following format:
     * <columns>"<col1Name>","<col2Name>",...</columns><row><value1>,<value2>,...</row>...
     *
     * @param csvData
     */
    protected void parseXMLDataset(String csvData)
    {
        try
        {
            // Decoding must happen before parsing so that an escaped '<' inside a value reaches
            // the reader as '<'.
            csvData = decodeXMLChars(csvData);
            StringReader reader = new StringReader(csvData);
            allData = new CSVFileReader(reader);
            allData.processCSVFile();
        }
        catch(Exception e)
        {
            // The exception is swallowed, so the caller still gets an object, which may hold
            // partial data or none.
            Log.error(e);
        }
        
    } // parseXMLDataset


    /**
     * Gets a dataset value, based on the column name and the position of the row
     * 
     * @param columnName
     *      The name of the dataset column, which is used for data tracking (must
     *      be unique within the dataset).
     * @param index
     *      The 0-based number of the row, the data comes from (and hence, the
     *      resulting value).
     *      
     * @return The value of the selected column, from the dataset entry index is
     *      pointing at, or an empty string if there is none.
     */
    public String getColumnValue(String columnName, int index)
    {
        String retval = "";

        if(columnName != null)
        {
            ArrayList<String> data = allData.getCSVValues(columnName);
            // An index at or past the end gives "". For example, with 3 values, index 3 returns
            // "". A null column name also gives "".
            if(data.size() > index) { retval = data.get(index); }
        }
        return retval;
    } // getColumnValue


    /**
     * Gets a list of the column names in this dataset.
     * 
     * @return String array of all column names specified within the dataset.
     */
    public String[] getColumnNames()
    {
        return allData.getHeaders();
    } // getColumnNames

    public String getXMLEncodedCSVData()
    {
        try
        {
            StringWriter stringWriter = new StringWriter();
            CSVFileWriter fileWriter = new CSVFileWriter(allData, stringWriter);
            fileWriter.writeCSVFile();
            // Only <, > and & are escaped. Quotes pass through unchanged.
            String encoded = escapeXMLChars(stringWriter.getBuffer());
            stringWriter.flush();
            return encoded;
        }
        catch(Exception e)
        {
            Log.error(e);
        }

        // "" is returned when writing fails.
        return "";
    }
    
    /**
     * Returns the dataset data in CSV format.
     *
     * @return the CSV data, or an empty string if it could not be written
     */
    public String getCSVData()
    {
        try
        {
            StringWriter stringWriter = new StringWriter();
            CSVFileWriter fileWriter = new CSVFileWriter(allData, stringWriter);
            fileWriter.writeCSVFile();
            stringWriter.flush();

            return stringWriter.toString();
        }
        catch(Exception e)
        {
            Log.error(e);
        }

        return "";
    } // getCSVData



    protected void parseCSVDataset(String csvData)
    {
        try
        {
            StringReader reader = new StringReader(csvData);
            allData = new CSVFileReader(reader);
            allData.processCSVFile();
        }
        catch(Exception e)
        {
            Log.error(e);
        }
        
    } // parseCSVDataset

    public void setItemAt(String data, int row, int column)
    {
        allData.addData(data, row, column);
    }

    public String getItemAt(int row, int column)
    {
        return allData.getData(row, column);
    }

    public int getNumberOfRecords()
    {
        return allData.getLinesInFile();
    }

    public void addColumn(String columnName)
    {
        allData.addHeader(columnName);
    }

    public void addDataForColumn(String columnName, String value)
    {
        allData.addValue(columnName, value);
    }

    public void addDataForColumn(String columnName, ArrayList<String> value)
    {
        allData.addCSVValues(columnName, value);
    }
    
    private String escapeXMLChars(StringBuffer bufData)
    {
        StringBuffer bufResult = new StringBuffer();
        if (bufData != null)
        {
            int index = 0;
            for(index = 0; index < bufData.length(); index++)
            {
                if (bufData.charAt(index) == '<')
                {
                    bufResult.append("&lt;");
                }
                else if (bufData.charAt(index) == '>')
                {
                    bufResult.append("&gt;");
                }
                else if (bufData.charAt(index) == '&')
                {
                    bufResult.append("&amp;");
                }
                else
                {
                    bufResult.append(bufData.charAt(index));
                }
            }
        }

        return bufResult.toString();
    }
    
    /**
     * Reverses escapeXMLChars for the same three entities. Other entities pass through unchanged,
     * and matching is case-sensitive. Each match skips past the whole entity, so "a&amp;lt;b"
     * becomes "a&lt;b" in one pass, not "a<b".
     */
    private String decodeXMLChars(String bufData)
    {
        StringBuffer bufResult = new StringBuffer();
        if (bufData != null)
        {
            int index = 0;
            while(index < bufData.length())
            {
                if (bufData.regionMatches(index,"&lt;", 0, 4))
                {
                    bufResult.append("<");
                    index = index + 4;
                }
                else if (bufData.regionMatches(index,"&gt;", 0, 4))
                {
                    bufResult.append(">");
                    index = index + 4;
                }
                else if (bufData.regionMatches(index,"&amp;", 0, 5))
                {
                    bufResult.append("&");
                    index = index + 5;
                }
                else
                {
                    bufResult.append(bufData.charAt(index));
                    index = index + 1;
                }
            }
        }

        return bufResult.toString();
    }
}
