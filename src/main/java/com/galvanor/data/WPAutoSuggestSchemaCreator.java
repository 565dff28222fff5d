/*
 * Turns a tab-separated file of suggestions into a SQL script on standard output: first the CREATE
 * VIRTUAL TABLE statement for the chosen table, then a dashed separator and a blank line, then one
 * INSERT statement per input line. The second argument picks whether each line is parsed as a
 * location or a business suggestion. A line that fails to parse or convert is reported on standard
 * error and skipped, so the rest of the script is still written.
 */
package com.galvanor.data;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class WPAutoSuggestSchemaCreator {

    public static void main(String[] args) 
            throws Throwable {
        // Both arguments are checked before any output, so a bad call prints only a usage or error
        // message and writes no SQL.
        if (args.length < 2) {
            System.out.println("usage: WPAutoSuggestSchemaCreator [filename] [location|business]");
            return;
        }
        if (!new File(args[0]).exists()) {
            System.out.println("File " + args[0] + " not found.");
            return;
        }
        if(!(args[1].equals("location") || args[1].equals("business")))
        {
        	System.out.println(args[1] + " does not match expected parameter of either 'location' or 'business'");
        	return;
        }
        FileInputStream fstream = new FileInputStream(args[0]);
        // Get the object of DataInputStream
        DataInputStream in = new DataInputStream(fstream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        
        if(args[1].equals("location"))
        {
	        System.out.println(WPLocationAutoSuggest.Provider.toSqlCreateTableStatement());
	        System.out.println("---------------");
	        System.out.println();
        } else {
	        System.out.println(WPBusinessAutoSuggest.Provider.toSqlCreateTableStatement());
	        System.out.println("---------------");
	        System.out.println();
        }
        //Read File Line By Line
        while ((strLine = br.readLine()) != null) {
            // Each line is handled on its own; a business line with fewer than four tab fields,
            // for example, throws on the array index, is reported below, and reading goes on with
            // the next line.
            try
            {
            	if(args[1].equals("location"))
                {
                    WPLocationAutoSuggest suggest = new WPLocationAutoSuggest();
                    suggest.populateFieldsFromTSVLine(strLine);
                    System.out.println(WPLocationAutoSuggest.Provider.toSqlInsertStatement(suggest));
                } else {
                	WPBusinessAutoSuggest suggest = new WPBusinessAutoSuggest();
                    suggest.populateFieldsFromTSVLine(strLine);
                    System.out.println(WPBusinessAutoSuggest.Provider.toSqlInsertStatement(suggest));
                }
            }
            catch (Throwable t)
            {
                System.err.println("Error processing line");
                System.err.println(strLine);
                System.err.println(t.toString());
            }
        }

        in.close();
    }

}
