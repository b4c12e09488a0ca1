package com.daltaria.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlUtil {

    /**
     * Reads the YAML file and returns the map under the top-level key, or null when it has none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getResMap(String filePath, String key) {
        try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
            Map<String, Object> root = new Yaml().load(in);
            return root == null ? null : (Map<String, Object>) root.get(key);
        } catch (IOException e) {
            throw new IllegalArgumentException("读取YAML文件失败: " + filePath, e);
        }
    }
}
