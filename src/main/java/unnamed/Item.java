/*
 * Loads thirty lines of text from a class-path resource into the static texts array, which anyone
 * can read by index.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

public final class Item
{
    public static final String[] texts = new String[30];

    public final boolean setLanguage(String name)
    {
        InputStream resourceStream;
        final char[] buffer = new char[1024];
        // The resource is "/" + name + ".txt"; a missing one returns false before texts is
        // touched.
        final String path = new StringBuffer().append("/").append(name).append(".txt").toString();
        
        try
        {
            resourceStream = getClass().getResourceAsStream(path);
            if (resourceStream == null)
            {
                return false;
            }
            final InputStreamReader inputStreamReader = new InputStreamReader(resourceStream);
            int count = 0;
            int read;
            // Reads at most 1024 chars, looping because read may return fewer than asked; buffer
            // slots left unread stay '\0'.
            while (count < 1024 && (read = inputStreamReader.read(buffer, count, 1024 - count)) > 0)
            {
                count += read;
            }
            inputStreamReader.close();
            int lineStart = 0;
            int pos = 0;
            for (int i = 0; i < 30; ++i)
            {
                // Each line must end in CR LF: the CR ends the text, and the two increments pass
                // over both chars. With too few lines the scan reaches the buffer end, and a later
                // offset past it throws, which returns false.
                while (pos < buffer.length && buffer[pos] != '\r')
                {
                    ++pos;
                }
                Item.texts[i] = new String(buffer, lineStart, pos - lineStart);
                // skip the "\r\n" line break
                ++pos;
                lineStart = ++pos;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
