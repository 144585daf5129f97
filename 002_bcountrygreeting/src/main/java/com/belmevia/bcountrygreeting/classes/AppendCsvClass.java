package com.belmevia.bcountrygreeting.classes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementing {@link Runnable} interface for CSV logging onto the disk
 *
 */
public class AppendCsvClass implements Runnable {

	/** Line to put in the file */
	private String _line;
	
	/** Data folder where CSV's are */
	private String _dataFolder;
	
	/**
	 * Constructor to gather up CSV line and data folder path
	 * @param line CSV line to append into file
	 * @param dataFolder Data folder where the CSV is supposed to be in
	 */
	public AppendCsvClass(String line, String dataFolder) {
		// The line is stored as given; no CSV escaping is applied to its fields.
		_line = line;
		_dataFolder = dataFolder;
	}
	
	/**
	 * Main execution process of this co-routine
	 */
	@Override
	public void run() {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH");
			
			// One file per hour, named like 2024-05-01_13.csv, so rows are split by the hour the
			// task actually runs.
			File file = new File(_dataFolder + dateFormat.format(new Date()) + ".csv");
			
			// If file doesn't exists, then create it
			if (!file.exists()) {
				// FileWriter in append mode would also create the file; this existence check is
				// not strictly required.
				file.createNewFile();
			}
 
			// true = append file
			FileWriter fileWritter = new FileWriter(_dataFolder + file.getName(),true);
		    BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
		    bufferWritter.write(_line);
		    bufferWritter.newLine();
		    // Closing the buffered writer flushes the line and also closes the underlying
		    // FileWriter.
		    bufferWritter.close();
		    fileWritter.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
	}

}
