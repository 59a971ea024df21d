package com.adventnet.passtrix.utils;

/**
 * Stand-in: changing the password on the target system itself (a server commanding other
 * machines) is not rebuilt here. It only prints that the change was asked for.
 */
public class RemotePasswordReset
{
    public static void reset(final String resourceName, final String accountName, final String newPassword)
    {
        System.out.println("Stand-in: remote password change not sent for account " + accountName + " of resource " + resourceName);
    }
}
