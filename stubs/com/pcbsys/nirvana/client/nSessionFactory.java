// Stand-in for the messaging realm's client library: creates sessions.
package com.pcbsys.nirvana.client;

/**
 * Creates sessions to a realm.
 */
public class nSessionFactory
{
    public static nSession create(nSessionAttributes attributes)
    {
        return new nSession(attributes);
    }
}
