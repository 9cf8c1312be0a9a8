// Stand-in for the HR import framework's ImportLog: keeps the messages written for the rows.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {
    private final List<String> rowLogs = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(sheetName + " rows " + startIndex + "-" + endIndex + ": " + message);
    }

    public List<String> getRowLogs() {
        return rowLogs;
    }
}
