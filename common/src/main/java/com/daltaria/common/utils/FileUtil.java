/*
 * Static file helpers: write one line of text, count a file's lines, read a CSV into a header key
 * list plus joined value rows, read a whole text file, and check whether any line equals a given
 * string. Each method logs I/O failures instead of throwing. It then returns a default or partial
 * result: 0, an empty or partly filled DTO, the text read so far, or false.
 */
package com.daltaria.common.utils;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;
import com.daltaria.common.dto.KeyValueDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class FileUtil {

    /**
     * isAppend is passed to FileWriter before it is overwritten below, so it still chooses between
     * appending and truncating.
     */
    public static void writeLine(String fileName,
                                 String content, boolean isAppend) {

        try {
            FileWriter fw = new FileWriter(fileName, isAppend);
            // always terminate the written content with a line break
            isAppend = true;
            if (isAppend != false) {
                fw.write(content + "\n");
            } else {
                fw.write(content);
            }
            fw.flush();
            fw.close();
        } catch (IOException ioe) {
            log.error("\n 文件写入异常: -> {}", ioe.getMessage());
        }
    }

    /**
     * Counts the lines that LineNumberReader returns, so a last line without a terminator still
     * counts. A missing file gives 0, and a read error returns the lines counted so far.
     */
    public static Integer readerFileRow(String path) {
        int linenumber = 0;
        try {
            File file = new File(path);
            if (file.exists()) {
                FileReader fr = new FileReader(file);
                LineNumberReader lnr = new LineNumberReader(fr);
                while (lnr.readLine() != null) {
                    linenumber++;
                }
                lnr.close();
            } else {
                log.error("File does not exists!");
            }

        } catch (IOException e) {
            e.printStackTrace();
            log.error("readerFileRow Exception!");
        }
        return linenumber;
    }

    /**
     * Row 0 becomes the key list and every later row becomes a value string joined with ';'. For
     * the keys, the first row's cells are joined with "; ", everything up to the first ';' is
     * dropped, quotes are removed, and the rest is split on ';'. A header read as the single cell
     * time;a;b gives keys [a, b]. An empty file leaves the key list unset.
     */
    public static KeyValueDTO readCsv(String filePath) {
        KeyValueDTO keyValueDTO = new KeyValueDTO();
        try (CSVReader reader = new CSVReader(new FileReader(filePath))) {
            String[] line;
            int index = 0;
            String key = "";
            List<String> valueList = new ArrayList<>();
            while ((line = reader.readNext()) != null) {
                if (index == 0) {
                    key = StringUtils.substringAfter(String.join("; ", line), ";").replaceAll("\"", "").trim();
                    keyValueDTO.setKeyList(Arrays.asList(key.split(";")));
                }
                if (index != 0) {
                    valueList.add(String.join(";", line));
                }
                index++;
            }
            keyValueDTO.setValueList(valueList);
            return keyValueDTO;
        } catch (IOException | CsvValidationException e) {
            log.error("解析文件数据出错,本次导入InfluxDB任务退出!，Error:【\033[31m{}\033[0m】", e.getMessage());
        }
        return keyValueDTO;
    }

    /**
     * Case-sensitive suffix match on the file name; the directory is ignored.
     */
    public static class MyExtFilter implements FilenameFilter {
        private final String ext;

        public MyExtFilter(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(ext);
        }
    }

    /**
     * Appends a newline after every line, so line endings become \n and a final newline is always
     * added. On error, the text read up to that point is returned.
     */
    public static String readFile(String filePath) {
        StringBuffer stringBuffer = new StringBuffer();
        try (BufferedReader br = Files.newBufferedReader(Paths.get(filePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                stringBuffer.append(line + "\n");
            }
        } catch (Exception e) {
            log.error("readFile Error:{} , filePath:{}", e.getMessage(), filePath);
        }
        return stringBuffer.toString();
    }


    /**
     * True only when a whole line equals today exactly, with no trimming. A missing file or a read
     * error gives false.
     */
    public static boolean judgeTradingDay(String filePath, String today) {

        try (BufferedReader bufferedReader = Files.newBufferedReader(Paths.get(filePath))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (today.equals(line)) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("judgeTradingDay Error , filePath:{}  Error: {}", filePath, e.getMessage());
        }
        return false;
    }

}
