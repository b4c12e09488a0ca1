/*
 * Holds two fixed path constants, one for a JSON file and one for an xls file.
 */
package com.daltaria.htpocesb.component;

public class JsonExcelPaper {

    public static final String JSON_FILE = "C:\\Users\\sample.user\\Desktop\\smple\\Sample-united_states.json";

    public static final String EXCEL_PATH = "E://phone.xls";

}
