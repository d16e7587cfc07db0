// Stand-in for the file helpers of the outside SSL toolkit: certificates (DER or PEM) and key files.
package com.rsa.ssl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import com.rsa.certj.cert.X509Certificate;

public final class SSLUtils
{
    /**
     * The bytes of a key file; of a PEM file, the bytes its first block encodes.
     */
    public static byte[] loadKey(String path) throws IOException
    {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        String text = new String(data, "ISO-8859-1");
        int begin = text.indexOf("-----BEGIN");
        if (begin < 0)
            return data;
        int body = text.indexOf('\n', begin) + 1;
        return Base64.getMimeDecoder().decode(text.substring(body, text.indexOf("-----END", body)));
    }

    /**
     * The certificates of the files in a directory, in the order of their names; files that hold
     * no certificate are passed over.
     */
    public static X509Certificate[] loadCertificateDirectory(String dir) throws SSLException
    {
        File[] files = new File(dir).listFiles();
        if (files == null)
            throw new SSLException("Not a directory: " + dir);
        Arrays.sort(files);
        List certs = new ArrayList();
        for (int i = 0; i < files.length; i++)
        {
            try
            {
                if (files[i].isFile())
                    certs.add(loadCertificate(files[i].getPath()));
            }
            catch (SSLException e)
            {
            }
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    }

    public static X509Certificate loadCertificate(String path) throws SSLException
    {
        try
        {
            return new X509Certificate(Files.readAllBytes(new File(path).toPath()), 0, 0);
        }
        catch (Exception e)
        {
            throw new SSLException("Cannot load a certificate from " + path + ": " + e.getMessage());
        }
    }
}
