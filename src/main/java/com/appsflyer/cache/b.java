/*
 * Holds one cached request: url in c, data in b, version in a, and the source file name in d,
 * which the reader sets. The char[] constructor parses text made of key=value lines.
 */
package com.appsflyer.cache;

import java.util.Scanner;

public final class b
{

    public String d;
    public String c;
    public String b;
    public String a;

    public b(String url, String data, String version)
    {
        c = url;
        b = data;
        a = version;
    }

    public b(char chars[])
    {
        // Example: the line "version= 4.7 " sets a to "4.7". Lines that are not recognised are
        // ignored, a repeated key keeps its last value, and a missing key leaves its field null.
        Scanner scanner = new Scanner(new String(chars));
        do
        {
            if (!scanner.hasNextLine())
            {
                break;
            }
            String line = scanner.nextLine();
            if (line.startsWith("url="))
            {
                c = line.substring(4).trim();
            } else
            if (line.startsWith("version="))
            {
                a = line.substring(8).trim();
            } else
            if (line.startsWith("data="))
            {
                b = line.substring(5).trim();
            }
        } while (true);
        scanner.close();
    }
}
