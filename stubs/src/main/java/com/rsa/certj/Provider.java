// Stand-in for the provider type of the outside certificate toolkit: a named service of one kind (a
// database of CRLs, a certificate status check or a certificate path check) that a CertJ turns into
// its ProviderImplementation.
package com.rsa.certj;

public abstract class Provider
{
    public static final int DATABASE = 1;
    public static final int CERT_STATUS = 2;
    public static final int CERT_PATH = 3;

    private final int type;
    private final String name;

    public Provider(int type, String name) throws InvalidParameterException
    {
        if (type < DATABASE || type > CERT_PATH || name == null)
            throw new InvalidParameterException("Bad provider " + type + " " + name);
        this.type = type;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    int getType()
    {
        return type;
    }

    public abstract ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException;
}
