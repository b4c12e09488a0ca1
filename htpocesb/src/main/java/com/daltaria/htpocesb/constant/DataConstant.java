/*
 * String constants used by the CSV import: the null marker, tag names, measurement and field names
 * written to InfluxDB, the accepted suffix and the retention policy name.
 */
package com.daltaria.htpocesb.constant;

public class DataConstant {

    /**
     * Matched case-sensitively against each CSV value, so "NULL" is treated as a number and fails
     * parsing.
     */
    public static final String NULL = "null";

    public static final String IP = "ip";

    public static final String SYSTEM_ID = "systemid";

    public static final String FUNC_ID = "funcid";

    public static final String THROUGHPUT = "throughput";

    public static final String THROUGHPUT_METRIC = "througthoutmetric";

    public static final String BUSINESS = "business_system_time_consuming";

    public static final String FUNCTION_METRIC = "functionmetric";

    public static final String ESB_SYSTEM = "esb_system_time_consuming";

    public static final String ESB_SYSTEM_METRIC = "esbsystemmetric";

    public static final String CSV = "csv";

    public static final String AUTOGEN = "autogen";

}
