package com.adventnet.passtrix;

/**
 * Operation names written to the user audit.
 */
public class AuditConstants
{
    /**
     * The audit's operation column holds these texts; the tests match them exactly.
     */
    public static final String harmfulContentEntered = "Harmful Content Entered";
    public static final String passwordChanged = "Password Changed";
    public static final String passwordRetrieved = "Password Retrieved";
}
