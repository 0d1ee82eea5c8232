// Stand-in for the messaging realm's client library: where a session connects to.
package com.pcbsys.nirvana.client;

/**
 * The realm a session or admin node connects to, named by its provider URL.
 */
public class nSessionAttributes
{
    private final String providerURL;

    public nSessionAttributes(String providerURL)
    {
        this.providerURL = providerURL;
    }

    /** The provider URL naming the realm. */
    public String getProviderURL()
    {
        return providerURL;
    }
}
