package com.adventnet.passtrix.client.util;

import java.util.regex.Pattern;

/**
 * Server state and input checks used by the XML-RPC handlers.
 */
public class ClientUtil
{
    /** True on a secondary server, set by the start from the settings' "slave" flag. */
    public static boolean isSlave;

    /**
     * True when regex is found anywhere in input.
     */
    public static boolean validateInputFind(final String regex, final String input)
    {
        // find accepts a match anywhere, e.g. "<script" inside "a<script>b"; a null input throws
        // NullPointerException.
        return Pattern.compile(regex).matcher(input).find();
    }
}
