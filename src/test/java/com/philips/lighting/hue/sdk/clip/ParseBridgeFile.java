package com.philips.lighting.hue.sdk.clip;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The README's parser example: reads the bridge JSON file named by -Dfile (default
 * docs/bridge-sample.json), lets PHParserFactory pick the parser by the bridge's software version
 * and prints the configuration, schedules and scenes it parses, or the parser's error message.
 */
public class ParseBridgeFile {

    @Test
    public void parse() throws Exception {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("file", "docs/bridge-sample.json")))));
        // The cast needs the factory to return a PHCLIPParser1_0 or a subclass of it. Any other
        // parser type throws ClassCastException before anything is printed.
        PHCLIPParser1_0 parser = (PHCLIPParser1_0) PHParserFactory.getParser(root, PHParserFactory.LOCAL_KEY);
        System.out.println("parser: " + parser.getClass().getSimpleName());
        System.out.println(describe(parser.parseBridgeConfiguration(root)));
        print(parser.parseSchedules(root), parser);
        print(parser.parseScene(root), parser);
    }

    /** Each item parsed, or the parser's error message, read right after the parse call. */
    private static void print(List<?> parsed, PHCLIPParser1_0 parser) throws IllegalAccessException {
        if (parsed == null) {
            System.out.println("rejected: " + parser.errorMassage);
        }
        // A rejected list prints only the message. The empty list keeps the loop off a null.
        for (Object item : parsed == null ? Arrays.asList() : parsed) {
            System.out.println(describe(item));
        }
    }

    /** The set fields of a parsed model object, e.g. "PHScene{sceneIdentifier=ab, name=Relax, ...}". */
    static String describe(Object value) throws IllegalAccessException {
        if (value instanceof Date) {
            // SimpleDateFormat uses the JVM's default time zone, so the same Date prints
            // differently on other machines.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format((Date) value);
        } else if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        } else if (value == null || value instanceof Enum || !value.getClass().getName().startsWith("com.philips.lighting.model")) {
            return String.valueOf(value);
        }
        StringBuilder text = new StringBuilder();
        for (Field field : value.getClass().getDeclaredFields()) {
            // Needed to read private fields. Without it, field.get throws IllegalAccessException.
            field.setAccessible(true);
            Object fieldValue = field.get(value);
            // Statics and unset values are left out. equals(0) matches only a boxed int, so a zero
            // long, float or double field still prints.
            if (!Modifier.isStatic(field.getModifiers()) && fieldValue != null && !"".equals(fieldValue)
                    && !(field.getType().isPrimitive() && (fieldValue.equals(0) || fieldValue.equals(false)))) {
                text.append(text.length() == 0 ? "" : ", ").append(field.getName()).append('=').append(describe(fieldValue));
            }
        }
        return value.getClass().getSimpleName() + "{" + text + "}";
    }
}
