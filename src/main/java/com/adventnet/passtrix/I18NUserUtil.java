package com.adventnet.passtrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * User-facing texts, read from messages.properties on the class path.
 */
public class I18NUserUtil
{
    private static final Properties messages = new Properties();

    static
    {
        try(InputStream in = I18NUserUtil.class.getResourceAsStream("/messages.properties"))
        {
            messages.load(in);
        }
        catch(final IOException ex)
        {
            // A missing file gives a null stream, and load then throws NullPointerException rather
            // than IOException, so class initialisation fails either way.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * The text for key, or null when the file lacks it.
     */
    public static String getMsg(final String key)
    {
        return messages.getProperty(key);
    }
}
